/*
 * Receives the asynchronous result of one upload built by LocationService.sendLocationData. On
 * success it deletes every row in the locations provider, not only the booking's rows. It also
 * records the time and a copy of the uploaded fix on the service, so later uploads are gated from
 * this point. On failure it only logs in debug runs, leaving the rows and the gate unchanged for
 * the next attempt.
 */
package com.dorsavia.android.driver.service;

import logging.AppLog;

import android.location.Location;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.dorsavia.android.driver.api.DriverApi;
import com.dorsavia.android.driver.db.LocationsContentProvider;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

// Handles the response of a location upload
class LocationUploadHandler extends AsyncHttpResponseHandler {

	final LocationService service;
	final JSONObject payload;
	final String uploadUrl;
	final Location location;
	
	LocationUploadHandler(LocationService service, String url, JSONObject payload, Location location) {
		super();
				
		this.service = service;
		uploadUrl = url;
		this.payload = payload;
		this.location = location;
		
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, byte[] body) {
		
		// Only log trace in debug runs
		if (AppLog.debugEnabled) {
			
			DriverApi.logResponse("[DRIVERAPP]", "[LOCATION SERVICE] sendLocationDataToWebsite - success", uploadUrl, payload, body, headers, statusCode, null);
			
		}
		
		// Delete all the records in the SQLite Locations provider
		service.getContentResolver().delete(LocationsContentProvider.CONTENT_URI, null, null);
		// These package-visible service fields are read again by sendLocationData when the next
		// fix arrives.
		service.lastUpdateTime = System.currentTimeMillis();
		// The copy becomes the reference point for the 20 m test.
		service.lastLocation = new Location(location);
			
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
		
		// Only log trace in debug runs
		if (AppLog.debugEnabled) {
			
			DriverApi.logResponse("[DRIVERAPP]", "[LOCATION SERVICE] sendLocationDataToWebsite - failure", uploadUrl, payload, body, headers, statusCode, error);
			
		}
	}
}
