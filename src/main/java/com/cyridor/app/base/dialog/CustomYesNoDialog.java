/*
 * Shows a yes/no dialog with a title and a message taken from the argument bundle under the keys
 * "title" and "confirmMessage". Yes calls the listener's OnConfirm without closing the dialog. No
 * just dismisses. The listener is held only in a field set through setCallback. The title has no
 * system title bar and uses the booking-flow animation. show is skipped when a fragment with the
 * same tag is already registered.
 */
package com.cyridor.app.base.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.cyridor.app.R;

public class CustomYesNoDialog extends DialogFragment {
	public static interface ConfirmListener {
		public void OnConfirm();
	}

	private Button mYesButton;
	private Button mNoButton;
	private TextView mTitle;
	private TextView mConfirmMessage;
	private ConfirmListener mCallback;

	
	/**
	 * The values go into the fragment's arguments, which the fragment manager restores when the
	 * fragment is recreated.
	 */
	public static CustomYesNoDialog newInstance(String title, String message) {
		CustomYesNoDialog fragment = new CustomYesNoDialog();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("confirmMessage", message);
		fragment.setArguments(args);
		return fragment;
	}
	
	public static CustomYesNoDialog newInstance(String title, String message, String icon) {
		CustomYesNoDialog fragment = new CustomYesNoDialog();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("confirmMessage", message);
		args.putString("icon", icon);
		fragment.setArguments(args);
		
		return fragment;
	}
	
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().getAttributes().windowAnimations = R.style.BookingFlowDialogAnimation;
		return dialog;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.dialog_custom_yesno, null);

		// The yes/no layout reuses the title and message ids of the confirm dialog's naming.
		mTitle = (TextView) view.findViewById(R.id.dialog_custom_confirm_title);
		mTitle.setText(getArguments().getString("title"));
		
		mConfirmMessage = (TextView) view.findViewById(R.id.dialog_custom_confirm_message);
		mConfirmMessage.setText(getArguments().getString("confirmMessage"));
		
		
		mYesButton = (Button) view.findViewById(R.id.dialog_custom_yes_button);
		
		mYesButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Yes does not dismiss, so the caller decides whether to close the dialog after
				// OnConfirm.
				if (mCallback != null) {
					mCallback.OnConfirm();
				}
			}
		});

		mNoButton = (Button) view.findViewById(R.id.dialog_custom_no_button);
		
		mNoButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Closing through No calls no listener method at all.
				dismiss();
			}
		});
		
		return view;
	}
	
	public void setCallback(ConfirmListener callback) {
		mCallback = callback;
	}
		
	@Override
	public void show(FragmentManager fm, String tag) {
		// Prevents a duplicate dialog with the same tag, for example from repeated taps.
		if (fm.findFragmentByTag(tag) == null) {
			super.show(fm, tag);
		}
	}

}
