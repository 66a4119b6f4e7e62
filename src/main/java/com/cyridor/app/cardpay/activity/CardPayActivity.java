/*
 * Runs the card payment flow for one job by swapping sign-in, request, processing, receipt and
 * failure fragments into one container. onCreate reads the job and user ids from the launch intent
 * and subscribes to the payment and client-session managers; onDestroy unsubscribes from both.
 * Events from both managers lead to refresh. refresh picks a fragment from the session and the
 * job's CardPayState status, and replaces the container only when the fragment type changes. Login
 * progress and errors are shown through a progress dialog, an alert dialog or a toast.
 */
package com.cyridor.app.cardpay.activity;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import com.cyridor.app.R;
import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.cardpay.fragment.CardPayFailedFragment;
import com.cyridor.app.cardpay.fragment.CardPayProcessingFragment;
import com.cyridor.app.cardpay.fragment.CardPayReceiptFragment;
import com.cyridor.app.cardpay.fragment.CardPayRequestFragment;
import com.cyridor.app.cardpay.fragment.CardPaySignInFragment;
import com.cyridor.app.managers.ClientSessionManager;
import com.cyridor.app.managers.PaymentManager;
import com.cyridor.common.cardpay.CardPayState;
import com.cyridor.devicetracker.datatypes.Result;

public class CardPayActivity extends FragmentActivity implements PaymentManager.PaymentManagerListener, ClientSessionManager.ClientSessionListener {
	/**
	 * Holds the last fragment handed to setFragment; refresh checks its type so it does not
	 * rebuild a screen that is already showing.
	 */
	Fragment mCurFragment = null;
	private AlertDialog mAlertDialog;
	private CyriDorAppBase mApp;
	private ProgressDialog mProgressDialog;

	public static final String EXTRA_JOB_ID = "job_id";
	public static final String EXTRA_USER_ID = "user_id";
	public static final String EXTRA_USER_EMAIL = "user_email";
	public static final String EXTRA_STATUS = "status";
	public static final String EXTRA_TIMESTAMP = "ts";
	public static final String EXTRA_RECEIPT_CONFIRMATION = "receipt_confirmation";

	private long mJobId, mUserId;
	private String mUserEmail;

	/**
	 * The user email extra is not set here, so mUserEmail is null when the activity is started
	 * through this method.
	 */
	public static Intent newIntent(Context context, long jobId, long userId, boolean sendReceiptConfirmation) {
		Intent intent = new Intent(context, CardPayActivity.class);
		intent.putExtra(EXTRA_JOB_ID, jobId);
		intent.putExtra(EXTRA_USER_ID, userId);
		intent.putExtra(EXTRA_RECEIPT_CONFIRMATION, sendReceiptConfirmation);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	private void setFragment(Fragment frag) {
		getSupportFragmentManager().beginTransaction() //
				.replace(R.id.container, frag) //
				.commit();

		// This is updated right away even though commit() runs later, so a refresh before the
		// transaction runs already sees the new type.
		mCurFragment = frag;
	}

	public void handleLoginFailure(int failerror) {
		// Any earlier alert is dismissed first, so at most one login alert is on screen.
		if (mAlertDialog != null) {
			mAlertDialog.dismiss();
			mAlertDialog = null;
		}

		// The upper bits of the code carry the error type
		switch (failerror & 0xfff0000) {
		case Result._WRONG_API_VERSION:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.new_version_required).setCancelable(false).setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			mAlertDialog = builder.create();
			break;

		case Result._WRONG_PASSWORD:
			Toast.makeText(this, R.string.error_wrong_password, Toast.LENGTH_SHORT).show();
			break;

		default:
			Log.d("login failed", "code: " + failerror);
			Toast.makeText(this, R.string.error_wrong_login_failed, Toast.LENGTH_SHORT).show();
			break;
		}

		// Only the wrong-API-version case builds an alert; the other cases have already shown a
		// toast.
		if (mAlertDialog != null) {
			mAlertDialog.show();
		}
	}

	@Override
	protected void onActivityResult(int req, int res, Intent data) {
		// Only request code 1 is handled. On RESULT_OK, data is read without a null check, and the
		// values go to the request fragment only if it is the current one.
		if (req == 1) {
			if (res == RESULT_OK && mCurFragment instanceof CardPayRequestFragment) {
				String csc = data.getStringExtra("csc");
				String secret = data.getStringExtra("secret");
				CardPayRequestFragment requestFragment = (CardPayRequestFragment) mCurFragment;
				requestFragment.acceptTransaction(csc, secret);
			}
		}
	}

