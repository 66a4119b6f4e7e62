/*
 * Shows the payment manager's failed payment requests in an animated RecyclerView, or an info text
 * when there are none. onCreateView sets up the list and adapter and calls updateList once;
 * updateList can be called again later to refresh from the payment manager.
 */
package com.cyridor.app.base.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.base.fragment.adapter.FailedPaymentsListRecyclerAdapter;

import jp.wasabeef.recyclerview.animators.FadeInDownAnimator;

public class FailedPaymentsFragment extends Fragment {

	private CyriDorAppBase mApp;

	private RecyclerView mFailedListView;
	private FailedPaymentsListRecyclerAdapter mFailedListAdapter;
	private TextView mInfoTextView;

	@Override
	public View onCreateView(LayoutInflater aInflator, ViewGroup aContainer, Bundle aSavedInstance)
	{
		mApp = ((CyriDorAppBase)getActivity().getApplication());

		// Reuses the receipts layout, whose list and info views are bound below.
		View pView = aInflator.inflate(R.layout.fragment_receipts, null);

		mFailedListView = (RecyclerView) pView.findViewById(R.id.receiptsListView);
		mFailedListView.setItemAnimator(new FadeInDownAnimator());
		mFailedListView.setLayoutManager(new LinearLayoutManager(getActivity()));
		// New entries fade in over 300 ms.
		mFailedListView.getItemAnimator().setAddDuration(300);

		mFailedListAdapter = new FailedPaymentsListRecyclerAdapter(getActivity());
		mFailedListView.setAdapter(mFailedListAdapter);

		mInfoTextView = (TextView)pView.findViewById(R.id.infoTextView);

		updateList();

		return pView;
	}

	/**
	 * Does nothing until onCreateView has set mApp. A null or empty failed list shows the info
	 * text and hides the list; otherwise the adapter receives the list and the list is shown.
	 */
	public void updateList() {

		if (mApp != null) {

			if (mApp.getPaymentManager().getFailedRequestsMeta() == null ||
					mApp.getPaymentManager().getFailedRequestsMeta().size() <= 0) {
				mInfoTextView.setVisibility(View.VISIBLE);
				mFailedListView.setVisibility( View.GONE );
			}
			else {
				mFailedListAdapter.setCardReceipts(mApp.getPaymentManager().getFailedRequestsMeta());
				mInfoTextView.setVisibility(View.GONE);
				mFailedListView.setVisibility(View.VISIBLE);
			}
		}

	}
}
