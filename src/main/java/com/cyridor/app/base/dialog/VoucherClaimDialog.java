/*
 * Shows the user's vouchers in a list and lets them redeem a promo code inside a custom alert
 * dialog. init relies on the views that fetchViews stores in fields, so fetchViews must run before
 * it. init wires the buttons and then starts a server load of vouchers, blocked by a progress
 * dialog, which fills the adapter with the vouchers for the branded company and provider.
 * Redeeming trims the code, sends a claim for the branded company and shows a loading overlay
 * until the result arrives. Every service callback is posted through mHandler before any view is
 * touched.
 */
package com.cyridor.app.base.dialog;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.cyridor.app.R;
import com.cyridor.app.adapter.VoucherRecyclerAdapter;
import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.base.CyriDorAppSettings;
import com.cyridor.app.managers.VoucherManager;
import com.cyridor.common.data.payment.voucher.Voucher;
import com.cyridor.devicetracker.datatypes.Result;
import com.cyridor.services.VoucherService;

import java.util.ArrayList;

import jp.wasabeef.recyclerview.animators.FlipInTopXAnimator;

/**
 * Fills its layout in fetchViews, sets listeners and starts loading in init, and leaves the
 * dismiss and cancel hooks empty.
 */
public class VoucherClaimDialog extends CustomAlertDialog {

    private FrameLayout mLoadingLayout;
    private EditText mPromoCodeEditText;
    private Button mBackButton;
    private Button mRedeemButton;

    private RecyclerView mVoucherRecyclerView;
    private VoucherRecyclerAdapter mVoucherAdapter;
    private LinearLayoutManager mLinearLayoutManager;

    /**
     * Kept in a field so a later claim result can remove a scroll that is still pending before it
     * posts another one.
     */
    private Runnable mSmoothScrollRunnable = new Runnable() {
        @Override
        public void run() {
            mVoucherRecyclerView.smoothScrollToPosition(0);
        }
    };

    /**
     * Created in a field initializer, so it is bound to the Looper of the thread that builds the
     * dialog; results from VoucherService are posted through it so that views are updated on that
     * thread.
     */
    private Handler mHandler = new Handler();

    public VoucherClaimDialog(CyriDorAppBase pApp, FragmentActivity pActivity) {
        super(pApp, pActivity, R.layout.alert_dialog_promo_code_redeem);
    }

    /**
     * Non-null only while the load progress dialog is on screen, so showing or hiding it twice has
     * no extra effect.
     */
    ProgressDialog progressDialog;

