/*
 * Lists the open card payment requests from the payment manager in a RecyclerView, or shows an
 * info text when there are none. onCreateView sets up the list, its animator and adapter, then
 * calls updateList. stopLoading lets a caller end the loading state on the rows for one job, and
 * both public methods depend on onCreateView having run.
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
import com.cyridor.app.base.fragment.adapter.PaymentListRecyclerAdapter;
import com.cyridor.common.cardpay.JobCardPayMeta;

import jp.wasabeef.recyclerview.animators.FadeInDownAnimator;

public class WaitingPaymentsFragment extends Fragment {

    private PaymentListRecyclerAdapter mPaymentListAdapter ;
    private RecyclerView mPaymentsListView ;
    private CyriDorAppBase mApp ;
    private TextView mInfoTextView ;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mApp = (CyriDorAppBase) getActivity().getApplication();
        View view = inflater.inflate(R.layout.fragment_waiting_payments, null);
        mPaymentsListView = (RecyclerView)view.findViewById(R.id.paymentsListView);
        mPaymentsListView.setAdapter(mPaymentListAdapter);
        mPaymentsListView.setItemAnimator(new FadeInDownAnimator());
        mPaymentsListView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // New rows fade in over 300 ms.
        mPaymentsListView.getItemAnimator().setAddDuration(300);
        mPaymentListAdapter = new PaymentListRecyclerAdapter(getActivity());
        mPaymentsListView.setAdapter(mPaymentListAdapter);
        mInfoTextView = (TextView) view.findViewById(R.id.infoTextView);
        updateList();
        return view ;
    }

    /**
     * Checks every entry rather than stopping at the first match, so all rows with the job id are
     * updated; rows that are not laid out are skipped.
     */
    public void stopLoading (long jobId, boolean success){
        for (int i = 0 ; i < mPaymentListAdapter.getCardRequests().size(); i ++){
            if (((JobCardPayMeta) mPaymentListAdapter.getCardRequests().get(i)).job_id == jobId){
                PaymentListRecyclerAdapter.CardRequestViewHolder c = (PaymentListRecyclerAdapter.CardRequestViewHolder) mPaymentsListView.findViewHolderForAdapterPosition(i);
                // The holder is null when the row is not laid out
                if (c != null) {
                    c.stopLoading(success);
                }
            }
        }
    }

    public void updateList (){
        // mApp is set in onCreateView, so calls made before that do nothing.
        if (mApp != null) {
            // An empty or null list shows the info text and leaves the adapter's existing entries
            // in place, hidden.
            if (mApp.getPaymentManager().getOpenRequestsMeta() == null || mApp.getPaymentManager().getOpenRequestsMeta().size() <= 0 ){
                mInfoTextView.setVisibility(View.VISIBLE);
                mPaymentsListView.setVisibility(View.GONE);
            } else {
                mPaymentListAdapter.setCardRequests(mApp.getPaymentManager().getOpenRequestsMeta());
                mInfoTextView.setVisibility(View.GONE);
                mPaymentsListView.setVisibility(View.VISIBLE);
            }
        }
    }
}
