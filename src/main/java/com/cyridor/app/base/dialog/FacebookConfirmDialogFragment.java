/*
 * Asks the user for a password in a titleless dialog and reports the outcome to a
 * FacebookConfirmListener set through setCallbackListener. The submitted flag links the OK handler
 * to onDismiss. OK marks the dialog as submitted, passes the typed text and dismisses. Any
 * dismissal without that mark reports onCancel instead.
 */
package com.cyridor.app.base.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.cyridor.app.R;
import com.cyridor.app.components.fontmaterial.ButtonMaterial;

@SuppressLint("SimpleDateFormat")
public class FacebookConfirmDialogFragment extends DialogFragment {

	/**
	 * Set only by the OK button; it keeps onDismiss from also reporting a cancel after a submit.
	 */
	private boolean submitted = false;

	public static FacebookConfirmDialogFragment newInstance() {
		return new FacebookConfirmDialogFragment();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().getAttributes().windowAnimations = R.style.BookingFlowDialogAnimation;
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater mInflater, ViewGroup parent, Bundle mBundle) {
		View mRootView = mInflater.inflate(R.layout.dialog_facebook_confirm, null);

		mPasswordEditText = (EditText) mRootView.findViewById(R.id.dialog_facebook_confirm_password);
		mCloseButton = (ButtonMaterial) mRootView.findViewById(R.id.dialog_facebook_confirm_button);
		mCloseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		mOkButton = (Button) mRootView.findViewById(R.id.dialog_forgot_password_ok_button);
		mOkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Must be set before the dismiss below, since dismissing leads into onDismiss,
				// which checks this flag.
				submitted = true;
				if (mCallback != null) {
					mCallback.onPasswordSubmitted(mPasswordEditText.getText().toString());
				}
				dismiss();
			}
		});

		return mRootView;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// The close button, the back key or any other dismissal without OK arrives here with
		// submitted false, so the listener gets onCancel. With no listener set, nothing is
		// reported.
		if (mCallback != null && !submitted) {
			mCallback.onCancel();
		}
		super.onDismiss(dialog);
	}

	private Button mOkButton;

	private Button mCloseButton;

	private EditText mPasswordEditText;

	private FacebookConfirmListener mCallback;

	public void setCallbackListener(FacebookConfirmListener mListener) {
		mCallback = mListener;
	}

	public interface FacebookConfirmListener {
		void onPasswordSubmitted(String password);

		void onCancel();
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		// Shows nothing if a fragment already holds this tag, so repeated calls do not open a
		// second copy.
		if (manager.findFragmentByTag(tag) == null) {
			super.show(manager, tag);
		}
	}
}
