/*
 * Lets the user choose between booking now and booking for a later date and time. initialize
 * copies the booking manager's time into the local calendar mWhen, sets the radio buttons from the
 * manager's mode and the ASAP-disabled setting, and wires the rows that open the date and time
 * picker fragments. The pickers write back through onDateSet and onTimeSet, and each change to
 * mWhen is followed by refresh to redraw the two labels. Only the OK button copies the chosen mode
 * and time into the booking manager; the close button discards them.
 */
package com.cyridor.app.base.dialog;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.TimePicker;

import com.cyridor.app.R;
import com.cyridor.app.base.CustomToolbar;
import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.base.CyriDorAppSettings;
import com.cyridor.app.base.activity.navigationbar.fragment.picker.DatePickerFragment;
import com.cyridor.app.base.activity.navigationbar.fragment.picker.TimePickerFragment;
import com.cyridor.app.managers.BookingManager;
import com.cyridor.app.managers.BookingManager.WhenMode;
import com.cyridor.util.TimeFormatter;

import java.util.Calendar;

@SuppressLint("SimpleDateFormat")
public class BookingFlowDateDialogFragment extends BookingDialogFragment {
	private CyriDorAppBase mApp;
	private RadioButton mNowRadioButton;
	private RadioButton mLaterRadioButton;
	private TextView mDateTextView;
	private TextView mTimeTextView;
	private LinearLayout mDateLinearLayout;
	private LinearLayout mTimeLinearLayout;
	private Calendar mWhen;
	private WhenMode mWhenMode;
	private RadioGroup mWhenRadioGroup;
	private Button mCloseButton;
	private Button mOkButton;
	boolean mASAPDisabled = false;

	public static BookingFlowDateDialogFragment newInstance() {
		return new BookingFlowDateDialogFragment();
	}

