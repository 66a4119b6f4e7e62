/*
 * Shows a confirm dialog with a title, a message and optional icon text. These values are passed
 * in the argument bundle under the keys "title", "confirmMessage" and "icon". OK only calls the
 * listener's OnConfirm, leaving dismissal to the caller. Close dismisses the dialog. onDestroy
 * reports OnDestroyed to the listener. The listener is held only in a field set through
 * setCallback. show is skipped when a fragment with the same tag is already registered.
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
import com.cyridor.app.components.fontmaterial.ButtonMaterial;

public class CustomConfirmDialog extends DialogFragment {
	/**
	 * OnConfirm runs on each press of OK. OnDestroyed runs once, when the fragment is destroyed.
	 */
	public static interface ConfirmListener {
		public void OnConfirm();
		public void OnDestroyed();
	}

	private Button mOkButton;
	private Button mCloseButton;
	private TextView mTitle;
	private TextView mConfirmMessage;
	private ConfirmListener mCallback;

	
	/**
	 * The values go into the fragment's arguments, which the fragment manager restores when the
	 * fragment is recreated.
	 */
	public static CustomConfirmDialog newInstance(String title, String message) {
		CustomConfirmDialog fragment = new CustomConfirmDialog();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("confirmMessage", message);
		fragment.setArguments(args);
		return fragment;
	}
	
	public static CustomConfirmDialog newInstance(String title, String message, String icon) {
		CustomConfirmDialog fragment = new CustomConfirmDialog();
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

		View view = inflater.inflate(R.layout.dialog_custom_confirm, null);

		mTitle = (TextView) view.findViewById(R.id.dialog_custom_confirm_title);
		mTitle.setText(getArguments().getString("title"));
		
		mConfirmMessage = (TextView) view.findViewById(R.id.dialog_custom_confirm_message);
		mConfirmMessage.setText(getArguments().getString("confirmMessage"));
		
		
		mCloseButton = (ButtonMaterial) view.findViewById(R.id.dialog_custom_confirm_close_button);
		mCloseButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		// The two-argument newInstance stores no "icon" key, so the icon view then keeps whatever
		// text the layout gives it.
		if(getArguments().getString("icon") != null) {
		    TextView icon = (TextView) view.findViewById(R.id.dialog_custom_confirm_icon);
		    icon.setText(getArguments().getString("icon"));
		}

		
		
		mOkButton = (Button) view.findViewById(R.id.dialog_custom_confirm_ok_button);
		
		mOkButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The dialog stays open after confirming, and pressing again calls OnConfirm
				// again.
				if (mCallback != null) {
					mCallback.OnConfirm();
				}
			}
		});
		
		return view;
	}
	
	@Override
	public void onDestroy() {
		// The listener hears about destruction before the base class tears the fragment down.
		if (mCallback != null) {
			mCallback.OnDestroyed();
		}
		super.onDestroy();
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
