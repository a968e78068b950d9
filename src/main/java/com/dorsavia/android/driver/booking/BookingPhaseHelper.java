package com.dorsavia.android.driver.booking;

/**
 * Booking phases: 0 no booking, 1 accepted, 2 arrived at pickup, 3 passenger on board,
 * 4 completed, 5 cancelled.
 */
public class BookingPhaseHelper {

	/** Phases 1 to 3 are active: the driver is on the way to or with the passenger. */
	public static boolean isActivePhase(int phase) {
		return phase >= 1 && phase <= 3;
	}
}
