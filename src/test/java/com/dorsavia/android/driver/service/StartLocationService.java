/*
 * Replays a CSV of timed fixes into a running LocationService that is signed in against a local
 * fleet server, whose uploads and the rows left afterwards are printed. Each line holds seconds
 * from the start, latitude and longitude. The loop waits in real time until that offset, delivers
 * the fix through the simulated GPS, then runs the looper for two more seconds so any upload
 * answer is handled. At the end it posts mode 99, then destroys the service and stops the server.
 */
package com.dorsavia.android.driver.service;

import static org.robolectric.Shadows.shadowOf;

import logging.AppLog;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.dorsavia.android.driver.db.LocationsContentProvider;
import com.dorsavia.android.driver.event.RequestModeEvent;

import de.greenrobot.event.EventBus;

import fleet.FleetApiServer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does the host's part. Android starts LocationService, the fixes file stands in for
 * the GPS and the fleet API stand-in receives the uploads.
 * mvn -q test -Dtest=StartLocationService -Dfixes=stubs/fixes.csv
 */
@RunWith(RobolectricTestRunner.class)
public class StartLocationService {

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		FleetApiServer fleet = new FleetApiServer("driver-token");
		// The token matches the one the server was started with, so uploads are not refused with
		// 401.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("access_token", "driver-token")
				.putString("defaultUploadWebsite", fleet.url()).commit();
		AppLog.debugEnabled = true;
		// Robolectric's captured log lines go to stdout, so the service's AppLog output is shown
		// during the run.
		ShadowLog.stream = System.out;

		ServiceController<LocationService> controller = Robolectric.buildService(LocationService.class,
				new Intent(app, LocationService.class)).create().startCommand(0, 1);
		LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

		long start = System.currentTimeMillis();
		for (String line : Files.readAllLines(Paths.get(System.getProperty("fixes", "stubs/fixes.csv")))) {
			String[] fields = line.split(",");
			// For example, a line of 12.5,52.0,4.0 is delivered 12.5 s after start; an offset that
			// has already passed returns at once, so lines must be in rising time order, and a
			// non-numeric line such as a header throws.
			idleUntil(start + (long) (Double.parseDouble(fields[0]) * 1000));
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(Double.parseDouble(fields[1]));
			fix.setLongitude(Double.parseDouble(fields[2]));
			fix.setTime(System.currentTimeMillis());
			fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			shadowOf(gps).simulateLocation(fix);
			idleUntil(System.currentTimeMillis() + 2000);
		}

		try (Cursor cursor = app.getContentResolver().query(LocationsContentProvider.CONTENT_URI, null, null, null, null)) {
			System.out.println("Rows left in the store: " + cursor.getCount());
		}
		EventBus.getDefault().post(new RequestModeEvent(99));
		controller.destroy();
		fleet.stop();
	}

	/**
	 * Waits in real time while the main looper runs what arrives, such as an upload's answer. The
	 * Android clock, which the LocationManager's interval reads, moves on with it.
	 */
	private static void idleUntil(long time) throws InterruptedException {
		while (System.currentTimeMillis() < time) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}
}
