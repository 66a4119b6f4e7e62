package com.cyridor.devicetracker.tariff;

public interface TariffInterface {

	/**
	 * The price, in currency units, of a ride of this many metres and seconds with this many
	 * seconds of waiting.
	 */
	float getFare(float meters, float seconds, int waitSeconds);
}
