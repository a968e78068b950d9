package com.dorsavia.android.driver.core;

import android.app.Application;

import com.dorsavia.android.driver.session.SessionManager;

public class WebnetApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		// Services call SessionManager.getInstance(null), so it gets its context here.
		SessionManager.getInstance(this);
	}
}
