// Stand-in for Google Play services (not the real library): a client that connects at once and
// takes its location updates from the platform's LocationManager.
package com.google.android.gms.common.api;

import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder {
		private final Context context;
		private final List<ConnectionCallbacks> callbacks = new ArrayList<>();

		public Builder(Context context) {
			this.context = context;
		}

		public Builder addApi(Object api) {
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
			callbacks.add(listener);
			return this;
		}

		/**
		 * Drops the listener, so this stub never calls onConnectionFailed; Play services registers
		 * the listener for failed connections.
		 */
		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(context, callbacks);
		}
	}

	private final LocationManager locationManager;
	private final List<ConnectionCallbacks> callbacks;
	private final List<android.location.LocationListener> updates = new ArrayList<>();
	private boolean connected;

	GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks) {
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.callbacks = callbacks;
	}

	/**
	 * Calls onConnected synchronously with a null hint; in Play services connect() returns first
	 * and the callback arrives later.
	 */
	public void connect() {
		connected = true;
		for (ConnectionCallbacks callback : callbacks) {
			callback.onConnected(null);
		}
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isConnecting() {
		return false;
	}

	/** Ends the connection and the location updates asked for through it. */
	public void disconnect() {
		connected = false;
		for (android.location.LocationListener update : updates) {
			locationManager.removeUpdates(update);
		}
		updates.clear();
	}

	/** Used by LocationServices.FusedLocationApi: GPS fixes at the request's interval, on the main looper. */
	public void requestLocationUpdates(LocationRequest request, LocationListener listener) {
		android.location.LocationListener update = listener::onLocationChanged;
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0, update, Looper.getMainLooper());
		updates.add(update);
	}
}
