package com.dorsavia.android.driver.session;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Holds the signed-in driver's session. The application hands it its context first; later
 * callers may pass null.
 */
public class SessionManager {

	private static SessionManager instance;
	private Context context;

	public static synchronized SessionManager getInstance(Context context) {
		if (instance == null) {
			instance = new SessionManager();
		}
		if (context != null) {
			instance.context = context.getApplicationContext();
		}
		return instance;
	}

	/** The driver's token, or null while nobody is signed in. */
	public String getAccessToken() {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("access_token", null);
	}
}
