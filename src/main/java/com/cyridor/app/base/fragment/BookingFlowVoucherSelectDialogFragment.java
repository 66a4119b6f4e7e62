/*
 * Shows a single-select list of the user's vouchers for one company and provider index, and on OK
 * stores the chosen voucher (or none) in the booking manager. newInstance packs the two ids into
 * the arguments, and onCreateView reads them back, sets up the animated list and starts a server
 * load behind a progress dialog. The service callbacks post their work through mHandler, which
 * then either fills the list or shows a failure alert. The promo-code button opens a redeem dialog
 * with this fragment as its listener, and onSuccess adds the redeemed voucher to the list and
 * scrolls to the top. onDestroyView clears the pending handler work and any open progress dialog.
 */
package com.cyridor.app.base.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;

import com.cyridor.app.R;
import com.cyridor.app.adapter.VoucherRecyclerAdapter;
import com.cyridor.app.adapter.WrappingLinearLayoutManager;
import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.base.dialog.BookingDialogFragment;
import com.cyridor.app.base.dialog.BookingFlowVoucherRedeemDialogFragment;
import com.cyridor.app.managers.BookingManager;
import com.cyridor.app.managers.VoucherManager;
import com.cyridor.common.data.payment.voucher.Voucher;
import com.cyridor.services.VoucherService;

import java.util.List;

import jp.wasabeef.recyclerview.animators.FlipInTopXAnimator;

