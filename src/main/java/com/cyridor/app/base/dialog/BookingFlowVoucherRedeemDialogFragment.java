/*
 * Shows a promo-code entry dialog, claims the typed code for the branded company through the app's
 * voucher manager, and reports the result. Pressing OK shows a loading overlay and starts the
 * claim. The claim callback hides the overlay again. On success the voucher goes to the optional
 * success listener and the dialog closes. On failure an alert appears whose message and title
 * depend on the masked group of the error code. The listener is stored only in a field, set by
 * newInstance(listener) or setListener.
 */
package com.cyridor.app.base.dialog;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.cyridor.app.R;
import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.base.CyriDorAppSettings;
import com.cyridor.common.data.payment.voucher.Voucher;
import com.cyridor.devicetracker.datatypes.Result;
import com.cyridor.services.VoucherService;

public class BookingFlowVoucherRedeemDialogFragment extends BookingDialogFragment {

	private FrameLayout mLoadingContainer;
	private EditText mPromoCodeEditText;
	private Button mOkButton;
	private Button mCloseButton;
	private CyriDorAppBase mApp;
	private VoucherRedeemSuccessListener listener;

	public static interface VoucherRedeemSuccessListener {
		public void onSuccess(Voucher voucher);
	};
	
	private void hideLoading() {
		mLoadingContainer.setVisibility(View.GONE);
	}

	public static BookingFlowVoucherRedeemDialogFragment newInstance() {
		return new BookingFlowVoucherRedeemDialogFragment();
	}

	public static BookingFlowVoucherRedeemDialogFragment newInstance(VoucherRedeemSuccessListener listener) {
		BookingFlowVoucherRedeemDialogFragment fragment = newInstance();
		fragment.setListener(listener);
		return fragment;
	}

	/**
	 * Does nothing when no listener was set, so a dialog built with the no-argument newInstance
	 * can still claim a voucher.
	 */
	private void notifySuccessListener(Voucher voucher) {
		if (listener != null) {
			listener.onSuccess(voucher);
		}
	}

	/**
	 * Returns early when the fragment has no activity, because every string lookup and the alert
	 * builder below need it.
	 */
	private void showErrorMessage(int code) {
		if (getActivity() == null) {
			return;
		}
		
		// Upper bits of the error code identify the error group
		int groupCode = code & 0xfff0000;
		// The default text covers every group except the invalid-code group. With the mask
		// 0xfff0000, a code of 0x0010005 gives group 0x0010000, which is 65536 in decimal. The
		// title then ends in " (65536)".
		String message = getActivity().getString(R.string.Found_no_matching_promotions);

		switch (groupCode) {

			case Result._VOUCHER_INVALID_CODE:
				message = getActivity().getString(R.string.invalid_promo_code);
				break;
		}
		
		new AlertDialog.Builder(getActivity()).setMessage(message)
									.setTitle(mApp.getString(R.string.promo_code_error) + " (" + groupCode + ")")
									.setPositiveButton(R.string.OK, null)
									.show();

	}
	
	private void showLoading() {
		mLoadingContainer.setVisibility(View.VISIBLE);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		mApp = (CyriDorAppBase) getActivity().getApplication();

		// Inflates with no parent, so the layout's root layout parameters are not applied against
		// a container.
		View view = inflater.inflate(R.layout.dialog_booking_voucher_redeem, null);
		
		mLoadingContainer = (FrameLayout) view.findViewById(R.id.alert_dialog_booking_voucher_redeem_frame_layout_loading);

		mPromoCodeEditText = (EditText) view.findViewById(R.id.dialog_booking_voucher_redeem_edit_text_promo_code);
		// The AllCaps filter upper-cases letters as they are typed, so the claimed code is always
		// in upper case.
		mPromoCodeEditText.setFilters(new InputFilter[] { new InputFilter.AllCaps() });

		mOkButton = (Button) view.findViewById(R.id.dialog_booking_voucher_redeem_ok_button);
		mOkButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Surrounding spaces are trimmed. Empty or whitespace-only input does nothing at
				// all: no overlay and no request.
				final String promoCode = mPromoCodeEditText.getText().toString().trim();
				
				if (!promoCode.isEmpty()) {
					
					int companyId = CyriDorAppSettings.brandedCompanyId;

					// The overlay stays visible until one of the two callbacks below hides it.
					showLoading();
					
					mApp.getClientSessionManager().getVoucherManager().claimVoucher(companyId, promoCode, new VoucherService.VoucherClaimCallback() {

						@Override
						public void onFailure(int code) {
							hideLoading();
							showErrorMessage(code);			
						}
						
						@Override
						public void onSuccess(Voucher voucher) {
							
							hideLoading();
							
							// The listener receives the voucher before dismiss, so it runs while
							// the dialog is still attached.
							notifySuccessListener(voucher);
							
							dismiss();

						}
					});

				}
			}
		});

		mCloseButton = (Button) view.findViewById(R.id.dialog_booking_voucher_redeem_close_button);
		mCloseButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		return view;

	}

	public void setListener(VoucherRedeemSuccessListener listener) {
		this.listener = listener;
	}

}
