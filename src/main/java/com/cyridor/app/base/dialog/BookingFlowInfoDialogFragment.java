/*
 * Dialog for editing a free-text extra information string, which newInstance passes in through the
 * fragment arguments. initialize fills the text field, keeps the title's character count current,
 * and holds mInfo at the last accepted text. OK hands that text back to the target fragment
 * through onActivityResult, while close dismisses without a result.
 */
package com.cyridor.app.base.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.base.CustomToolbar;
import com.cyridor.app.base.CyriDorAppBase;

@SuppressLint("SimpleDateFormat")
public class BookingFlowInfoDialogFragment extends BookingDialogFragment {

	private CyriDorAppBase mApp;

	private String mInfo = "";

	private EditText mInfoEditText;
	private TextView mTitleTextView;
	private Button mOkButton;
	private Button mCloseButton;

	public BookingFlowInfoDialogFragment() {
	}

	/**
	 * The text is stored under "current_info", which initialize reads back.
	 */
	public static BookingFlowInfoDialogFragment newInstance(String info) {
		BookingFlowInfoDialogFragment f = new BookingFlowInfoDialogFragment();
		Bundle args = new Bundle();
		args.putString("current_info", info);
		f.setArguments(args);
		return f;
	}

	public void initialize(Bundle savedInstanceState, View view) {
		// Without an attached activity nothing is bound. Any exception while binding is only
		// printed, which can leave the dialog partly set up.
		if(getActivity() == null)
			return;

		try {
		mApp = (CyriDorAppBase) getActivity().getApplication();
		mInfo = getArguments().getString("current_info");

		mInfoEditText = view.findViewById(R.id.dialog_booking_info_edit_text);
		// The text is set before the watcher is added, so the watcher does not run while
		// mTitleTextView is still unassigned.
		mInfoEditText.setText(mInfo);
		mInfoEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
				// Text over 140 characters is rejected by restoring mInfo, the last accepted text.
				// That setText runs this watcher again with the old text, which passes the check
				// and refreshes the title count.
				if(mInfoEditText.getText().toString().length() <= 140) {
					mInfo = mInfoEditText.getText().toString();
					mTitleTextView.setText(getString(R.string.Enter_extra_information)+" ("+mInfoEditText.getText().toString().length()+"/"+getResources().getInteger(R.integer.info_max_length)+")");
				} else
					mInfoEditText.setText(mInfo);
			}
		});

		mTitleTextView = view.findViewById(R.id.dialog_booking_info_title_text);
		// Shows the starting length against the info_max_length resource value.
		mTitleTextView.setText(getString(R.string.Enter_extra_information)+" ("+mInfoEditText.getText().toString().length()+"/"+getResources().getInteger(R.integer.info_max_length)+")");

		mOkButton = view.findViewById(R.id.dialog_booking_info_ok_button);
		mOkButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent returnIntent = new Intent();
				returnIntent.putExtra("info", mInfo);
				// Sends the text straight to the target fragment with RESULT_OK and the stored
				// request code, so a target fragment must have been set before OK is pressed.
				getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, returnIntent);
				BookingFlowInfoDialogFragment.this.dismiss();
			}
		});

		mCloseButton = view.findViewById(R.id.dialog_booking_info_close_button);
		mCloseButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				BookingFlowInfoDialogFragment.this.dismiss();
			}
		});

		refresh();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_booking_info, null);

		mCustomToolbar = (CustomToolbar)getActivity().findViewById(R.id.toolbar);

		initialize(savedInstanceState, view);  

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public void refresh() {
	}

}
