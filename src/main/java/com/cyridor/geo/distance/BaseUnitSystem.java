/*
 * Groups distance units into metric and imperial systems, each listing its units shortest first
 * and longest last, so the two ends of the array give the extremes.
 */
package com.cyridor.geo.distance;

public enum BaseUnitSystem
{
	METRIC(DistanceUnit.METER, DistanceUnit.KILOMETER),
	IMPERIAL(DistanceUnit.YARD, DistanceUnit.MILE);

	private final DistanceUnit[] mDistanceUnits;

	BaseUnitSystem(DistanceUnit... distanceUnits)
	{
		mDistanceUnits = distanceUnits;
	}

	/**
	 * Returns the enum's own array, so a caller that writes to it changes the units for every
	 * later caller.
	 */
	public DistanceUnit[] getDistanceUnits()
	{
		return mDistanceUnits;
	}

	public DistanceUnit getLongestDistanceUnit()
	{
		return mDistanceUnits[mDistanceUnits.length - 1];
	}

	public DistanceUnit getShortestDistanceUnit()
	{
		return mDistanceUnits[0];
	}
}