public class BookingFlowVoucherSelectDialogFragment extends BookingDialogFragment
		implements BookingFlowVoucherRedeemDialogFragment.VoucherRedeemSuccessListener {
	/**
	 * Bundle keys that newInstance writes and onCreateView reads back.
	 */
	private static final String KEY_COMPANY_ID = "cid";
	private static final String KEY_PROVIDER_IDX = "pidx";

	private CyriDorAppBase mApp;
	private VoucherManager mVoucherManager;
	private Handler mHandler;
	private RecyclerView mVouchersRecyclerView;
	private VoucherRecyclerAdapter mVoucherListRecyclerAdapter;
	private LinearLayoutManager mLinearLayoutManager;
	private Button mAddPromoCodeButton;
	private Button mCloseButton;
	private Button mOkButton;

	private int mCompanyId;
	private int mProviderIdx;
	/**
	 * Non-null only while the load progress dialog is open; the show and hide helpers check it so
	 * repeated calls neither stack dialogs nor dismiss one twice.
	 */
	private ProgressDialog progressDialog = null;

	/**
	 * The ids go into the argument Bundle rather than fields, so they are still there if the
	 * framework recreates the fragment.
	 */
	public static BookingFlowVoucherSelectDialogFragment newInstance(int companyId, int providerIdx) {
		BookingFlowVoucherSelectDialogFragment df = new BookingFlowVoucherSelectDialogFragment();
		Bundle args = new Bundle();
		args.putInt(KEY_COMPANY_ID, companyId);
		args.putInt(KEY_PROVIDER_IDX, providerIdx);
		df.setArguments(args);
		return df;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_booking_vouchers, container, false);

		mApp = (CyriDorAppBase) getActivity().getApplication();
		mVoucherManager = mApp.getClientSessionManager().getVoucherManager();
		// A Handler made with no arguments binds to the calling thread's looper, here the UI
		// thread running onCreateView, so service callbacks can post UI work back to it.
		mHandler = new Handler();

		Bundle args = getArguments();
		mCompanyId = args.getInt(KEY_COMPANY_ID);
		mProviderIdx = args.getInt(KEY_PROVIDER_IDX);

		mVouchersRecyclerView = (RecyclerView)v.findViewById(R.id.dialog_booking_vouchers_recycler_view_vouchers);
		mLinearLayoutManager = new WrappingLinearLayoutManager(mApp.getApplicationContext());
		mVouchersRecyclerView.setLayoutManager(mLinearLayoutManager);
		mVouchersRecyclerView.setItemAnimator(new FlipInTopXAnimator(new AccelerateDecelerateInterpolator()));
		mVouchersRecyclerView.getItemAnimator().setAddDuration(300);
		mVouchersRecyclerView.getItemAnimator().setRemoveDuration(300);
		mVouchersRecyclerView.getItemAnimator().setMoveDuration(200);
		mVouchersRecyclerView.getItemAnimator().setChangeDuration(200);

		// Creates mVoucherListRecyclerAdapter, so it must run before any button can be clicked,
		// because the OK listener reads that adapter.
		loadVouchersFromServer();

		mAddPromoCodeButton = (Button)v.findViewById(R.id.dialog_booking_vouchers_button_add_promo_code);
       	mAddPromoCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	BookingFlowVoucherRedeemDialogFragment df = BookingFlowVoucherRedeemDialogFragment.newInstance(BookingFlowVoucherSelectDialogFragment.this);
            	df.show(getActivity().getSupportFragmentManager(), "PromoCodeDialog");
            }
        });

		mCloseButton = (Button)v.findViewById(R.id.dialog_booking_vouchers_button_close);
		mCloseButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				BookingFlowVoucherSelectDialogFragment.this.dismiss();
			}
		});

		mOkButton = (Button)v.findViewById(R.id.dialog_booking_vouchers_button_ok);
		mOkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the first selected voucher is kept; an empty selection clears the booking's
				// voucher by setting it to null.
				List<Voucher> selectedVouchers = mVoucherListRecyclerAdapter.getSelectedVouchers();
				BookingManager bookingManager = mApp.getBookingManager();

				if (selectedVouchers.size() > 0) {
					bookingManager.setSelectedVoucher(selectedVouchers.get(0));
				}
				else {
					bookingManager.setSelectedVoucher(null);
				}

				BookingFlowVoucherSelectDialogFragment.this.dismiss();
			}
		});

		return v;
	}

	@Override
	public void onDestroyView() {
		// Drops a pending smooth scroll or load result so neither touches views after they are
		// gone, then dismisses a progress dialog that is still showing.
		mHandler.removeCallbacksAndMessages(null);
		hideLoadVouchersDialog();
		super.onDestroyView();
	}

	/**
	 * Posted by onSuccess when the list is scrolled away from the top.
	 */
	private Runnable mSmoothScrollRunnable = new Runnable() {
		@Override
		public void run() {
			mVouchersRecyclerView.smoothScrollToPosition(0);
		}
	};

	@Override
	public void onSuccess(Voucher voucher) {
		// If first completely visible item is position 0, scroll to top after adding new item.
		boolean scrollToTopDirect = (mLinearLayoutManager.findFirstCompletelyVisibleItemPosition() == 0);

		// The flag is read before the add, because inserting an item can shift which position is
		// the first fully visible one.
		mVoucherListRecyclerAdapter.addListItem(new VoucherRecyclerAdapter.SelectableRegularVoucherListItem(voucher, true));

		if (scrollToTopDirect) {
			mVouchersRecyclerView.scrollToPosition(0);
		}
		else {
			// Smooth-scroll to the top after a short delay.
			mHandler.postDelayed(mSmoothScrollRunnable, 50);
		}
	}

	private void showLoadVouchersDialog() {
		if (progressDialog == null) {
			// Indeterminate and not cancelable, so the user cannot close it; only
			// hideLoadVouchersDialog removes it.
			progressDialog = ProgressDialog.show(getActivity(), null, mApp.getString(R.string._alert_progress_load_promotions), true, false);
		}
	}

	private void hideLoadVouchersDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	private void showFailedLoadVouchersDialog() {
		// The failure result can arrive after the fragment is detached, and without an activity
		// the builder has no context.
		if (getActivity() == null) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string._alert_load_promotions_failed);
		builder.setCancelable(true);
		builder.setPositiveButton(R.string.OK, null);
		builder.show();
	}

	private void loadVouchersFromServer() {
		// Each load builds a fresh adapter, which replaces any list already shown.
		mVoucherListRecyclerAdapter = new VoucherRecyclerAdapter(getActivity());
		mVoucherListRecyclerAdapter.setMultiSelect(false);
		mVoucherListRecyclerAdapter.setShowCompany(false);
		mVouchersRecyclerView.setAdapter(mVoucherListRecyclerAdapter);

		showLoadVouchersDialog();

		VoucherService.VoucherGetCallback voucherLoadCallback = new VoucherService.VoucherGetCallback() {
			@Override
			public void onSuccess() {
				// Both callbacks hop onto mHandler, so the progress dialog and the adapter are
				// touched only on the UI thread, whatever thread the service calls back on.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						hideLoadVouchersDialog();
						displayVouchers();
					}
				});
			}

			@Override
			public void onFailure(int errCode) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						hideLoadVouchersDialog();
						showFailedLoadVouchersDialog();
					}
				});
			}
		};
		mApp.getClientSessionManager().getVoucherManager().loadVouchersFromServer(voucherLoadCallback);
	}

	private void displayVouchers() {
		// Reads the manager's state after the load has finished and filters it to the company and
		// provider this dialog was opened for.
		List<Voucher> vouchers = mVoucherManager.getVouchersForCompany(mCompanyId, mProviderIdx);
		mVoucherListRecyclerAdapter.setSelectableVouchers(vouchers);

		Voucher selected = mApp.getBookingManager().getSelectedVoucher();
		// Pre-selects the voucher the booking already holds, so reopening the dialog shows the
		// current choice.
		mVoucherListRecyclerAdapter.setSelected(selected, true);

		mVoucherListRecyclerAdapter.notifyDataSetChanged();
	}
}
