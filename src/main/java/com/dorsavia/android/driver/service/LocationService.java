/*
 * Runs as a started, unbound service that, once Google Play services is available, connects a
 * GoogleApiClient and asks the fused location provider for high-accuracy fixes every 10 seconds.
 * Each fix is posted as a sticky EventBus event, offered for upload, and then inserted into the
 * locations content provider with a local ISO-8601 timestamp. Booking and driver state arrive
 * through the EventBus onEvent handlers. While the booking phase counts as active, stored rows
 * carry the booking key and uploads bundle every stored row for that booking. A
 * LocationUploadHandler receives the HTTP result, and its success path updates lastUpdateTime and
 * lastLocation, which gate later uploads.
 */
package com.dorsavia.android.driver.service;

import logging.AppLog;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.dorsavia.android.driver.booking.BookingPhaseHelper;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.api.DriverApi;
import com.dorsavia.android.driver.db.LocationsContentProvider;
import com.dorsavia.android.driver.event.BookingStatusEvent;
import com.dorsavia.android.driver.event.DriverStatusEvent;
import com.dorsavia.android.driver.event.RequestModeEvent;
import com.dorsavia.android.driver.session.SessionManager;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationService extends Service implements GoogleApiClient.ConnectionCallbacks, LocationListener, GoogleApiClient.OnConnectionFailedListener {

	/**
	 * One wake lock for the whole process, created lazily by getWakeLock and reference counted, so
	 * each acquire needs a matching release before the CPU may sleep.
	 */
	private static volatile PowerManager.WakeLock sWakeLock = null;
	
	/**
	 * Used only on API 18 and later, where storeLocation relies on the formatter itself to write
	 * the zone offset.
	 */
	final String dateTimeWithZoneFormat ="yyyy-MM-dd'T'HH:mm:ssZZZZZ";
	/**
	 * Zone-less pattern for older API levels; storeLocation appends the output of
	 * getTimeZoneOffset to it.
	 */
	final String dateTimeFormat ="yyyy-MM-dd'T'HH:mm:ss";
	private final String defaultUploadUrl = "https://api.fleet-service.example/driver/v1/driver/location";
	private Context context;
	private int driverState;
	
	private GoogleApiClient googleApiClient;  // Stores the current instantiation of the location client in this object
	private LocationRequest locationRequest;  // Stores parameters for requests to the FusedLocationProviderApi
	/**
	 * Fix from the last successful upload, set by LocationUploadHandler.onSuccess; while it is
	 * null, sendLocationData skips the distance test.
	 */
	Location lastLocation; 
	
	
	/**
	 * Set when onStartCommand starts tracking and cleared by stopLocationUpdates; while true,
	 * later start commands neither build a new client nor touch the wake lock.
	 */
	private boolean isTracking = false;
	PowerManager.WakeLock wakeLock;  /** Keeps CPU alive */

	/**
	 * Epoch milliseconds of the last successful upload, written by LocationUploadHandler; at zero
	 * the first fix always passes the 10-second gate.
	 */
	long lastUpdateTime = 0;

	// Default constructor
	public LocationService() {

	}

	/**
	 * Derived from BookingPhaseHelper.isActivePhase; when true, stored rows are tagged with
	 * bookingPk and uploads include that booking's stored points.
	 */
	private boolean bookingActive = false;
	private String bookingPk = "";
	private int bookingPhase = 0;
	 

	/**
	 * Synchronized, so concurrent first callers share one lock built from the application
	 * context's PowerManager.
	 */
	private static synchronized PowerManager.WakeLock getWakeLock(Context context) {
		if (sWakeLock == null) {
			PowerManager mgr = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
			sWakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.dorsavia.android.driver.service.LocationService");
			sWakeLock.setReferenceCounted(true);
		}
		return sWakeLock;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Null means the service cannot be bound; it is driven only by start commands and EventBus
		// events.
		return null;
	}

	@Override
	public void onCreate() {
		AppLog.debug("[LOCATION SERVICE] onCreate called");
		// Matched by the unregister in onDestroy; until this runs, no booking, driver or mode
		// events reach the service.
		EventBus.getDefault().register(this); // Register to receive messages.

		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AppLog.debug("[LOCATION SERVICE] startCommand called");

		if (intent != null) {
			AppLog.logIntent(intent);
		}

		if (!isTracking) {
			wakeLock = getWakeLock(this.getApplicationContext());

			// Acquires when the lock is not held, or when the system is redelivering the intent;
			// since the lock is reference counted, each acquire here adds a count that onDestroy's
			// single release removes.
			if ((!wakeLock.isHeld()) || ((flags & START_FLAG_REDELIVERY) != 0)) {
				wakeLock.acquire();
			}

			AppLog.info("[LOCATION SERVICE]  Currently not processing location, I will start tracking");
			isTracking = true;
			startTracking(startId);
		}

		AppLog.info("[LOCATION SERVICE] Received start id " + startId + ": " + intent + " currently processing Location ? = "
				+ Boolean.toString(isTracking));

		// If the process is killed, the system does not recreate the service unless new start
		// intents are pending.
		return START_NOT_STICKY;
	}

	/**
	 * The client is built only when Play services reports SUCCESS; the connection then continues
	 * asynchronously in onConnected or onConnectionFailed.
	 */
	private void startTracking(int startId) {

		AppLog.info("[LOCATION SERVICE] startTracking");

		int response = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);		
		if (response == ConnectionResult.SUCCESS) {
			googleApiClient = new GoogleApiClient.Builder(this)
			.addApi(LocationServices.API)
			.addConnectionCallbacks(this)
			.addOnConnectionFailedListener(this)
			.build();

			if ((!googleApiClient.isConnected()) || (!googleApiClient.isConnecting())) {
				googleApiClient.connect();
			}

		} else {
			AppLog.info("[LOCATION SERVICE] unable to connect to google play services.");
		}

	}

	@Override
	public void onDestroy() {
		AppLog.debug("[LOCATION SERVICE] onDestroy called");
		EventBus.getDefault().unregister(this);
		stopLocationUpdates();

		// Drops one count of the shared lock taken in onStartCommand.
		wakeLock.release();
		super.onDestroy();
	}

	public void onEvent(BookingStatusEvent event) {
		if (event != null) {
			handleBookingStatus(event);
			AppLog.info("[LOCATION SERVICE] Received Booking Status Event");
		}
	}

	public void onEvent(DriverStatusEvent event) {
		if (event != null) {
			AppLog.info("[LOCATION SERVICE] Received Driver Status Event : " + Integer.toString(event.getState()));
			driverState =  event.getState();
		}
	}

	public void onEvent(RequestModeEvent event) {
		if (event != null) {
			AppLog.info("[LOCATION SERVICE] Received Request mode Event : " + Integer.toString(event.getMode()));
			// A mode of 99 disconnects the client and stops the service; other modes are only
			// logged.
			if (event.getMode() == 99) {
				AppLog.debug("[LOCATION SERVICE] Shutdown the service");
				stopLocationUpdates();
				stopSelf();	
			}
		}
	}

	/**
	 * Overwrites all three booking fields from the event, so an event with an inactive phase turns
	 * off tagging and booking uploads.
	 */
	public void handleBookingStatus(BookingStatusEvent event) {
		bookingPk = event.getBookingPk();
		bookingPhase = event.getState();
		bookingActive = BookingPhaseHelper.isActivePhase(bookingPhase);
		AppLog.info("[LOCATION SERVICE] Booking PK:" + this.bookingPk);
		AppLog.info("[LOCATION SERVICE] Booking Phase:" + Integer.toString(this.bookingPhase));
		AppLog.info(bookingActive ? "[LOCATION SERVICE] Booking Active" : "[LOCATION SERVICE] Booking not active");
	}

	/**
	 * Builds an offset from the zone's raw offset, ignoring daylight saving; for example, 19800000
	 * ms gives 19800 s, 5 hours with a 1800 s remainder, 30 minutes, and so "+05:30", while a raw
	 * offset of zero returns "Z".
	 */
	private String getTimeZoneOffset(TimeZone tz) {
		String offset;
		if (tz.getRawOffset() == 0) {
			offset = "Z";
		} else {
			// Despite its name, this holds seconds until the remainder is divided by 60 below.
			int offsetMinutes =  (int)(tz.getRawOffset() / 1000L);
			int offsetHours = offsetMinutes / 3600;
			offsetMinutes = offsetMinutes - (offsetHours * 3600);
			offsetMinutes = Math.abs(offsetMinutes / 60);

			// The sign comes from the hour count; for example, -18000000 ms gives hours -5 and
			// "-05:00".
			String sign = offsetHours >= 0 ? "+" : "-";
			String hourString = String.format(Locale.ENGLISH, "%02d", Math.abs(offsetHours));
			String minuteString = String.format(Locale.ENGLISH, "%02d", offsetMinutes);

			offset = sign + hourString + ":" + minuteString;

		}
		return offset;
	}

	/**
	 * Inserts one row per fix with lng, lat, acu, bea and time, plus booking_pk while a booking is
	 * active, then queries the whole table only to log the row count.
	 */
	private void storeLocation(Location currentLocation) {
		ContentValues values = new ContentValues();
		String currentDateTime;

		values.put("lng", currentLocation.getLongitude());
		values.put("lat", currentLocation.getLatitude());
		values.put("acu", currentLocation.getAccuracy());
		if (currentLocation.hasBearing()) {
			values.put("bea", currentLocation.getBearing());
		} else {
			// A fix without a bearing is stored as 0.0, so the bea column read during upload
			// always has a value.
			values.put("bea", 0.0);
		}
		if (Build.VERSION.SDK_INT >= 18) {
			SimpleDateFormat dateFormatIso8601 = new SimpleDateFormat(dateTimeWithZoneFormat, Locale.ENGLISH);
			dateFormatIso8601.setTimeZone(TimeZone.getDefault());

			currentDateTime = dateFormatIso8601.format(new Date());
		} else {
			SimpleDateFormat dateFormatIso8601NoOffset = new SimpleDateFormat(dateTimeFormat, Locale.ENGLISH);
			dateFormatIso8601NoOffset.setTimeZone(TimeZone.getDefault());

			currentDateTime = dateFormatIso8601NoOffset.format(new Date());
			currentDateTime += getTimeZoneOffset(TimeZone.getDefault());
		}

		values.put("time", currentDateTime);
		// Rows stored without a booking are not matched by the booking_pk query in
		// sendLocationData.
		if (bookingActive) {
			values.put("booking_pk", bookingPk);
		}
		getContentResolver().insert(LocationsContentProvider.CONTENT_URI, values);
		// Log the number of stored locations
		String[] projection = { "lat", "lng" };
		Cursor cursor = getContentResolver().query(LocationsContentProvider.CONTENT_URI, projection, null, null, null);
		try {
			if (cursor != null) {
				AppLog.info("[SQLITE LOCATION] Get COUNT: " + Integer.toString(cursor.getCount()));
				cursor.close();
			}
		} catch (Exception excp) {
			AppLog.error("[SQLITE LOCATION]", excp);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

	}


	/*
	 * Called by Location Services if the connection to the location client drops because of an error.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// No reconnect is attempted; stopping leads to onDestroy, which disconnects and releases
		// the wake lock.
		AppLog.warn("[LOCATION SERVICE] onConnectionFailed Error code : " + Integer.toString(result.getErrorCode()));
		this.stopSelf();		
	}

	/*
	 * Called by Location Services when the request to connect the client finishes successfully. At this point, you can
	 * request the current location or start periodic updates
	 */
	@Override
	public void onConnected(Bundle dataBundle) {

		AppLog.debug("[LOCATION SERVICE] onConnected");
		
		locationRequest = LocationRequest.create();
		// The 10-second interval matches the minimum gap that sendLocationData enforces between
		// uploads.
		locationRequest.setInterval(10000);
		locationRequest.setFastestInterval(10000);
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

		if (googleApiClient != null) {
			AppLog.info("[LOCATION SERVICE] Google API client exists !!");
			try {
				if (googleApiClient.isConnected()) {
					// Registers this service as the listener, so fixes arrive in
					// onLocationChanged.
					LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
				} else {
					googleApiClient.connect();				
				}
			} catch (IllegalStateException exception) {
				AppLog.error("[LOCATION SERVICE] Exception modifying the current location listener", exception);
			}
		} else {
			AppLog.info("[LOCATION SERVICE] Google API client is not connected ...stopping");
			stopSelf();
		}

	}

	/*
	 * Called by Location Services when the connection to the location client has been suspended.
	 */
	@Override
	public void onConnectionSuspended(int cause) {
		AppLog.warn("[LOCATION SERVICE] GoogleApiClient connection has been suspended");
		// As on connection failure, the service stops instead of waiting for the connection to
		// resume.
		this.stopSelf();
	}


	/*
	 * Publishes, uploads and stores location updates.
	 * 
	 * @param location The updated location.
	 */
	@Override
	public void onLocationChanged(Location location) {
		AppLog.info("[LOCATION SERVICE] GPS Service started onlocationchanged");

		if (location != null) {
			AppLog.info("[LOCATION SERVICE] position: " + location.getLatitude() + ", " + location.getLongitude() + " accuracy: " + location.getAccuracy()
			+ " bearing: " + location.getBearing() + " speed: " + location.getSpeed());
			EventBus.getDefault().postSticky(location);
			// The upload is attempted before the insert, so the current fix is not among the
			// stored booking points; it travels in the top-level latitude and longitude instead.
			sendLocationData(location);
			storeLocation(location);

			AppLog.debug("[LOCATION SERVICE] onlocation non null");
		}
	}

	public void stopLocationUpdates() {

		AppLog.debug("[LOCATION SERVICE] stopLocationUpdates called");

		// Clearing the flag lets a later start command build a new client; the wake lock is left
		// for onDestroy to release.
		isTracking = false;
		if (googleApiClient != null && googleApiClient.isConnected()) {
			AppLog.debug("[LOCATION SERVICE] stopLocationUpdates -> google api disconnect called");					
			googleApiClient.disconnect();
		}

	}

	// Min distance to send location data is 20 metres
	protected void sendLocationData(Location location) {
		// Three-way gate, with both times measured from the last successful upload: under 10 s,
		// skip; within 20 m and under 30 s, skip; otherwise send. For example, with a success at
		// t=0, a fix at 15 s and 12 m away is skipped, and the same fix at 31 s is sent.
		long now = System.currentTimeMillis();

		if (((now - lastUpdateTime) < 10000)) {
			AppLog.debug("[LOCATION SERVICE] Location update not sent because time between last update and now is < 5s");

		} else if (lastLocation != null && 
				( (lastLocation.distanceTo(location) < 20 ) && 
						((now - lastUpdateTime) < 30000 ) ) ) {
			AppLog.debug("[LOCATION SERVICE] Location update not sent because distance since last update is <20m");
		} else {

			JSONObject jsonParams = new JSONObject();
			AppLog.debug("[LOCATION SERVICE] send location data to website called");

			// The token may be null; the payload is still built, but nothing is posted.
			String token = SessionManager.getInstance(null).getAccessToken();
			AppLog.info("[LOCATION SERVICE] token:" + (token != null ? "***" : null));
			try {
				AppLog.info("[LOCATION SERVICE] json:" + jsonParams.toString(4));
			} catch (Exception exception) {
				AppLog.error("[LOCATION SERVICE] Could not parse the json payload", exception);
			}

			final SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			getSharedPreferences("com.dorsavia.gpstracker.prefs", Context.MODE_PRIVATE);
			final SharedPreferences.Editor edit = mPreferences.edit();

			if (mPreferences.getBoolean("firstTimeGettingPosition", true)) {
				edit.putBoolean("firstTimeGettingPosition", false);
			} else {
				Location previousPosition = new Location("");

				previousPosition.setLatitude(mPreferences.getFloat("previousLatitude", 0.0f));
				previousPosition.setLongitude(mPreferences.getFloat("previousLongitude", 0.0f));
			}

			// Each upload attempt saves the fix as floats in the default shared preferences.
			edit.putFloat("previousLatitude", (float) location.getLatitude());
			edit.putFloat("previousLongitude", (float) location.getLongitude());
			edit.apply(); // Commit the values asynchronously

			try {

				jsonParams.put("latitude", location.getLatitude());
				jsonParams.put("longitude", location.getLongitude());
				if (location.hasSpeed()) {
					jsonParams.put("speed", location.getSpeed());
				}
				if (location.hasBearing()) {
					jsonParams.put("bearing", location.getBearing());
				}
				// With an active booking, every stored row for bookingPk is added under
				// tracking_data.location_points, each with lng, lat, acu, t, bea and src.
				if (bookingActive) {
					String[] projection = { "lat", "lng", "acu", "bea", "time", "booking_pk" };

					String[] selectionArgs = {bookingPk};
					String selection = "booking_pk=?";

					Cursor cursor = getContentResolver().query(LocationsContentProvider.CONTENT_URI, projection, selection, selectionArgs, null);
					try {

						JSONObject tracking_data = new JSONObject();
						JSONArray jsonPayload = new JSONArray();

						if (cursor != null) {

							if (cursor.moveToFirst()) {
								do {
									JSONObject traccar_upload_data = new JSONObject();
									traccar_upload_data.put("lng", cursor.getDouble(cursor.getColumnIndex("lng")));
									traccar_upload_data.put("lat", cursor.getDouble(cursor.getColumnIndex("lat")));
									traccar_upload_data.put("acu", cursor.getDouble(cursor.getColumnIndex("acu")));
									traccar_upload_data.put("t", cursor.getString(cursor.getColumnIndex("time")));
									traccar_upload_data.put("bea", cursor.getDouble(cursor.getColumnIndex("bea")));
									traccar_upload_data.put("src", "fused");
									jsonPayload.put(traccar_upload_data);

								} while (cursor.moveToNext());
							}
							AppLog.info("[SQLITE LOCATION] Get COUNT: " + Integer.toString(cursor.getCount()));
							cursor.close();
						}

						tracking_data.put("booking_pk", bookingPk);
						tracking_data.put("location_points", jsonPayload);

						// This is the last step, so if reading rows throws, the payload goes out
						// without tracking_data.
						jsonParams.put("tracking_data", tracking_data);

					} catch (Exception exception) {
						AppLog.error("[SQLITE LOCATION]", exception);
					} finally {
						//Done processing close the cache database connection here
						if (cursor != null) {
							cursor.close();
						}
					}
				}

			} catch (JSONException exception) {
				AppLog.error("[SQLITE LOCATION] Error building the json structure", exception);
			}

			// A defaultUploadWebsite preference overrides the built-in URL, and the token is
			// appended as the access_token query parameter.
			String defaultUploadWebsite = mPreferences.getString("defaultUploadWebsite", defaultUploadUrl);
			String url = defaultUploadWebsite + "?access_token=" + token;

			// Without a token no request is made and the gate fields stay unchanged, so the next
			// fix that passes the gate tries again.
			if (token != null) {
				try {
					AppLog.debug("[LOCATION SERVICE] location update payload:" + jsonParams.toString(4));
				} catch (Exception exception) {
					AppLog.debug("Could not Stringify the json params");
				}

				// The handler keeps the service and this fix so that a success can move the upload
				// gate.
				LocationUploadHandler payloadHandler = new LocationUploadHandler(this, url, jsonParams, location);
				DriverApi.postJson(context, url, jsonParams, payloadHandler);
			}
		}
	}




}
