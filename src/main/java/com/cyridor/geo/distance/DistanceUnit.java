package com.cyridor.geo.distance;

public enum DistanceUnit {
	METER(1.0, "m"),
	KILOMETER(1000.0, "km"),
	YARD(0.9144, "yd"),
	MILE(1609.344, "mi");

	private final double mMeters;
	private final String mShortName;

	DistanceUnit(double meters, String shortName) {
		mMeters = meters;
		mShortName = shortName;
	}

	/**
	 * The given number of metres in this unit, e.g. 2500 m gives 2.5 for KILOMETER.
	 */
	public double convertMeters(double meters) {
		return meters / mMeters;
	}

	public String getShortName() {
		return mShortName;
	}
}
