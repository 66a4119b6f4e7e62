/*
 * Wraps a platform TimePickerDialog for an hour, a minute and a 12/24-hour display flag kept in
 * fields. Hour and minute come from a Bundle or a Calendar, and the display flag comes only from
 * set24HourView. All three are saved under "hour", "minute" and "is24HourView" and restored when
 * the dialog is rebuilt, but the owner must set the time-set listener again.
 */
package com.cyridor.app.base.activity.navigationbar.fragment.picker;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.Calendar;

public class TimePickerFragment extends DialogFragment {
	private OnTimeSetListener mOnTimeSet;
	private int mHourOfDay;
	private int mMinute;
	private boolean m24HourView;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			mHourOfDay = savedInstanceState.getInt("hour", mHourOfDay);
			mMinute = savedInstanceState.getInt("minute", mMinute);
			m24HourView = savedInstanceState.getBoolean("is24HourView", m24HourView);
		}
		return new TimePickerDialog(getActivity(), mOnTimeSet,
				mHourOfDay, mMinute, m24HourView);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("hour", mHourOfDay);
		outState.putInt("minute", mMinute);
		outState.putBoolean("is24HourView", m24HourView);
	}

	public void set24HourView(boolean h24)
	{
		this.m24HourView=h24;
	}

	
	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		// Missing keys read as 0, which gives midnight; the 24-hour flag is left as it was.
		mHourOfDay = args.getInt("hour");
		mMinute = args.getInt("minute");
	}
	
	public void setArgumentsToCalendar(Calendar cal) {
		// HOUR_OF_DAY runs from 0 to 23, so 2:30 pm seeds hour 14 and minute 30 whatever the
		// display mode.
		mHourOfDay = cal.get(Calendar.HOUR_OF_DAY);
		mMinute = cal.get(Calendar.MINUTE);
	}

	public void setCallback(OnTimeSetListener callback) {
		mOnTimeSet = callback;
	}
}
