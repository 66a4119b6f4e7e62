package com.cyridor.devicetracker;

/**
 * A timetable date: mDate packed as yyyyMMdd, mDayOfWeek 1 (Monday) to 7 (Sunday) as in TimeUtil.
 */
public class TTDate {
	public int mDate;
	public int mDayOfWeek;
}
