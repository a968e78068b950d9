/*
 * Robolectric tests that drive LocationService through the simulated GPS, the event bus and a
 * local fleet API server, then check the stored rows, the posted JSON and the service's fields.
 * setUp starts a server that accepts token-1, stores its url under defaultUploadWebsite and then
 * creates and starts the service. tearDown destroys the controller unless a test has already done
 * so and set it to null.
 */
package com.dorsavia.android.driver.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import logging.AppLog;

import android.app.Application;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.dorsavia.android.driver.booking.BookingPhaseHelper;
import com.dorsavia.android.driver.db.LocationsContentProvider;
import com.dorsavia.android.driver.event.BookingStatusEvent;
import com.dorsavia.android.driver.event.DriverStatusEvent;
import com.dorsavia.android.driver.event.RequestModeEvent;
import com.google.android.gms.common.ConnectionResult;

import de.greenrobot.event.EventBus;

import fleet.FleetApiServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

	Application app;
	FleetApiServer fleet;
	ServiceController<LocationService> controller;
	LocationService service;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The flag is static, so tearDown sets it back for the next test.
		AppLog.debugEnabled = true;
		fleet = new FleetApiServer("token-1");
		// Stored before the service is created, so the local server's url is already in
		// preferences whenever the service reads it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("defaultUploadWebsite", fleet.url()).commit();
		controller = Robolectric.buildService(LocationService.class, new Intent(app, LocationService.class));
		service = controller.create().startCommand(0, 1).get();
	}

	@After
	public void tearDown() {
		if (controller != null) {
			controller.destroy();
		}
		fleet.stop();
		AppLog.debugEnabled = false;
	}

	Location fix(double lat, double lng) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setAccuracy(5);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	/** Delivers the fix 10 s after the last one, as the GPS does at the requested interval. */
	void feed(Location location) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		// The stub client registers its listener on the main looper, so running the looper here
		// handles the fix before feed returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	void signIn(String token) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("access_token", token).commit();
	}

	/** Runs the main looper until the condition holds or 5 s pass, so an upload's answer is handled. */
	void await(BooleanSupplier condition) throws InterruptedException {
		// There are at most 100 rounds of 50 ms; if the condition never holds, this returns
		// without failing, so the test's own asserts must catch it.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Feeds a fix that passes the throttle and waits until its successful upload is handled. */
	void upload(Location location) throws InterruptedException {
		// Only the handler of a successful upload changes lastUpdateTime; a refused or throttled
		// fix leaves it unchanged and makes await run its full 5 s.
		long base = service.lastUpdateTime;
		feed(location);
		await(() -> service.lastUpdateTime != base);
	}

	boolean logged(String text) {
		// ShadowLog captures what goes through android.util.Log, which AppLog writes to.
		return ShadowLog.getLogs().stream().anyMatch(item -> item.msg.contains(text));
	}

	ContentValues row(int index) {
		try (Cursor cursor = app.getContentResolver().query(LocationsContentProvider.CONTENT_URI, null, null, null, null)) {
			cursor.moveToPosition(index);
			ContentValues values = new ContentValues();
			DatabaseUtils.cursorRowToContentValues(cursor, values);
			return values;
		}
	}

	int rows() {
		try (Cursor cursor = app.getContentResolver().query(LocationsContentProvider.CONTENT_URI, null, null, null, null)) {
			return cursor.getCount();
		}
	}

	@Test
	public void startTakesWakeLockAndDeliversFixes() {
		assertTrue(service.wakeLock.isHeld());
		// A second start gives START_NOT_STICKY, so the system is not asked to recreate the
		// service after it is killed.
		assertEquals(Service.START_NOT_STICKY, service.onStartCommand(new Intent(), 0, 2));
		feed(fix(52.0, 4.0));
		assertEquals(1, rows());
	}

	@Test
	public void bookingUploadCarriesThatBookingsStoredPoints() throws Exception {
		// The first two fixes are tagged b1 and the third b2; the fourth fix is uploaded only
		// after b1 reaches phase 3 and a token is stored, and the upload must carry b1's two
		// stored points and not b2's.
		EventBus.getDefault().post(new BookingStatusEvent("b1", 1));
		feed(fix(52.0, 4.0));
		feed(fix(52.1, 4.0));
		EventBus.getDefault().post(new BookingStatusEvent("b2", 2));
		feed(fix(53.0, 4.0));
		EventBus.getDefault().post(new BookingStatusEvent("b1", 3));
		signIn("token-1");
		feed(fix(52.2, 4.0));
		// lastUpdateTime starts at 0, so a non-zero value marks the first handled successful
		// upload.
		await(() -> service.lastUpdateTime != 0);

		JSONObject tracking = fleet.received.get(0).getJSONObject("tracking_data");
		assertEquals("b1", tracking.getString("booking_pk"));
		JSONArray points = tracking.getJSONArray("location_points");
		assertEquals(2, points.length());
		JSONObject point = points.getJSONObject(0);
		assertEquals(4.0, point.getDouble("lng"), 0);
		assertEquals(52.0, point.getDouble("lat"), 0);
		assertEquals(5.0, point.getDouble("acu"), 0);
		// Bearing was never set, so 0.0 is expected; src is fused although the fix came from the
		// GPS provider.
		assertEquals(0.0, point.getDouble("bea"), 0);
		assertTrue(point.getString("t").startsWith("20"));
		assertEquals("fused", point.getString("src"));
	}

	@Test
	public void fixIsPostedSticky() {
		feed(fix(51.5, 3.5));
		assertEquals(51.5, EventBus.getDefault().getStickyEvent(Location.class).getLatitude(), 0);
	}

	@Test
	public void fixIsStoredWithItsValues() {
		Location location = fix(51.0, 3.0);
		location.setBearing(90);
		feed(location);
		ContentValues stored = row(0);
		assertEquals(51.0, stored.getAsDouble("lat"), 0);
		assertEquals(3.0, stored.getAsDouble("lng"), 0);
		assertEquals(5.0, stored.getAsDouble("acu"), 0);
		assertEquals(90.0, stored.getAsDouble("bea"), 0);
		// The JVM writes the zone of ZZZZZ as +0000 where Android writes +00:00.
		assertTrue(stored.getAsString("time").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d[-+Z].*"));
		assertNull(stored.getAsString("booking_pk"));
	}

	@Test
	public void uploadPostsFixToSettingWithToken() throws Exception {
		signIn("token-1");
		Location location = fix(50.0, 5.0);
		location.setSpeed(12);
		location.setBearing(180);
		upload(location);
		// Outside a booking the upload is a flat JSON object with latitude, longitude, speed and
		// bearing, not tracking_data.
		JSONObject sent = fleet.received.get(0);
		assertEquals(50.0, sent.getDouble("latitude"), 0);
		assertEquals(5.0, sent.getDouble("longitude"), 0);
		assertEquals(12.0, sent.getDouble("speed"), 0);
		assertEquals(180.0, sent.getDouble("bearing"), 0);
	}

	@Test
	public void refusedUploadKeepsRowsAndThrottleUntilOneSucceeds() throws Exception {
		feed(fix(50.0, 5.0));
		// With no token nothing is posted, so await runs its full 5 s here and the log must still
		// lack the upload tag.
		await(() -> logged("sendLocationDataToWebsite"));
		assertFalse("nothing is posted without a token", logged("sendLocationDataToWebsite"));

		signIn("wrong-token");
		feed(fix(50.1, 5.0));
		await(() -> logged("sendLocationDataToWebsite - failure"));
		// A 401 answer leaves both fixes in the store and keeps lastUpdateTime at 0 and
		// lastLocation null, so the throttle lets the next fix through at once.
		assertTrue(logged("status: 401"));
		assertEquals(2, rows());
		assertEquals(0, service.lastUpdateTime);
		assertNull(service.lastLocation);

		signIn("token-1");
		upload(fix(50.2, 5.0));
		assertTrue(logged("sendLocationDataToWebsite - success"));
		assertEquals(50.2, fleet.received.get(0).getDouble("latitude"), 0);
		// After the first accepted upload the store is empty: the two rows from the refused tries
		// are gone as well.
		assertEquals(0, rows());
		assertEquals(50.2, service.lastLocation.getLatitude(), 0);
	}

	@Test
	public void throttleSendsAfter10sAnd20mOrAfter30s() throws Exception {
		signIn("token-1");
		// With lastLocation at 52.0, 4.0 (0.0001 degree of latitude is about 11 m), a jump of over
		// 1 km 9 s after the last upload is held, and so is an 11 m move 29 s after it; the 22 m
		// move is sent, and so is a 0 m fix 31 s after, giving exactly two posts.
		service.lastLocation = fix(52.0, 4.0);
		service.lastUpdateTime = System.currentTimeMillis() - 9000;
		feed(fix(52.01, 4.0)); // over 1 km, under 10 s
		service.lastUpdateTime = System.currentTimeMillis() - 29000;
		feed(fix(52.0001, 4.0)); // 11 m, under 30 s
		upload(fix(52.0002, 4.0)); // 22 m after 10 s
		service.lastUpdateTime = System.currentTimeMillis() - 31000;
		upload(fix(52.0002, 4.0)); // 0 m after 30 s
		assertEquals(2, fleet.received.size());
		assertEquals(52.0002, fleet.received.get(0).getDouble("latitude"), 0);
	}

	@Test
	public void bookingStatusTagsStoredFixesWhileActive() {
		// Phase 2 is active, so the first fix carries b7; phase 4 is outside 1 to 3, so the next
		// fix is stored untagged.
		EventBus.getDefault().post(new BookingStatusEvent("b7", 2));
		feed(fix(51.0, 3.0));
		EventBus.getDefault().post(new BookingStatusEvent("b7", 4));
		feed(fix(51.1, 3.0));
		assertEquals("b7", row(0).getAsString("booking_pk"));
		assertNull(row(1).getAsString("booking_pk"));
	}

	@Test
	public void activePhasesAreOneToThree() {
		assertFalse(BookingPhaseHelper.isActivePhase(0));
		assertTrue(BookingPhaseHelper.isActivePhase(1));
		assertTrue(BookingPhaseHelper.isActivePhase(3));
		assertFalse(BookingPhaseHelper.isActivePhase(4));
	}

	@Test
	public void driverStatusIsRecorded() throws Exception {
		EventBus.getDefault().post(new DriverStatusEvent(2));
		// driverState is private and read through reflection, so renaming the field breaks this
		// test.
		Field state = LocationService.class.getDeclaredField("driverState");
		state.setAccessible(true);
		assertEquals(2, state.getInt(service));
	}

	@Test
	public void mode99StopsTrackingAndDestroyReleases() {
		// Mode 1 leaves the service running; mode 99 makes it stop itself, after which a fix
		// stores nothing.
		EventBus.getDefault().post(new RequestModeEvent(1));
		assertFalse(shadowOf(service).isStoppedBySelf());
		EventBus.getDefault().post(new RequestModeEvent(99));
		assertTrue(shadowOf(service).isStoppedBySelf());
		feed(fix(51.0, 3.0));
		assertEquals(0, rows());

		// Nulling controller keeps tearDown from destroying the service a second time; destroy
		// must unregister from EventBus and release the wake lock.
		controller.destroy();
		controller = null;
		assertFalse(EventBus.getDefault().isRegistered(service));
		assertFalse(service.wakeLock.isHeld());
	}

	@Test
	public void lostConnectionStopsTheService() {
		service.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
		assertTrue(shadowOf(service).isStoppedBySelf());
		controller.destroy();
		controller = null;
		feed(fix(51.0, 3.0));
		assertEquals(0, rows());
		// The second service is built without create(), so only the suspension callback under test
		// runs on it.
		LocationService other = Robolectric.buildService(LocationService.class).get();
		other.onConnectionSuspended(1);
		assertTrue(shadowOf(other).isStoppedBySelf());
	}
}