	@Override
	public void onClientSessionEvent(int what, Object obj) {
		boolean dismiss = false;
		switch (what) {
		case ClientSessionManager.EVENT_LOGINSUCCESS: {
			// After login succeeds, the request and state for the intent's job are loaded before
			// refresh picks a screen.
			Bundle bundle = getIntent().getExtras();
			if (bundle != null) {
				long job_id = bundle.getLong(EXTRA_JOB_ID);
				mApp.getPaymentManager().loadRequest(job_id);
				mApp.getPaymentManager().loadState(job_id);
			}
			refresh();
			dismiss = true;
		}
			break;

		case ClientSessionManager.EVENT_LOGINFAILURE: {
			// A payload that is not an Integer shows no error, but the progress dialog is still
			// dismissed.
			if (obj instanceof Integer) {
				handleLoginFailure((Integer) obj);
			}
			dismiss = true;
		}
			break;

		case ClientSessionManager.EVENT_LOGINSTART: {
			// An earlier dialog is closed so login progress never stacks; cancelling the new one
			// cancels the login itself.
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			mProgressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.Signing_in_ppp), true, true, new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					mApp.getClientSessionManager().cancelLogin();
				}
			});
		}
			break;
		}

		// Only success and failure end the login; the start event leaves the new dialog showing.
		if (dismiss && mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This cast requires the application class to be CyriDorAppBase.
		mApp = (CyriDorAppBase) getApplicationContext();
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			mJobId = bundle.getLong(EXTRA_JOB_ID);
			mUserId = bundle.getLong(EXTRA_USER_ID);
			mUserEmail = bundle.getString(EXTRA_USER_EMAIL);
		}

		setContentView(R.layout.activity_cardpay);

		// Subscribing before refresh means a state update that arrives during the first load still
		// triggers another refresh.
		mApp.getPaymentManager().subscribe(this);
		mApp.getClientSessionManager().subscribe(this);

		refresh();
	}

	@Override
	public void onDestroy() {
		mApp.getClientSessionManager().unsubscribe(this);
		mApp.getPaymentManager().unsubscribe(this);
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onPaymentManagerEvent(int what, Object obj) {
		switch (what) {
		case PaymentManager.EVENT_CARDPAY_STATE_UPDATE: {
			// Only updates for this activity's job count, e.g. a payload of 42L is ignored when
			// mJobId is 7.
			if (obj instanceof Long && mJobId == (Long) obj) {
				refresh();
			}
			break;
		}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	public void refresh() {
		Fragment pendingFrag = null;

		// The open session must belong to the user id from the intent; any other user, or no
		// session, leads to the sign-in screen.
		if (mApp.getClientSessionManager().isSessionOpen() && mApp.getClientSessionManager().mProfile.mId == mUserId) {
			Bundle bundle = getIntent().getExtras();
			if (bundle != null) {
				long job_id = bundle.getLong(EXTRA_JOB_ID);
				// A load is requested only when no state is held yet; if getState still returns
				// null below, nothing is swapped until a later state-update event calls refresh.
				if (mApp.getPaymentManager().getState(job_id) == null) {
					mApp.getPaymentManager().loadState(job_id);
				}
			}

			CardPayState state = mApp.getPaymentManager().getState(mJobId);
			if (state != null) {
				// Statuses 0 to 2 show the request screen, 5 and 6 show processing, and 8 shows
				// the receipt; every other value, such as 3, 4 or 7, shows the failure screen.
				switch (state.status) {
				case 0:
				case 1:
				case 2: {
					if (!(mCurFragment instanceof CardPayRequestFragment)) {
						pendingFrag = new CardPayRequestFragment();
					}
				}
					break;

				case 8: {
					if (!(mCurFragment instanceof CardPayReceiptFragment)) {
						NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
						// Notification id 1 is cleared both when the receipt is shown and when the
						// failure screen is shown.
						mNotificationManager.cancel(1);

						pendingFrag = new CardPayReceiptFragment();
					}
				}
					break;

				case 5:
				case 6: {
					if (!(mCurFragment instanceof CardPayProcessingFragment)) {
						pendingFrag = new CardPayProcessingFragment();
					}
				}
					break;

				default: {
					if (!(mCurFragment instanceof CardPayFailedFragment)) {
						NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
						mNotificationManager.cancel(1);

						pendingFrag = new CardPayFailedFragment();
					}
				}
					break;
				}
			}
		} else {
			if (!(mCurFragment instanceof CardPaySignInFragment)) {
				pendingFrag = new CardPaySignInFragment();
			}
		}

		// pendingFrag stays null when the right screen is already showing or no state is known, so
		// no transaction is made.
		if (pendingFrag != null) {
			setFragment(pendingFrag);
		}
	}

}
