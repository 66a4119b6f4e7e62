package com.cyridor.common.taximeter.core;

/**
 * A charging model fed by a taximeter driver.
 */
public interface CoreMeterModel {

	/**
	 * Charges a step of the ride: distance in millimetres, elapsed time in milliseconds, and the
	 * timestamp the step ends at.
	 */
	void consume(long distance, long ms_elapsed, long timestamp);

	CoreMeterState getState();
}
