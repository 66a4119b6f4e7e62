/*
 * Shows the payment manager's receipts in a RecyclerView, or an info text when there are none.
 * updateList copies the current receipts into the adapter and toggles which view is visible.
 * stopLoading finds the rows whose receipt carries a given job id and ends their spinners.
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
import com.cyridor.app.base.fragment.adapter.ReceiptListRecyclerAdapter;

import jp.wasabeef.recyclerview.animators.FadeInDownAnimator;

public class ReceiptsFragment extends Fragment {

    private RecyclerView mReceiptsListView;
    private ReceiptListRecyclerAdapter mReceiptListAdapter;
    private TextView mInfoTextView;
    private CyriDorAppBase mApp;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        mApp = (CyriDorAppBase) getActivity().getApplication();
        View view = inflater.inflate(R.layout.fragment_receipts, null);
        mReceiptsListView = (RecyclerView) view.findViewById(R.id.receiptsListView);
        mReceiptsListView.setAdapter(mReceiptListAdapter);

        mReceiptsListView.setItemAnimator(new FadeInDownAnimator());
        mReceiptsListView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // New rows fade in downward over 300 ms.
        mReceiptsListView.getItemAnimator().setAddDuration(300);


        // The adapter is created after the animator and layout manager are set, then attached.
        mReceiptListAdapter = new ReceiptListRecyclerAdapter(getActivity());
        mReceiptsListView.setAdapter(mReceiptListAdapter);

        mInfoTextView = (TextView) view.findViewById(R.id.infoTextView);
        // Fills the list at once, in case the history arrived before this view was created.
        updateList();
        return view;
    }

    /**
     * Every receipt is checked, so duplicate job ids each have their spinner stopped.
     */
    public void stopLoading(long jobId, boolean error) {
        for (int i = 0; i < mReceiptListAdapter.getCardReceipts().size(); i++) {
            if (mReceiptListAdapter.getCardReceipts().get(i).job_id == jobId) {
                ReceiptListRecyclerAdapter.CardRequestViewHolder viewHolder = (ReceiptListRecyclerAdapter.CardRequestViewHolder) mReceiptsListView.findViewHolderForAdapterPosition(i);
                // The row may not be laid out (e.g. scrolled off screen)
                if (viewHolder != null) {
                    viewHolder.stopLoading(error);
                }
            }
        }
    }

    /**
     * mApp is assigned only in onCreateView, so calls made before the view exists change nothing;
     * the parent calls this after each history success.
     */
    public void updateList() {
        //Check if mApp is null before trying to show a list recycler view from it
        if (mApp != null) {
            // A null or empty receipt list shows the info text and hides the list.
            if (mApp.getPaymentManager().getReceiptsMeta() != null && mApp.getPaymentManager().getReceiptsMeta().size() > 0) {
                mReceiptListAdapter.setCardReceipts(mApp.getPaymentManager().getReceiptsMeta());
                mInfoTextView.setVisibility(View.GONE);
                mReceiptsListView.setVisibility(View.VISIBLE);
            } else {
                mInfoTextView.setVisibility(View.VISIBLE);
                mReceiptsListView.setVisibility(View.GONE);
            }
        }
    }
}
