package com.cyridor.common.data.tariff.formula.components;

/**
 * mRate is charged for every mPerTime seconds; either being 0 means no charge.
 */
public class TimeRate {
	public float mRate;
	public float mPerTime;
}
