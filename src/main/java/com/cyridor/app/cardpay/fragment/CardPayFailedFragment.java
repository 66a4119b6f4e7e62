/*
 * Shows why a card payment for one job failed, with a dismiss button that closes the host
 * activity. onCreateView stores the application object that refresh later uses to reach the
 * payment manager, so it must run before onActivityCreated. onActivityCreated reads the job id
 * from the activity's intent extras, binds the views, wires the button and calls refresh. refresh
 * picks a message from the manager's cached state for that job. onResume calls refresh again so
 * the text follows the latest cached state.
 */
package com.cyridor.app.cardpay.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.common.cardpay.CardPayState;

public class CardPayFailedFragment extends Fragment {
	private CyriDorAppBase mApp;
	/**
	 * Stays 0 when the intent has no extras; Bundle.getLong also returns 0 when the key is absent.
	 */
	long jobId=0;
	
	private TextView mFailedInfo;
	
			
	private Button mDismiss;
	
	/**
	 * Each listed status builds three parts: the generic failure line, a newline, then the reason
	 * label and that status's own reason text. For example, status 22 gives the failure text, a
	 * line break, then the reason label followed by the driver-cancel text.
	 */
	private void refresh(){
		CardPayState paymentState = mApp.getPaymentManager().getState(jobId);
		// 21: client cancel, 22: driver cancel, 102: internal error
		switch(paymentState.status){
			case 21:{
				mFailedInfo.setText(getResources().getString(R.string.payment_failed) + "\n" + getResources().getString(R.string.payment_failed_reason) + " " + getResources().getString(R.string.payment_failed_client_cancel));
				break;
			}
			case 22:{
				mFailedInfo.setText(getResources().getString(R.string.payment_failed) + "\n" + getResources().getString(R.string.payment_failed_reason) + " " + getResources().getString(R.string.payment_failed_driver_cancel));
				break;
			}
			case 102:{
				mFailedInfo.setText(getResources().getString(R.string.payment_failed) + "\n" + getResources().getString(R.string.payment_failed_reason) + " " + getResources().getString(R.string.payment_failed_internal_error));
				break;
			}
			// Any unlisted status shows only the generic failure line, with no reason part.
			default:{
				mFailedInfo.setText(getResources().getString(R.string.payment_failed));
			}
		}
		
	}
	
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		if(getActivity() == null) return;
		try{
			Bundle extras = getActivity().getIntent().getExtras();
			if (extras != null){
				jobId = extras.getLong("job_id");
			}
		
			// Views are found in the activity's hierarchy, not through getView().
			mFailedInfo = (TextView)getActivity().findViewById(R.id.paymentFailedInfoTextView);
			
			mDismiss = (Button)getActivity().findViewById(R.id.dismissButton);
			mDismiss.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					getActivity().finish();
				}
			});
			refresh();
		}
		catch(Exception e){
		}
	}	
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	mApp = (CyriDorAppBase)getActivity().getApplication();
    	return inflater.inflate(R.layout.fragment_payment_failed, null);
	}	
	
	public void onDestroy(){
		super.onDestroy();
	}
	
	
    public void onResume(){
    	super.onResume();
    	refresh();
    }
    
    
    public void onStart(){
        super.onStart();
    }
    
    public void onStop(){
        super.onStop();
    }	
}
