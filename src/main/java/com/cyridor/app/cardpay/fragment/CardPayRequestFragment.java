/*
 * Shows one card payment request for a job, lets the user pick a tip of 0 to 20 percent, and sends
 * the user's accept or deny choice to the shared PaymentManager. The job id comes from the hosting
 * activity's intent. The request is read from the manager's cache, or loaded and then picked up
 * through a payment manager event. Each tip change or loaded request goes through setFields, which
 * redraws every amount. Accept and deny both ask for confirmation in one shared dialog before
 * calling the manager. Accept may first send the user to a security code screen.
 */
package com.cyridor.app.cardpay.fragment;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.base.activity.PaymentSecurityCodeActivity;
import com.cyridor.app.managers.PaymentManager;
import com.cyridor.common.cardpay.CardPayRequest;
import com.cyridor.util.PriceFormatter;
import com.cyridor.util.TimeFormatter;

/**
 * Listens to PaymentManager events between onStart and onStop so that a request loaded in the
 * background can fill the screen.
 */
public class CardPayRequestFragment extends Fragment implements PaymentManager.PaymentManagerListener {

    private PaymentManager mPaymentManager;
    private CyriDorAppBase mApp;
    /**
     * Read from the "job_id" intent extra. It stays 0 when the intent has no extras, and it is the
     * key for every PaymentManager lookup and call here.
     */
    private long jobId;
    private CardPayRequest request = null;
    /**
     * Fetched with the request for the same job. On accept it decides whether a security code
     * screen is shown before the transaction is sent.
     */
    private int processor;

    /**
     * Holds the one confirmation dialog that accept and deny share, so a second dialog cannot open
     * while either is showing.
     */
    private AlertDialog mOpenDialog = null;

    // UI
    private TextView mCompany, mSource,mSourceTime, mDestination, mReference, mAmount, mTotal, mBottomApproval;
    private Button mAccept, mDeny, mTip0, mTip5, mTip10, mTip15, mTip20;

    /**
     * Set only by changeTip, to 0, 5, 10, 15 or 20. Both the displayed total and the surplus sent
     * on accept are computed from it.
     */
    private int tipPercentage;

    private void denyTransaction() {
        mPaymentManager.denyTransaction(this.jobId);
    }

    /**
     * Called by acceptTransaction after its null check on request, because calculateExtra reads
     * request without checking it.
     */
    private long getExtraAmount(){
        return calculateExtra();
    }

