package com.dorsavia.android.driver.event;

/**
 * Posted when the current booking moves to another phase (see BookingPhaseHelper).
 */
public class BookingStatusEvent {

	private final String bookingPk;
	private final int state;

	public BookingStatusEvent(String bookingPk, int state) {
		this.bookingPk = bookingPk;
		this.state = state;
	}

	public String getBookingPk() {
		return bookingPk;
	}

	public int getState() {
		return state;
	}
}