	public void initialize(Bundle savedInstanceState, View v) {
		if (getActivity() == null) {
			return;
		}
		try {
			mApp = (CyriDorAppBase) getActivity().getApplication();
			BookingManager b = mApp.getBookingManager();
			// A clone, so picker changes stay local until OK copies them into the manager's
			// calendar.
			mWhen = (Calendar) b.getWhen().getCalendar().clone();

			mASAPDisabled = CyriDorAppSettings.isAsapDisabled;

			if(mWhen==Calendar.getInstance())
			{
				if(mASAPDisabled)
				{
					b.setWhenMode(WhenMode.LATER);
				}
				else {
					b.setWhenMode(WhenMode.NOW);
				}
			}

			// A stored time less than 15 minutes ahead is moved to now plus 15 minutes, in mWhen
			// only; at 10:05 a stored 10:00 shows as 10:20.
			if(b.getWhen().getTimeInMillis() < System.currentTimeMillis() + 15 * 60 * 1000)
			{
				mWhen.setTimeInMillis(System.currentTimeMillis() + 15 * 60 * 1000);
			}

			mNowRadioButton = (RadioButton) v.findViewById(R.id.nowRadioButton);
			mLaterRadioButton = (RadioButton) v.findViewById(R.id.laterRadioButton);
			// These setChecked calls run before the change listener is attached, so they do not
			// trigger its 30-minute reset. With ASAP disabled, Later is forced and Now is
			// disabled, and the whole group is hidden below.
			mNowRadioButton.setChecked(!b.isLater());
			mLaterRadioButton.setChecked(b.isLater());
			if(mASAPDisabled) {
				mNowRadioButton.setEnabled(false);
				mNowRadioButton.setChecked(false);
				mLaterRadioButton.setChecked(true);
			}
			mDateTextView = (TextView) v.findViewById(R.id.dateTextView);
			mTimeTextView = (TextView) v.findViewById(R.id.timeTextView);
			mDateLinearLayout = (LinearLayout) v.findViewById(R.id.dateLinearLayout);
			mTimeLinearLayout = (LinearLayout) v.findViewById(R.id.timeLinearLayout);
			if (mLaterRadioButton.isChecked()) {
				mWhenMode = WhenMode.LATER;
				mDateLinearLayout.setVisibility(View.VISIBLE);
				mTimeLinearLayout.setVisibility(View.VISIBLE);
			} else {
				mWhenMode = WhenMode.NOW;
			}
			mWhenRadioGroup = (RadioGroup) v.findViewById(R.id.whenRadioGroup);
			mWhenRadioGroup.setVisibility(mASAPDisabled ? View.GONE : View.VISIBLE);
			mWhenRadioGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup arg0, int id) {
					if (id == R.id.nowRadioButton) {
						mWhenMode = WhenMode.NOW;
						mDateLinearLayout.setVisibility(View.GONE);
						mTimeLinearLayout.setVisibility(View.GONE);
					} else if (id == R.id.laterRadioButton) {
						mWhenMode = WhenMode.LATER;
						// Switching to Later discards the loaded time and uses now plus 30
						// minutes; at 10:00 the labels show 10:30.
						mWhen.setTimeInMillis(System.currentTimeMillis() + 30 * 60 * 1000);
						mDateLinearLayout.setVisibility(View.VISIBLE);
						mTimeLinearLayout.setVisibility(View.VISIBLE);
					}
					refresh();
				}
			});

			mDateLinearLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showDatePicker();
				}
			});
			mTimeLinearLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showTimePicker();
				}
			});

			mOkButton = (Button) v.findViewById(R.id.booking_flow_when_dialog_ok);
			mOkButton.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View view) {
					BookingManager b = mApp.getBookingManager();
					// Now only sets the mode and hands the manager's unchanged calendar back to
					// setWhen. Later copies year through minute field by field into that calendar
					// in place, so its seconds and milliseconds stay as they were, and then passes
					// it to setWhen.
					if (mWhenMode == WhenMode.NOW) {
						b.setWhenMode(WhenMode.NOW);
						mApp.getBookingManager().setWhen(mApp.getBookingManager().getWhen());
					} else if (mWhenMode == WhenMode.LATER) {
						b.setWhenMode(WhenMode.LATER);
						b.getWhen().set(Calendar.YEAR, mWhen.get(Calendar.YEAR));
						b.getWhen().set(Calendar.MONTH, mWhen.get(Calendar.MONTH));
						b.getWhen().set(Calendar.DAY_OF_MONTH, mWhen.get(Calendar.DAY_OF_MONTH));
						b.getWhen().set(Calendar.HOUR_OF_DAY, mWhen.get(Calendar.HOUR_OF_DAY));
						b.getWhen().set(Calendar.MINUTE, mWhen.get(Calendar.MINUTE));
						mApp.getBookingManager().setWhen(mApp.getBookingManager().getWhen());
					}

					dismiss();
				}
			});
			mCloseButton = (Button) v.findViewById(R.id.booking_flow_when_dialog_close);
			mCloseButton.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View view) {
					dismiss();
				}
			});

			// A saved time, when present, overrides both the manager's time and the 15-minute
			// adjustment.
			if (savedInstanceState != null && savedInstanceState.containsKey("calendarTimeLong")) {
				mWhen.setTimeInMillis(savedInstanceState.getLong("calendarTimeLong"));
			}
			// a picker restored with the screen gets its callback back
			TimePickerFragment timePicker = (TimePickerFragment) getActivity().getSupportFragmentManager().findFragmentByTag("Time Picker");
			if (timePicker != null)
				timePicker.setCallback(onTimeSet);
			// These lookup tags must match the ones passed to show in showDatePicker and
			// showTimePicker, or a restored picker would keep no listener.
			DatePickerFragment datePicker = (DatePickerFragment) getActivity().getSupportFragmentManager().findFragmentByTag("Date Picker");
			if (datePicker != null)
				datePicker.setCallback(onDateSet);

			refresh();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_booking_when, null);
		// The activity's toolbar is stored in the base-class field before initialize runs.
		mCustomToolbar = (CustomToolbar) getActivity().findViewById(R.id.toolbar);
		initialize(savedInstanceState, v);
		return v;
	}

	public void onDestroy() {
		super.onDestroy();
	}

	public void refresh() {
		// Both labels are derived from mWhen alone, so every path that changes mWhen calls this
		// afterwards.
		mDateTextView.setText(TimeFormatter.jobWhenStringDate(mWhen.getTimeInMillis()));
		mTimeTextView.setText(TimeFormatter.jobWhenStringTime(mWhen.getTimeInMillis()));
	}

	private OnDateSetListener onDateSet = new OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			// The picker's month is zero-based like Calendar.MONTH, so it is stored as is.
			mWhen.set(Calendar.YEAR, year);
			mWhen.set(Calendar.MONTH, month);
			mWhen.set(Calendar.DAY_OF_MONTH, day);
			refresh();
		}
	};

	public void showDatePicker() {
		// Each call builds a new picker seeded from mWhen and shows it under the tag that the
		// restore lookup in initialize searches for.
		DatePickerFragment datePicker = new DatePickerFragment();
		datePicker.setArgumentsToCalendar(mWhen);
		datePicker.setCallback(onDateSet);
		datePicker.show(getActivity().getSupportFragmentManager(), "Date Picker");
	}

	private OnTimeSetListener onTimeSet = new OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hour, int minute) {
			// Seconds and milliseconds are left as they were.
			mWhen.set(Calendar.HOUR_OF_DAY, hour);
			mWhen.set(Calendar.MINUTE, minute);
			refresh();
		}
	};

	public void showTimePicker() {
		TimePickerFragment timePicker = new TimePickerFragment();
		timePicker.setArgumentsToCalendar(mWhen);
		timePicker.setCallback(onTimeSet);
		timePicker.show(getActivity().getSupportFragmentManager(), "Time Picker");
	}

    public boolean canContinue() {
        return true;
    }

}
