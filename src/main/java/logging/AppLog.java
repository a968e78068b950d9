package logging;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * The app's log. Every line goes to android.util.Log under one tag.
 */
public class AppLog {

	private static final String TAG = "DriverApp";

	/** Set in debug runs only; release builds leave it unset. */
	public static boolean debugEnabled = false;

	public static void debug(String message) {
		Log.d(TAG, message);
	}

	public static void info(String message) {
		Log.i(TAG, message);
	}

	public static void warn(String message) {
		Log.w(TAG, message);
	}

	public static void error(String message, Throwable error) {
		Log.e(TAG, message, error);
	}

	/** Logs the intent's action and each of its extras. */
	public static void logIntent(Intent intent) {
		StringBuilder line = new StringBuilder("[INTENT] action: " + intent.getAction());
		Bundle extras = intent.getExtras();
		if (extras != null) {
			for (String key : extras.keySet()) {
				line.append(", ").append(key).append("=").append(extras.get(key));
			}
		}
		debug(line.toString());
	}
}
