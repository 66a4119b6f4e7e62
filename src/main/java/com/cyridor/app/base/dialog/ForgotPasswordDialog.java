/*
 * Collects an email address in a titleless dialog and hands it to an EmailSubmitListener
 * registered with setEmailSubissionListener. The close button dismisses the dialog. The OK button
 * only forwards the current text and does not dismiss, so the dialog stays up after a submit
 * unless something else closes it.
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
import android.widget.EditText;

import com.cyridor.app.R;
import com.cyridor.app.components.fontmaterial.ButtonMaterial;

public class ForgotPasswordDialog extends DialogFragment {

	public static ForgotPasswordDialog newInstance() {
		return new ForgotPasswordDialog();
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
		View mRootView = mInflater.inflate(R.layout.dialog_forgot_password, null);

		mEmailEditText = (EditText) mRootView.findViewById(R.id.dialog_forgot_password_email);

		mCloseButton = (ButtonMaterial) mRootView.findViewById(R.id.dialog_forgot_password_close_button);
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
				// With no listener set, tapping OK has no effect. The text is passed exactly as
				// typed, including an empty string.
				if (mCallback != null) {
					mCallback.onEmailSubmitted(mEmailEditText.getText().toString());
				}
			}
		});

		return mRootView;
	}

	private Button mOkButton;

	private Button mCloseButton;
	private EditText mEmailEditText;
	private EmailSubmitListener mCallback;

	public void setEmailSubissionListener(EmailSubmitListener mListener) {
		mCallback = mListener;
	}

	public interface EmailSubmitListener {
		public void onEmailSubmitted(String email);
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		// Prevents adding a second dialog under the same tag when show is called again before the
		// first one is gone.
		if (manager.findFragmentByTag(tag) == null) {
			super.show(manager, tag);
		}
	}

}