    /**
     * Both callbacks hide the progress dialog and refill the adapter from the VoucherManager; the
     * failure path also shows an alert.
     */
    private void loadVouchers() {
        showLoadVouchersDialog();
        final VoucherManager voucherManager = mApp.getClientSessionManager().getVoucherManager();
        voucherManager.loadVouchersFromServer(new VoucherService.VoucherGetCallback() {
            @Override
            public void onSuccess() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideLoadVouchersDialog();
                        mVoucherAdapter.setVouchers(voucherManager.getVouchersForCompany(CyriDorAppSettings.brandedCompanyId, CyriDorAppSettings.brandedProviderIdx));
                    }
                });
            }

            @Override
            public void onFailure(int pError) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideLoadVouchersDialog();
                        // The list is refilled from the manager even on failure, so it shows
                        // whatever vouchers the manager already holds for the branded company and
                        // provider.
                        mVoucherAdapter.setVouchers(voucherManager.getVouchersForCompany(CyriDorAppSettings.brandedCompanyId, CyriDorAppSettings.brandedProviderIdx));
                        showFailedLoadVouchersDialog();
                    }
                });
            }
        });
    }

    @Override
    protected void fetchViews(View pView) {
        mLoadingLayout = (FrameLayout) pView.findViewById(R.id.alert_dialog_promo_code_redeem_linear_layout_loading);

        mPromoCodeEditText = (EditText) pView.findViewById(R.id.alert_dialog_promo_code_redeem_edit_text_promo_code);
        mBackButton = (Button) pView.findViewById(R.id.alert_dialog_promo_code_redeem_button_back);
        mRedeemButton = (Button) pView.findViewById(R.id.alert_dialog_promo_code_redeem_button_redeem);

        mVoucherRecyclerView = (RecyclerView) pView.findViewById(R.id.alert_dialog_promo_code_redeem_recycler_view_vouchers);
        mVoucherAdapter = new VoucherRecyclerAdapter(getActivity());

        // Animation durations are in milliseconds: 300 for adding and removing items, 200 for
        // moving and changing them.
        mVoucherRecyclerView.setItemAnimator(new FlipInTopXAnimator(new AccelerateDecelerateInterpolator()));
        mVoucherRecyclerView.getItemAnimator().setAddDuration(300);
        mVoucherRecyclerView.getItemAnimator().setRemoveDuration(300);
        mVoucherRecyclerView.getItemAnimator().setMoveDuration(200);
        mVoucherRecyclerView.getItemAnimator().setChangeDuration(200);

        // Starts with an empty list so the RecyclerView has valid data before the server load
        // finishes.
        mVoucherAdapter.setVouchers(new ArrayList<Voucher>());
        mVoucherAdapter.setShowCompany(false);
        mVoucherRecyclerView.setAdapter(mVoucherAdapter);

        mLinearLayoutManager = new LinearLayoutManager(getContext());
        mVoucherRecyclerView.setLayoutManager(mLinearLayoutManager);
    }

    @Override
    protected void init() {
        // Typed letters are turned to upper case as they are entered, so the claim always sends an
        // upper-case code.
        mPromoCodeEditText.setFilters(new InputFilter[] {new InputFilter.AllCaps()});

        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancel();
            }
        });

        mRedeemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String promoCode = mPromoCodeEditText.getText().toString().trim();

                // A code that is empty or only whitespace sends no request and shows no message.
                if (!promoCode.isEmpty()) {
                    //Let's Send Request
                    showLoading();
                    int companyID = CyriDorAppSettings.brandedCompanyId;

                    mApp.getClientSessionManager().getVoucherManager().claimVoucher(companyID, promoCode, new VoucherService.VoucherClaimCallback() {
                        @Override
                        public void onSuccess(final Voucher pVoucher) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Cancels any smooth scroll still queued from an earlier
                                    // successful claim.
                                    mHandler.removeCallbacks(mSmoothScrollRunnable);

                                    hideLoading();
                                    mPromoCodeEditText.setText("");

                                    // Measured before the insert, because adding the new item
                                    // shifts which position is first completely visible.
                                    boolean isFirstItemShown = mLinearLayoutManager.findFirstCompletelyVisibleItemPosition() == 0;
                                    mVoucherAdapter.addListItem(new VoucherRecyclerAdapter.RegularVoucherListItem(pVoucher));
                                    // When the top item was fully visible the list jumps straight
                                    // to position 0. Otherwise it smooth-scrolls there 50 ms
                                    // later, once the insert has reached the RecyclerView.
                                    if (isFirstItemShown) {
                                        mVoucherRecyclerView.scrollToPosition(0);
                                    } else {
                                        mHandler.postDelayed(mSmoothScrollRunnable, 50);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onFailure(final int pError) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    hideLoading();
                                    showErrorMessage(pError);
                                }
                            });
                        }
                    });
                }
            }
        });

        // Runs after both listeners are set, so the dialog can take input while the vouchers load.
        loadVouchers();
    }

    @Override
    protected void onDismiss() {

    }

    /**
     * Shows an indeterminate progress dialog that the user cannot cancel. It stays up until a load
     * callback calls hideLoadVouchersDialog.
     */
    private void showLoadVouchersDialog() {
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(getContext(), null, mApp.getString(R.string._alert_progress_load_promotions), true, false);
        }
    }

    private void hideLoadVouchersDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * The user dismisses this alert; it does not close the voucher dialog.
     */
    private void showFailedLoadVouchersDialog() {
        AlertDialog.Builder d = new AlertDialog.Builder(getContext());
        d.setMessage(R.string._alert_load_promotions_failed);
        d.setCancelable(true);
        d.setPositiveButton(R.string.OK, null);
        d.show();
    }

    @Override
    protected void onCancel() {

    }

    /**
     * Shows an overlay inside the dialog layout, unlike the separate ProgressDialog used while
     * loading.
     */
    private void showLoading() {
        mLoadingLayout.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        mLoadingLayout.setVisibility(View.GONE);
    }

    private void showErrorMessage(int pError) {
        String errorMsg;

        // The error category is held in bits 16-27 of the error code
        int errorType = (pError & 0xfff0000);

        // Only the invalid-code category has its own message; every other category, and any error
        // whose masked bits are zero, gets the generic no-matching-promotions text.
        switch (errorType) {
            case Result._VOUCHER_INVALID_CODE:
                errorMsg = getContext().getString(R.string.invalid_promo_code);
                break;
            default:
                errorMsg = getActivity().getString(R.string.Found_no_matching_promotions);
                break;
        }

        // The title shows the masked category in decimal rather than the full error code, so two
        // errors that differ only in the other bits get the same title.
        new AlertDialog.Builder(getContext())
                .setMessage(errorMsg)
                .setTitle(mApp.getString(R.string.promo_code_error) + " (" + errorType + ")")
                .setPositiveButton(R.string.OK, null)
                .show();
    }
}
