package com.dorsavia.android.driver.event;

/**
 * Asks the running services to change mode; mode 99 shuts the location service down.
 */
public class RequestModeEvent {

	private final int mode;

	public RequestModeEvent(int mode) {
		this.mode = mode;
	}

	public int getMode() {
		return mode;
	}
}
