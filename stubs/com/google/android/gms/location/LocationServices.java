// Stand-in for Google Play services (not the real library): the fused provider hands on to the
// platform's LocationManager through the client.
package com.google.android.gms.location;

import com.google.android.gms.common.api.GoogleApiClient;

public class LocationServices {

	public static final Object API = new Object();

	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

	public static class FusedLocationProviderApi {
		public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
			client.requestLocationUpdates(request, listener);
		}
	}
}
