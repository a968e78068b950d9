package com.dorsavia.android.driver.event;

/**
 * Posted when the driver's state changes.
 */
public class DriverStatusEvent {

	private final int state;

	public DriverStatusEvent(int state) {
		this.state = state;
	}

	public int getState() {
		return state;
	}
}
