/*
 * Shows a waiting screen while a hail offer to one vehicle is pending, then switches to a success
 * or failure result once that vehicle's reply appears. The offer, company and vehicle ids come in
 * through the arguments. onCreateView reads them and subscribes to the booker manager's pending
 * offer tracker, and onDestroyView unsubscribes. Each OFFER_EVENT_UPDATED makes refreshPending
 * read the tracker's JobOfferState. The first reply other than REPLY_NONE is stored and shown by
 * showResult, and an accepted reply is also forwarded to the DialogListener with its job id.
 */
package com.cyridor.app.base.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.activity.util.TextResUtils;
import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.managers.BookerManager;
import com.cyridor.app.managers.OfferTracker;
import com.cyridor.devicetracker.datatypes.JobOfferDefs;
import com.cyridor.devicetracker.datatypes.JobOfferState;

public class HailWaitForDriverResponseDialog extends DialogFragment implements OfferTracker.OfferListener, BookerManager.OfferResponseHandler {

    public static final String KEY_OFFER_ID = "offerId";
    private static final String KEY_COMPANY_ID = "companyId";
    private static final String KEY_VEHICLE_ID = "vehicleId";
    private static final String KEY_DISMISS_ON_SUCCESS = "dissmissOnSuccess";

    private CyriDorAppBase mApp;

    private View mRootView;

    private int mOfferId;
    private int mCompanyId;
    private int mVehicleId;
    private Button mOkButton;
    private DialogListener dialogListener;
    /**
     * Set when dismissing on success throws; onResume then finishes the dismissal and clears the
     * flag.
     */
    private boolean mShouldDismissDialogOnResume = false;
    private boolean mDissmissOnSuccess = false;


    public interface DialogListener {
        void onRideAccepted(long jobId);
    }

    public static HailWaitForDriverResponseDialog newInstance(int pOfferId, int pCompanyId, int pVehicleId) {
        return newInstance(pOfferId, pCompanyId, pVehicleId, false);
    }

    public static HailWaitForDriverResponseDialog newInstance(int pOfferId, int pCompanyId, int pVehicleId, boolean pDismissOnSuccess) {
        HailWaitForDriverResponseDialog mDialog = new HailWaitForDriverResponseDialog();
        Bundle mBundle = new Bundle();
        mBundle.putInt(KEY_OFFER_ID, pOfferId);
        mBundle.putInt(KEY_COMPANY_ID, pCompanyId);
        mBundle.putInt(KEY_VEHICLE_ID, pVehicleId);
        mBundle.putBoolean(KEY_DISMISS_ON_SUCCESS, pDismissOnSuccess);
        mDialog.setArguments(mBundle);
        return mDialog;
    }

    // 0 while the driver has not replied yet
    private int mReply = JobOfferDefs.REPLY_NONE;
    /**
     * Job id read from the offer state along with the reply, and passed on to onRideAccepted.
     */
    private long mJobId = 0;
    private void refreshPending() {
        // Once a reply is stored this method does nothing, so later tracker updates cannot replace
        // or reshow the result.
        if (mReply == JobOfferDefs.REPLY_NONE) {
            OfferTracker pTracker = mApp.getBookerManager().getPendingTracker().getOfferTracker();
            JobOfferState mSt = pTracker.getJobOfferState();
            // The tracker holds one current offer, and if its id no longer matches the one this
            // dialog waits for, the offer is treated as cancelled by the client. For example,
            // waiting on offer 12 while the tracker now holds 13 sets REPLY_CLIENTCANCEL and shows
            // the failure result.
            if (mOfferId == mSt.mOfferId) {
                JobOfferState.VehicleReply mVReply = mSt.getVehicleReply(mCompanyId, mVehicleId);
                // A null reply means this vehicle has not answered yet, so the dialog stays in its
                // pending state.
                if (mVReply != null) {
                    mReply = mVReply.mReply;
                    mJobId = mSt.mJobId;
                }
            } else {
                mReply = JobOfferDefs.REPLY_CLIENTCANCEL;
            }
            if (mReply != JobOfferDefs.REPLY_NONE) {
                showResult();
            }
        }
    }