    /**
     * Called on every tip change and whenever a request arrives. It returns early until a request
     * exists, so the first changeTip call in onActivityCreated only updates the buttons.
     */
    private void setFields() {
        if (request == null) {
            return;
        }
        try {
            mCompany.setText(request.company_details.name);
            mSource.setText(request.trip_details.pick_up);
            mSourceTime.setText(TimeFormatter.jobWhenStringDate(request.trip_details.pick_up_time)+" "+TimeFormatter.jobWhenStringTime(request.trip_details.pick_up_time));
            mDestination.setText(request.trip_details.drop_off);
            mReference.setText(Long.toString(request.job_id));
            mAmount.setText(request.charge_details.currency + " " + PriceFormatter.formatAmount(request.charge_details.base_amount));
            mTotal.setText(request.charge_details.currency + " " + PriceFormatter.formatAmount(request.charge_details.total_amount));
        // With no tip, the total shows the same text as the base amount, not total_amount, so the
        // two totals differ only by the tip.
        if(tipPercentage!=0){
            // With a tip, the total is the base amount plus the tip
            long nupAmount = request.charge_details.base_amount + calculateExtra();
            mTotal.setText(request.charge_details.currency + " " + PriceFormatter.formatAmount(nupAmount));
        }
        else{
            mTotal.setText(mAmount.getText().toString());
        }
        // Built from the total text just set, so the approval sentence always quotes the same
        // figure the user sees.
        mBottomApproval.setText(getString(R.string.I_approve_that) + " " + mTotal.getText().toString() + " " + getString(R.string.will_be_charged_from) + " " + request.charge_details.brand_card.toUpperCase() + " " + getString(R.string.card) + " (" + request.charge_details.masked_card + ")");
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Passes null for both extra values. This is the path used when the processor needs no
     * security code.
     */
    public void acceptTransaction() {
        acceptTransaction(null, null);
    }

    /**
     * returns amount to add to payment amount in cents
     */
    public long calculateExtra(){
        // The cast truncates toward zero. For example, base_amount 2350 with a 15% tip gives 2350
        // × 0.15 = 352.5, which becomes 352.
        return (long) (request.charge_details.base_amount * ((double)tipPercentage/100));
    }

    /**
     * changes what percentage will be used for tip amounts.
     * @param btn the selected tip button
     * @param percentage the tip percentage
     */
    public void changeTip(Button btn, int percentage){
        // Stored before setFields runs below, so the redraw uses the new percentage.
        tipPercentage = percentage;
        mTip0.setSelected(mTip0 == btn);
        // The chosen button gets opaque black text and the others get translucent black text, so
        // exactly one tip looks active.
        mTip0.setTextColor(mTip0 == btn ? Color.parseColor("#ff000000") : Color.parseColor("#55000000"));
        mTip5.setSelected(mTip5 == btn);
        mTip5.setTextColor(mTip5 == btn ? Color.parseColor("#ff000000") : Color.parseColor("#55000000"));
        mTip10.setSelected(mTip10 == btn);
        mTip10.setTextColor(mTip10 == btn ? Color.parseColor("#ff000000") : Color.parseColor("#55000000"));
        mTip15.setSelected(mTip15 == btn);
        mTip15.setTextColor(mTip15 == btn ? Color.parseColor("#ff000000") : Color.parseColor("#55000000"));
        mTip20.setSelected(mTip20 == btn);
        mTip20.setTextColor(mTip20 == btn ? Color.parseColor("#ff000000") : Color.parseColor("#55000000"));
        setFields();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() == null) {
            return;
        }

        // The job id is read before the request lookups below, which all depend on it.
        Bundle extras = getActivity().getIntent().getExtras();
        if (extras != null) {
            this.jobId = extras.getLong("job_id");
        }

        // UI
        mCompany = (TextView) getActivity().findViewById(R.id.companyTextView);
        mSource = (TextView) getActivity().findViewById(R.id.sourceTextView);
        mSourceTime =  (TextView) getActivity().findViewById(R.id.sourceTimeTextView);
        mDestination = (TextView) getActivity().findViewById(R.id.destinationTextView);
        mReference = (TextView) getActivity().findViewById(R.id.referenceTextView);
        mAmount = (TextView) getActivity().findViewById(R.id.amountTextView);
        mTotal = (TextView) getActivity().findViewById(R.id.totalAmountTextView);
        mBottomApproval = (TextView) getActivity().findViewById(R.id.approveCargedCardTextView);
        mAccept = (Button)getActivity().findViewById(R.id.acceptButton);
        mDeny = (Button)getActivity().findViewById(R.id.denyButton);
        mTip0 = (Button)getActivity().findViewById(R.id.tip0Button);
        mTip5 = (Button)getActivity().findViewById(R.id.tip5Button);
        mTip10 = (Button)getActivity().findViewById(R.id.tip10Button);
        mTip15 = (Button)getActivity().findViewById(R.id.tip15Button);
        mTip20 = (Button)getActivity().findViewById(R.id.tip20Button);
        // Resets the tip to 0 each time the activity is created, so any earlier selection is not
        // kept.
        changeTip(mTip0,0);

        // mPaymentManager was set in onCreateView, which runs before this callback.
        this.request = mPaymentManager.getRequest(this.jobId);
        this.processor = mPaymentManager.getProcessor(this.jobId);

        if (this.request != null) {
            setFields();
        }
        else {
            // Only starts the load. The screen fills when onPaymentManagerEvent later reports
            // success for this job.
            mPaymentManager.loadRequest(this.jobId);
        }

        mTip0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeTip(mTip0,0);
            }
        });
        mTip5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeTip(mTip5,5);
            }
        });
        mTip10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeTip(mTip10,10);
            }
        });
        mTip15.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeTip(mTip15,15);
            }
        });
        mTip20.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeTip(mTip20,20);
            }
        });

        mAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The confirmation opens only if no shared dialog is showing, which stops repeated
                // taps from stacking dialogs.
                if (mOpenDialog == null || !mOpenDialog.isShowing()) {
                    mOpenDialog = new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.payment_request_accept)
                            .setMessage(R.string.payment_request_accept_confirmation)
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // If a security code is needed, PaymentSecurityCodeActivity is
                                    // started with the job id and request code 1. Otherwise the
                                    // payment is sent at once with no extra values.
                                    if (mPaymentManager.requiresCSC(processor)) {
                                        Intent paymentCSCIntent = new Intent(getActivity(), PaymentSecurityCodeActivity.class);
                                        paymentCSCIntent.putExtra("job_id", jobId);
                                        getActivity().startActivityForResult(paymentCSCIntent, 1);
                                    }
                                    else {
                                        acceptTransaction();
                                    }
                                }
                            })
                            .setNegativeButton(android.R.string.no, null)
                            .show();
                    mOpenDialog.show();
                }
            }
        });

        mDeny.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same guard as accept. Because the dialog field is shared, deny cannot open while
                // an accept confirmation is showing.
                if (mOpenDialog == null || !mOpenDialog.isShowing()) {
                    mOpenDialog = new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.payment_request_deny)
                            .setMessage(R.string.payment_request_deny_confirmation)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    denyTransaction();
                                }
                            })
                            .setNegativeButton(android.R.string.no, null)
                            .show();
                    mOpenDialog.show();
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mApp and mPaymentManager are set here, and onActivityCreated and onStart rely on them.
        mApp = (CyriDorAppBase) getActivity().getApplication();
        mPaymentManager = mApp.getPaymentManager();
        return inflater.inflate(R.layout.fragment_payment_request, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPaymentManagerEvent(int aEvent, Object aData) {
        // Gets the notification manager
        NotificationManager notificationManager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);

        // Event 5: the payment requests changed
        if (aEvent == PaymentManager.EVENT_PAYMENT_REQUEST_SUCCESS) {
            // Any success event reloads this job's request and processor. The fields are redrawn
            // only once the request exists.
            this.request = mApp.getPaymentManager().getRequest(this.jobId);
            this.processor = mApp.getPaymentManager().getProcessor(this.jobId);
            if (this.request != null) {
                setFields();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with unsubscribe in onStop, so events arrive only while the fragment is started.
        mApp.getPaymentManager().subscribe(this);
    }

    @Override
    public void onStop() {
        // Closes any confirmation left open so that it does not outlive the stopped fragment.
        if (mOpenDialog != null) {
            mOpenDialog.cancel();
            mOpenDialog.dismiss();
        }
        mApp.getPaymentManager().unsubscribe(this);
        super.onStop();
    }

    public void acceptTransaction(String c, String m) {
        // Without a request there is no base amount to compute a tip from, so nothing is sent and
        // no progress dialog is shown.
        if (request == null) {
            return;
        }
        final ProgressDialog dialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.Submitting_ppp), true);
        // The tip in cents, computed from the tip percentage at the moment of accepting, is sent
        // as the surplus on top of the base charge.
        long surplus = getExtraAmount();
        mPaymentManager.acceptTransaction(this.jobId, surplus, c, m, new PaymentManager.PaymentCallback() {
            @Override
            public void onSuccess() {
                // Success and failure both only close the progress dialog. This fragment shows no
                // further result.
                if (dialog.isShowing()) {
                    dialog.hide();
                    dialog.cancel();
                }
            }

            @Override
            public void onFailure() {
                if (dialog.isShowing()) {
                    dialog.hide();
                    dialog.cancel();
                }
            }
        });
    }
}
