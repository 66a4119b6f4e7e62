package com.cyridor.devicetracker.datatypes;

/**
 * A driver's shift on a vehicle. Times are milliseconds; mDriver 0 means no driver.
 */
public class DriverShift {
	public long mDriver = 0;
	public long mStart = 0;
	public long mFinish = 0;
	public int mShiftId = 0;

	public DriverShift copy() {
		DriverShift copy = new DriverShift();
		copy.mDriver = mDriver;
		copy.mStart = mStart;
		copy.mFinish = mFinish;
		copy.mShiftId = mShiftId;
		return copy;
	}
}
