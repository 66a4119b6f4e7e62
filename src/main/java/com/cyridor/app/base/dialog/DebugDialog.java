/*
 * Lets the user pick a server (production, RC or test), a company id, a provider index and a
 * retain flag, and applies them through the app's debugging manager. When the view is built, the
 * radio buttons reflect the manager's current server prefix. The id fields are prefilled from the
 * branded settings, and the retain box shows the manager's stored value. OK parses the inputs and
 * calls toggleOn with them. Reset calls toggleOff. Both buttons then close the dialog.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import com.cyridor.app.R;
import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.base.CyriDorAppSettings;

public class DebugDialog extends DialogFragment {

	private Button mOkButton;

	private Button mCancelButton;

	private CyriDorAppBase mApp;

	private RadioButton mProductionRadioButton, mRCRadioButton, mTestRadioButton;
	private EditText mCidEditText, mPidEditText;
	private CheckBox mRetainCheckBox;

	public static DebugDialog newInstance() {
		return new DebugDialog();
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The application object is fetched in onCreate, which runs before onCreateView, where the
		// debugging manager is first used.
		mApp = (CyriDorAppBase) getActivity().getApplicationContext();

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
		View view = inflater.inflate(R.layout.dialog_debug, null);

		mProductionRadioButton = (RadioButton) view.findViewById(R.id.dialog_debug_test_server_production);
		mRCRadioButton = (RadioButton) view.findViewById(R.id.dialog_debug_test_server_rc);
		mTestRadioButton = (RadioButton) view.findViewById(R.id.dialog_debug_test_server_test);

		// Production is checked by default. A current server starting with "live-t1" selects test,
		// and one starting with "live-rc" selects RC. A null server or any other prefix leaves
		// production checked.
		mProductionRadioButton.setChecked(true);

		if (mApp.getDebuggingManager().getDebugServer() != null) {
			if (mApp.getDebuggingManager().getDebugServer().startsWith("live-t1")) {
				mTestRadioButton.setChecked(true);
			} else if (mApp.getDebuggingManager().getDebugServer().startsWith("live-rc")) {
				mRCRadioButton.setChecked(true);
			}
		}

		mCidEditText = (EditText) view.findViewById(R.id.dialog_debug_company_id);
		int forcedCID = CyriDorAppSettings.brandedCompanyId;
		// A value of zero or less leaves the field empty, so OK would then send -1.
		if (forcedCID > 0) {
			mCidEditText.setText(Integer.toString(forcedCID));
		}

		mPidEditText = (EditText) view.findViewById(R.id.dialog_debug_provider_index);
		int forcedPID = CyriDorAppSettings.brandedProviderIdx;
		if (forcedPID > 0) {
			mPidEditText.setText(Integer.toString(forcedPID));
		}

		mCancelButton = (Button) view.findViewById(R.id.dialog_debug_button_reset);
		mCancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				mApp.getDebuggingManager().toggleOff();
				dismiss();
			}
		});

		mOkButton = (Button) view.findViewById(R.id.dialog_debug_button_ok);
		mOkButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// A -1 remains whenever a field is empty or not an integer, since the exceptions
				// below are swallowed. For example, "abc" sends -1, while "42" sends 42.
				int pid = -1;
				int cid = -1;

				try {
					cid = Integer.parseInt(mCidEditText.getText().toString());
				} catch (Exception e) {
				}

				try {
					pid = Integer.parseInt(mPidEditText.getText().toString());
				} catch (Exception e) {
				}

				// A null server is what toggleOn receives when production is selected.
				String debugServer = null;

				if (mTestRadioButton.isChecked()) {
					debugServer = "live-t1.server.example";
				} else if (mRCRadioButton.isChecked()) {
					debugServer = "live-rc.server.example";
				}

				// mRetainCheckBox is assigned further down in onCreateView. It is already set when
				// this runs, because a click can only happen after the view is returned.
				mApp.getDebuggingManager().toggleOn(debugServer, cid, pid, mRetainCheckBox.isChecked());

				dismiss();
			}
		});

		mRetainCheckBox = (CheckBox) view.findViewById(R.id.dialog_debug_retain_settings);
		// The checkbox starts from the manager's current retain setting rather than a fixed
		// default.
		mRetainCheckBox.setChecked(mApp.getDebuggingManager().getRetain());
		return view;
	}

	@Override
	public void show(FragmentManager fm, String tag) {
		// Prevents a duplicate dialog with the same tag, for example from repeated taps.
		if (fm.findFragmentByTag(tag) == null) {
			super.show(fm, tag);
		}
	}

}
