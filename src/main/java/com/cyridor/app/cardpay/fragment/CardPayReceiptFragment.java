/*
 * Displays the receipt of a card payment for one job: company, pickup time and places, reference,
 * base amount, tip, total, token and a summary sentence. onCreateView caches the application and
 * its payment manager. onActivityCreated then binds views from the activity, reads the job id and
 * the confirmation flag, asks the manager to load the receipt if none is cached, and renders what
 * is available. refresh reads only the manager's cached receipt and does nothing when it is null.
 * Because of this, the screen may stay unfilled until a receipt-update event arrives, and those
 * events are received only between onStart and onStop.
 */
package com.cyridor.app.cardpay.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.managers.PaymentManager;
import com.cyridor.common.cardpay.CardPayReceipt;
import com.cyridor.util.PriceFormatter;
import com.cyridor.util.TimeFormatter;

@SuppressLint("DefaultLocale") public class CardPayReceiptFragment extends Fragment implements PaymentManager.PaymentManagerListener{
	private CyriDorAppBase mApp;
	long jobId=0;
	
	private PaymentManager mPaymentManager;
	
	private View mReceiptConfirmationView;

	private TextView mTopInfo;
	
	private TextView mCompany;
	private View mTimeLayoutContainer;
	private TextView mSourceTime;
	private TextView mSource;
	private TextView mDestination;
	private TextView mReference;
	private TextView mAmount;
	private TextView mTip;
	private TextView mTotal;
	private TextView mToken;
	
			
	private Button mDismiss;
	
	/**
	 * A pick_up_time of zero or less counts as having no pickup time.
	 */
	private boolean hasPickupTime(CardPayReceipt receipt){
		if(receipt.trip_details.pick_up_time>0){
			return true;
		}
		return false;
	}
	
	/**
	 * Views change only when a cached receipt exists; when it is null they keep whatever they
	 * showed before.
	 */
	private void refresh(){
		CardPayReceipt receipt = mPaymentManager.getReceipt(jobId);
		if(receipt != null){
			mCompany.setText(receipt.company_details.name);
			if(hasPickupTime(receipt)){
				mTimeLayoutContainer.setVisibility(View.VISIBLE);
				// Date and time are both derived from the same pick_up_time value and joined by a
				// space.
				mSourceTime.setText(TimeFormatter.jobWhenStringDate(receipt.trip_details.pick_up_time)+" "+TimeFormatter.jobWhenStringTime(receipt.trip_details.pick_up_time));
			}
			else{
				mTimeLayoutContainer.setVisibility(View.GONE);
			}
			mSource.setText(receipt.trip_details.pick_up);
			mDestination.setText(receipt.trip_details.drop_off);
			mReference.setText(Long.toString(receipt.job_id));
			// Each money field is the currency, a space, then the formatted amount; the tip row
			// shows extra_amount.
			mAmount.setText(receipt.charge_details.currency + " "+PriceFormatter.formatAmount(receipt.charge_details.base_amount));
			mTip.setText(receipt.charge_details.currency + " "+PriceFormatter.formatAmount(receipt.charge_details.extra_amount));
			mTotal.setText(receipt.charge_details.currency + " "+PriceFormatter.formatAmount(receipt.charge_details.total_amount));
			mToken.setText(receipt.token);
			// The summary reuses the total view's text set just above, so this line must stay
			// after mTotal is filled. The card brand is upper-cased.
			mTopInfo.setText(getString(R.string.Your)+" "+receipt.charge_details.brand_card.toUpperCase()+" "+getString(R.string.card)+" ("+receipt.charge_details.masked_card+") "+getString(R.string.has_been_charged_the_total_amount_of)+" "+mTotal.getText().toString());
		}
	}
	
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		if(getActivity() == null) return;
		try{
			mReceiptConfirmationView = getActivity().findViewById(R.id.receiptConfirmationView);
			mTopInfo = (TextView)getActivity().findViewById(R.id.topInfoTextView);
			mCompany = (TextView)getActivity().findViewById(R.id.companyTextView);
			mSourceTime = (TextView)getActivity().findViewById(R.id.sourceTimeTextView);
			mTimeLayoutContainer = getActivity().findViewById(R.id.sourceTimeLayoutContainer);
			mSource = (TextView)getActivity().findViewById(R.id.sourceTextView);
			mDestination = (TextView)getActivity().findViewById(R.id.destinationTextView);
			mReference = (TextView)getActivity().findViewById(R.id.referenceTextView);
			mAmount = (TextView)getActivity().findViewById(R.id.amountTextView);
			mTip = (TextView)getActivity().findViewById(R.id.tipTextView);
			mTotal = (TextView)getActivity().findViewById(R.id.totalAmountTextView);
			mToken = (TextView)getActivity().findViewById(R.id.paymentTokenTextView);
			mDismiss = (Button)getActivity().findViewById(R.id.dismissButton);
			mDismiss.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					getActivity().finish();
				}
			});
			Bundle extras = getActivity().getIntent().getExtras();
			if (extras != null){
				jobId = extras.getLong("job_id");
				// The confirmation panel is only ever made visible here, never hidden, so when the
				// flag is false or absent its visibility comes from the layout.
				if(extras.getBoolean("receipt_confirmation",false)){
					mReceiptConfirmationView.setVisibility(View.VISIBLE);
				}
			}
			// A load is requested only when no receipt is cached. The refresh that follows shows a
			// cached receipt at once; otherwise the update event re-renders later.
			if(mPaymentManager.getReceipt(jobId) == null) {
				mPaymentManager.loadReceipt(jobId);
			}
			refresh();
		}
		catch(Exception e){
		}
	}	
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	mApp = (CyriDorAppBase)getActivity().getApplication();
    	mPaymentManager = mApp.getPaymentManager();
    	return inflater.inflate(R.layout.fragment_payment_receipt, null);
	}	
	
	public void onDestroy(){
		super.onDestroy();
	}
	
	@Override
	public void onPaymentManagerEvent(int event, Object data){
		switch(event){
		// Any receipt update triggers a refresh, whichever job it concerns; refresh still shows
		// only this fragment's job.
		case PaymentManager.EVENT_CARDPAY_RECEIPT_UPDATE:
			refresh();
			break;
		}
	}
	
	
    public void onResume(){
    	super.onResume();
    	refresh();
    }
    
    
    public void onStart(){
        super.onStart();
        // Subscribing here and unsubscribing in onStop keeps receipt events arriving while the
        // fragment is started, including while it is paused.
        mApp.getPaymentManager().subscribe(this);
    }
    
    public void onStop(){
    	mApp.getPaymentManager().unsubscribe(this);
        super.onStop();
    }	
}
