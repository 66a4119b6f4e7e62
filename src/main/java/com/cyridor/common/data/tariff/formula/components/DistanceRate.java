package com.cyridor.common.data.tariff.formula.components;

/**
 * mRate is charged for every started mPerDistance metres, for the next mForDistance metres. The
 * last rate of a formula applies to all further distance.
 */
public class DistanceRate {
	public float mForDistance;
	public float mPerDistance;
	public float mRate;
}
