/*
 * Lets the user copy their referral promo code or email it to someone, inside a CustomAlertDialog
 * built from the promo share layout. The constructor reads the referral campaign info from the
 * voucher manager. fetchViews looks up the views, and init fills in the code and description and
 * wires the buttons, so init depends on fetchViews having run. Every edit of the email field
 * re-runs refresh, which enables Send only while the address matches sRFC2822. Sending shows a
 * progress dialog and calls the voucher manager's sendInvite. Its callback then either closes the
 * dialog with a toast or shows an error dialog.
 */
package com.cyridor.app.base.dialog;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.common.data.payment.voucher.CampaignInfo;
import com.cyridor.services.VoucherService;

import java.util.Locale;
import java.util.regex.Pattern;

public class PromoCodeShareDialog extends CustomAlertDialog {
	private static final Pattern sRFC2822 = Pattern.compile("^[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?$");

	private TextView mPromoCodeDescriptionTextView;
	private TextView mPromoCodeTextView;
	private EditText mEmailExitText;
	private EditText mMessageExitText;
	private Button mCopyButton;
	private Button mSendButton;
	private Button mBackButton;
	private final CampaignInfo mReferralCampaignInfo;
	/**
	 * Tag under which the sending progress dialog is shown, so hideLoading closes that same
	 * dialog.
	 */
	private String DIALOG_TAG = "PROMO_CODE_SHARE_LOADING";

	public PromoCodeShareDialog(CyriDorAppBase pApp,
								FragmentActivity pActivity) {
		super(pApp, pActivity, R.layout.alert_dialog_promo_code_share);
		mReferralCampaignInfo = mApp.getClientSessionManager().getVoucherManager().getReferralCampaignInfo();
		if (mReferralCampaignInfo == null) {
			dismiss();
		}
	}

	@Override
	protected void fetchViews(View pRootView) {
		mPromoCodeDescriptionTextView = (TextView) pRootView.findViewById(R.id.alert_dialog_promo_code_share_text_view_promo_code_description);
		mPromoCodeTextView = (TextView) pRootView.findViewById(R.id.alert_dialog_promo_code_share_text_view_promo_code);
		mEmailExitText = (EditText) pRootView.findViewById(R.id.alert_dialog_promo_code_share_edit_text_email);
		mMessageExitText = (EditText) pRootView.findViewById(R.id.alert_dialog_promo_code_share_edit_text_message);
		mCopyButton = (Button) pRootView.findViewById(R.id.alert_dialog_promo_code_share_button_copy);
		mSendButton = (Button) pRootView.findViewById(R.id.alert_dialog_promo_code_share_button_send);
		mBackButton = (Button) pRootView.findViewById(R.id.alert_dialog_promo_code_share_button_back);
	}

	@Override
	protected void init() {
		mPromoCodeTextView.setText(mReferralCampaignInfo.code);
		mPromoCodeDescriptionTextView.setText(mReferralCampaignInfo.message);

		mCopyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				copyToClipboard(mReferralCampaignInfo.code);
			}
		});

		mEmailExitText.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				refresh();
			}
		});

		mBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});

		mSendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendEmail();
			}
		});

		refresh();
	}

	private void copyToClipboard(String text) {
		// "clipboard" is the value of Context.CLIPBOARD_SERVICE, so this returns the system
		// ClipboardManager.
		ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService("clipboard");
		ClipData clip = ClipData.newPlainText("simple text", text);
		clipboard.setPrimaryClip(clip);
	}

	private void refresh() {
		if (verifyEmail()) {
			mSendButton.setEnabled(true);
		} else {
			mSendButton.setEnabled(false);
		}
	}

	private void sendEmail() {
		// Final so the success callback can still name the address in its toast after the field
		// has been cleared.
		final String email = mEmailExitText.getText().toString();
		String message = mMessageExitText.getText().toString();
		showLoading();
		mApp.getClientSessionManager().getVoucherManager().sendInvite(email, message, mReferralCampaignInfo.code, new VoucherService.VoucherSendInviteCallback() {
			@Override
			public void onSuccess() {
				// Clearing the email field makes refresh disable Send again before the dialog is
				// dismissed.
				mEmailExitText.setText("");
				mMessageExitText.setText("");
				refresh();
				hideLoading();
				dismiss();
				mApp.getInterfaceManager().showToast(mApp.getString(R.string.Invite_was_sent_to) + " " + email);
			}

			@Override
			public void onFailure(int message) {
				// The error text joins the Error string and the numeric failure code. Confirming
				// closes only this error dialog, leaving the share dialog open with its inputs for
				// another try.
				final CustomConfirmDialog dialog = CustomConfirmDialog.newInstance(mApp.getString(R.string.Error) + " " + message, mApp.getString(R.string.Unable_to_send_invite), null);
				dialog.setCallback(
						new CustomConfirmDialog.ConfirmListener() {

							@Override
							public void OnConfirm() {
								dialog.dismiss();
							}

							@Override
							public void OnDestroyed() {

							}
						});
				dialog.show(getActivity().getSupportFragmentManager().beginTransaction(), "dialog");
				hideLoading();
			}
		});
	}

	private void showLoading() {
		mApp.getInterfaceManager().showProgressDialog(DIALOG_TAG, mApp.getString(R.string.sending_email_ppp), false, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
	}

	private void hideLoading() {
		mApp.getInterfaceManager().hideProgressDialog(DIALOG_TAG);
	}

	private boolean verifyEmail() {
		String mText = mEmailExitText.getText().toString();
		// Lower-casing with Locale.ROOT lets mixed-case addresses pass the lower-case-only pattern
		// without locale-specific case mappings. An empty field fails, which keeps Send disabled.
		if (!sRFC2822.matcher(mText.toLowerCase(Locale.ROOT)).matches()) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	protected void onDismiss() {

	}

	@Override
	protected void onCancel() {

	}
}