    private void showResult() {
        mRootView.findViewById(R.id.hail_wait_pending_layout).setVisibility(View.GONE);
        mRootView.findViewById(R.id.hail_wait_result_layout).setVisibility(View.VISIBLE);

        TextView mResultText = (TextView) mRootView.findViewById(R.id.hail_wait_result_text);

        // The listener is told before any dismissal, so it hears about the accepted ride whether
        // or not the dialog then closes itself.
        if (mReply == JobOfferDefs.REPLY_ACCEPTED) {
            triggerRideAccepted(mJobId);
            if (mDissmissOnSuccess) {
                try {
                    // dismiss() could throw here; it is then deferred to onResume
                    dismiss();
                } catch (IllegalStateException exception) {
                    mShouldDismissDialogOnResume = true;
                }
            } else {
                mResultText.setText(R.string.Success_x_);
                mOkButton.setBackgroundResource(R.drawable.button_square_green);
            }
        } else {
            mResultText.setText(R.string.Failed);
            // A zero id means there is no extra explanation for this reply code, so only the
            // failure text is shown. Otherwise the explanation goes on a second line.
            int mResultExtraTxtId = TextResUtils.getOfferReplyResId(mReply);
            if (mResultExtraTxtId != 0) {
                mResultText.setText(mResultText.getText() + "\n" + getResources().getString(mResultExtraTxtId));
            }
            mOkButton.setBackgroundResource(R.drawable.button_square_red);
        }
    }

    @Override
    public
    @NonNull
    Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog mDialog = super.onCreateDialog(savedInstanceState);
        mDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Together with setCancelable(false) in onCreateView, this leaves the OK button and the
        // dismiss-on-success path as the only ways to close the dialog.
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.getWindow().getAttributes().windowAnimations = R.style.BookingFlowDialogAnimation;
        return mDialog;
    }

    @Override
    public @Nullable View onCreateView(LayoutInflater mInflater, ViewGroup parent, Bundle mBundle) {
        mRootView = mInflater.inflate(R.layout.dialog_hail_wait_for_driver_response, null);

        mOfferId = getArguments().getInt(KEY_OFFER_ID);
        mCompanyId = getArguments().getInt(KEY_COMPANY_ID);
        mVehicleId = getArguments().getInt(KEY_VEHICLE_ID);
        mDissmissOnSuccess = getArguments().getBoolean(KEY_DISMISS_ON_SUCCESS, false);

        Button mCancelButton = (Button) mRootView.findViewById(R.id.hail_wait_pending_cancel_button);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An offer id of 0 is taken to mean there is nothing to cancel. This dialog's
                // onOfferFailed and onOfferSuccess only log the answer; the screen itself changes
                // only through tracker updates.
                if (mOfferId != 0) {
                    mApp.getBookerManager().cancelOffer(mOfferId, HailWaitForDriverResponseDialog.this);
                }
            }
        });

        mOkButton = (Button) mRootView.findViewById(R.id.hail_wait_ok_button);
        mOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The click handlers above use mApp only when clicked, which is after this assignment.
        // refreshPending and onDestroyView also depend on it being set.
        mApp = (CyriDorAppBase) getActivity().getApplication();
        mApp.getBookerManager().getPendingTracker().getOfferTracker().subscribe(this);
        setCancelable(false);
        return mRootView;
    }

    @Override
    public void onDestroyView() {
        mApp.getBookerManager().getPendingTracker().getOfferTracker().unsubscribe(this);
        super.onDestroyView();
    }


    @Override
    public void onOfferEvent(int pEvent) {
        if (pEvent == OfferTracker.OFFER_EVENT_UPDATED) {
            refreshPending();
        }
    }

    @Override
    public int onOfferFailed(int err) {
        String tag = "HailWaitForDriverResp";
        Log.d(tag, "cancel clicked: onOfferFailed response: error: " + err);
        // Returns the error code unchanged after logging it.
        return err;
    }

    @Override
    public void onOfferSuccess(int offerId) {
        String tag = "HailWaitForDriverResp";
        Log.d(tag, "cancel clicked: onOfferSuccess response: offerId: " + offerId);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Performs the dismissal deferred from showResult once the fragment is resumed again.
        if (mShouldDismissDialogOnResume) {
            dismiss();
            mShouldDismissDialogOnResume = false;
        }
    }

    public void setDialogListener(DialogListener listener) {
        this.dialogListener = listener;
    }

    protected void triggerRideAccepted(long jobId) {
        if (dialogListener != null) {
            dialogListener.onRideAccepted(jobId);
        }
    }
}
