package com.dorsavia.android.driver.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.dorsavia.android.driver.db.LocationsContentProvider;
import com.dorsavia.android.driver.event.BookingStatusEvent;

import de.greenrobot.event.EventBus;

import fleet.FleetApiServer;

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

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

	Application app;
	FleetApiServer fleet;
	ServiceController<LocationService> controller;
	LocationService service;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		fleet = new FleetApiServer("token-1");
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("defaultUploadWebsite", fleet.url()).commit();
		controller = Robolectric.buildService(LocationService.class, new Intent(app, LocationService.class));
		service = controller.create().startCommand(0, 1).get();
	}

	@After
	public void tearDown() {
		controller.destroy();
		fleet.stop();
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
		shadowOf(Looper.getMainLooper()).idle();
	}

	void signIn(String token) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("access_token", token).commit();
	}

	/** Runs the main looper until the condition holds or 5 s pass, so an upload's answer is handled. */
	void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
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
		assertEquals(Service.START_NOT_STICKY, service.onStartCommand(new Intent(), 0, 2));
		feed(fix(52.0, 4.0));
		assertEquals(1, rows());
	}

	@Test
	public void bookingUploadCarriesThatBookingsStoredPoints() throws Exception {
		EventBus.getDefault().post(new BookingStatusEvent("b1", 1));
		feed(fix(52.0, 4.0));
		feed(fix(52.1, 4.0));
		EventBus.getDefault().post(new BookingStatusEvent("b2", 2));
		feed(fix(53.0, 4.0));
		EventBus.getDefault().post(new BookingStatusEvent("b1", 3));
		signIn("token-1");
		feed(fix(52.2, 4.0));
		await(() -> service.lastUpdateTime != 0);

		JSONObject tracking = fleet.received.get(0).getJSONObject("tracking_data");
		assertEquals("b1", tracking.getString("booking_pk"));
		JSONArray points = tracking.getJSONArray("location_points");
		assertEquals(2, points.length());
		JSONObject point = points.getJSONObject(0);
		assertEquals(4.0, point.getDouble("lng"), 0);
		assertEquals(52.0, point.getDouble("lat"), 0);
		assertEquals(5.0, point.getDouble("acu"), 0);
		assertEquals(0.0, point.getDouble("bea"), 0);
		assertTrue(point.getString("t").startsWith("20"));
		assertEquals("fused", point.getString("src"));
	}
}
