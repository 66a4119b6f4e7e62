/*
 * Lists the payment cards registered in the payment manager, or shows a message in their place
 * when there are none. onCreateView fetches the app's managers and then calls initialize, which
 * builds the adapter over the manager's card list and sets which view is visible. The fragment
 * subscribes to payment manager events in onStart and unsubscribes in onStop, so it reloads and
 * refreshes only while it is started.
 */
package com.cyridor.app.base.fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyridor.app.R;
import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.managers.GcmManager;
import com.cyridor.app.managers.PaymentManager;
import com.cyridor.app.payment.listview.CardListAdapter;
import com.cyridor.common.cardpay.ClientCard;

import java.util.ArrayList;

public class CardMenuFragment extends Fragment implements PaymentManager.PaymentManagerListener{
	private CardListAdapter listAdapter;
	private ListView mRegisteredCards;
	private TextView mNoCardsTextView;
	
    /**
     * Needs mApp and mPaymentManager already set, so it only works when called from onCreateView
     * after they are assigned.
     */
    public void initialize(View v){
    	mRegisteredCards = (ListView) v.findViewById(R.id.cardList);
    	mNoCardsTextView = (TextView) v.findViewById(R.id.noCardsMessage);

    	cardList = mPaymentManager.getRegisteredCards();
    	
    	Resources res = getResources();  
    	listAdapter = new CardListAdapter(getActivity(), cardList, res);
    	listAdapter.setmApp(mApp);
    	mRegisteredCards.setAdapter(listAdapter);
    	
    	// Sets the starting visibility before any payment event arrives.
    	refresh();
    }
	private CyriDorAppBase mApp;	
	private PaymentManager mPaymentManager;
	private GcmManager mGcmManager;
	
    private ArrayList<ClientCard> cardList;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mApp = (CyriDorAppBase)this.getActivity().getApplication();
		mPaymentManager = mApp.getPaymentManager();
		mGcmManager = mApp.getGcmManager();
		
		// Inflated with no parent, so the fragment container supplies the final layout params.
		View newView = inflater.inflate(R.layout.fragment_payment_card_menu, null);
		initialize(newView);
		return newView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPaymentManagerEvent(int event, Object item) {
		switch (event) {
		case PaymentManager.EVENT_CARD_REGISTER_SUCCESS:
			// The adapter reloads first, then refresh re-reads the manager's list to choose
			// between the list and the empty message.
			listAdapter.reload();
			refresh();
			break;
		case PaymentManager.EVENT_CARD_UNREGISTER_FAILURE:
			Toast.makeText(getActivity(), "Unsuccessful unregistration", Toast.LENGTH_LONG).show();
			break;
		case PaymentManager.EVENT_CARD_UNREGISTER_SUCCESS:
			listAdapter.reload();
			refresh();
			break;

		default:
			break;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
        // onCreateView runs before onStart, so the views that the event handler updates already
        // exist when events start arriving.
        mApp.getPaymentManager().subscribe(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
        mApp.getPaymentManager().unsubscribe(this);
	}
	
	public void refresh() {
		// An empty list hides the ListView and shows the message; otherwise the reverse.
		if (mPaymentManager.getRegisteredCards().isEmpty()) {
			mNoCardsTextView.setVisibility(View.VISIBLE);
			mRegisteredCards.setVisibility(View.GONE);
		} else {
			mNoCardsTextView.setVisibility(View.GONE);
			mRegisteredCards.setVisibility(View.VISIBLE);
		}
	}
}
