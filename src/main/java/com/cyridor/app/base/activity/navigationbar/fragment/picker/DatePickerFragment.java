/*
 * Wraps a platform DatePickerDialog whose year, month and day are kept in fields that are seeded
 * before showing, either from a Bundle or from a Calendar. The three values are saved under
 * "year", "month" and "day" and take precedence when the dialog is re-created. The date-set
 * listener is not saved, so an owner must call setCallback again after the fragment is restored.
 */
package com.cyridor.app.base.activity.navigationbar.fragment.picker;

import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment {
	private OnDateSetListener mOnDateSet;
	private int mYear;
	private int mMonth;
	private int mDay;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// This is null on first creation, so the seeded fields are used; each getInt default keeps
		// the current field when its key is absent.
		if (savedInstanceState != null) {
			mYear = savedInstanceState.getInt("year", mYear);
			mMonth = savedInstanceState.getInt("month", mMonth);
			mDay = savedInstanceState.getInt("day", mDay);
		}
		return new DatePickerDialog(getActivity(), mOnDateSet, mYear, mMonth,
				mDay);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("year", mYear);
		outState.putInt("month", mMonth);
		outState.putInt("day", mDay);
	}

	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		mYear = args.getInt("year");
		mMonth = args.getInt("month");
		mDay = args.getInt("day");
	}
	
	public void setArgumentsToCalendar(Calendar cal) {
		mYear = cal.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, as DatePickerDialog expects, so no offset is applied; a
		// date in March passes month 2.
		mMonth = cal.get(Calendar.MONTH);
		mDay = cal.get(Calendar.DAY_OF_MONTH);
	}

	public void setCallback(OnDateSetListener callback) {
		mOnDateSet = callback;
	}
}
