// Stand-in for Google Play services (not the real library): the platform's LocationManager
// stands in for the Play services app, so it is always available.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
