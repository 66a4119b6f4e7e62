/*
 * Polls the state of one job's card payment while the screen is in the foreground, and shows a
 * spinning icon with a processing message while the status stays in progress. onResume subscribes
 * to the payment manager and starts a runnable that asks the manager to load the state, then
 * re-posts itself about once a second. State changes arrive through onPaymentManagerEvent, which
 * reads the cached state for this job and passes it to setState. setState either spins the icon
 * again or cancels the polling. onPause unsubscribes and cancels the polling, so polling runs only
 * between resume and pause.
 */
package com.cyridor.app.cardpay.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.components.fontawesome.TextAwesome;
import com.cyridor.app.managers.PaymentManager;
import com.cyridor.common.cardpay.CardPayState;

public class CardPayProcessingFragment extends Fragment implements PaymentManager.PaymentManagerListener{
    public static final String EXTRA_JOB_ID = "job_id";
    
	private CyriDorAppBase mApp;

    private long mJobId = 0L;
    private TextView mStatus;
    private TextAwesome mIcon;
    
    /**
     * Puts the job id under EXTRA_JOB_ID, the same key that onActivityCreated reads back.
     */
    public static Intent newIntent(Context packageContext, long jobId) {
        Intent i = new Intent(packageContext, CardPayProcessingFragment.class);
        i.putExtra(EXTRA_JOB_ID, jobId);
        return i;
    }
    
    private Handler mHandler = new Handler();
    /**
     * Each run requests a fresh state, then posts itself again 999 ms later on the same handler.
     * The chain ends only when removeCallbacks cancels the pending post.
     */
    private Runnable mCardStateUpdater = new Runnable() {
            public void run() {
        		updateStatus();
        		mHandler.postDelayed(this, 999);
            }
        };    
    
    private void setState(CardPayState paymentState) {
    	// statuses below 8 are still in progress; anything else stops polling
    	if (paymentState.status < 8) {
    		// Each in-progress update plays one 500 ms full turn about the icon's centre. With
    		// updates roughly a second apart, the icon turns, rests, then turns again for as long
    		// as such updates keep arriving.
    		RotateAnimation anim = new RotateAnimation(0.0f, 360.0f , Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    		anim.setDuration(500);
    		mIcon.startAnimation(anim);
    		mStatus.setText(getResources().getString(R.string.payment_previous_payments_processing));
    	} else {
    		// Cancelling the pending post breaks the self-rescheduling chain; polling starts again
    		// only at the next onResume.
    		mHandler.removeCallbacks(mCardStateUpdater);
    	}
    }
    
    private void updateStatus() {
		mApp.getPaymentManager().loadState(mJobId);
	}
    
    public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		mApp = (CyriDorAppBase)getActivity().getApplicationContext();
		Bundle extras = getActivity().getIntent().getExtras();
		if (extras != null){
			mJobId = extras.getLong("job_id");
		}
		mStatus = (TextView)getView().findViewById(R.id.card_payment_status);
		mIcon = (TextAwesome)getView().findViewById(R.id.card_payment_icon);
		
	}		

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
 
    	return inflater.inflate(R.layout.activity_track_card_payment, null);
    }
    
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }
    
    public void onStart(){
        super.onStart();
    }
    
    @Override
	public void onResume(){
		super.onResume();
		mApp.getPaymentManager().subscribe(this);
		
		// Removing any pending post first keeps two chains from running at once. Calling run()
		// directly makes the first load happen now instead of a second later.
		mHandler.removeCallbacks(mCardStateUpdater);
    	mCardStateUpdater.run();
	}
    
    @Override
    public void onPause(){
    	mApp.getPaymentManager().unsubscribe(this);
    	mHandler.removeCallbacks(mCardStateUpdater);
        super.onPause();
    }  
    
    public void onStop(){
        super.onStop();
    }
    
    @Override
	public void onDestroy(){      
		mHandler.removeCallbacks(mCardStateUpdater);
    	super.onDestroy();
	}
    
    @Override
    public void onPaymentManagerEvent(int event, Object data){
    	switch(event){
    	case PaymentManager.EVENT_CARDPAY_STATE_UPDATE:
    		// Only events whose data is a boxed Long equal to this job's id are handled; events
    		// for other jobs are ignored.
    		if((data instanceof Long) && (long)((Long)data) == mJobId){
			    CardPayState paymentState = mApp.getPaymentManager().getState(mJobId);
			    if(paymentState != null) {
			    	setState(paymentState);
			    }
    		}
		    	
    		break;
    	}
    }  
}
