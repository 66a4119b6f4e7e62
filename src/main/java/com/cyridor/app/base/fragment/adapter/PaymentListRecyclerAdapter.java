package com.cyridor.app.base.fragment.adapter;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.common.cardpay.JobCardPayMeta;
import com.cyridor.util.PriceFormatter;
import com.cyridor.util.TimeFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * @Class PaymentListRecyclerAdapter
 *
 * The adapter of the current payment requests recycler view. It binds the model ( adapter )
 * with the view (recycler-view).
 *
 */

public class PaymentListRecyclerAdapter extends
        RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context mContext;
    private CyriDorAppBase mApp;
    /**
     * Starts as an empty array, not null, so the count is 0 and getCardRequests() is empty before
     * setCardRequests() is called.
     */
    private JobCardPayMetaWrapper[] mJobCardPayMetas = new JobCardPayMetaWrapper[0];

    public PaymentListRecyclerAdapter(Context context) {
        mContext = context;
        mApp = (CyriDorAppBase) mContext.getApplicationContext();
    }

    /**
     * Returns a new list in the adapter's order (newest request first), holding the same
     * JobCardPayMeta objects.
     */
    public ArrayList<JobCardPayMeta> getCardRequests() {
        ArrayList<JobCardPayMeta> list = new ArrayList<JobCardPayMeta>();
        for ( int i = 0; i < mJobCardPayMetas.length; i++ ) {
            list.add( mJobCardPayMetas[i].mJobCardPayMeta );
        }
        return list;
    }

    /**
     * @Override getItemCount
     *
     * Get the number of the current payment requests collected on the adapter.
     */
    @Override
    public int getItemCount() {
        return mJobCardPayMetas.length;
    }

    /**
     * @Override onBindViewHolder
     *
     * Provide a reference to the views for each data item.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder,
            final int position) {
        final CardRequestViewHolder vh = (CardRequestViewHolder) viewHolder;
        // The holder is filled first, then the click listener is replaced, so a reused holder acts
        // for the request now bound to it.
        vh.update(mJobCardPayMetas[position], mContext);
        vh.mCardView.setOnClickListener(new View.OnClickListener() {

            /**
             * onClick
             *
             * On payment request item's click handler. Shows the loading state
             * and asks the payment manager to load the clicked request.
             *
             * @param view
             */
            @Override
            public void onClick(View view) {
                // Shows the "opening" overlay on this card before the payment manager loads the
                // request.
                vh.startLoading();
                mApp.getPaymentManager().loadRequest(
                        mJobCardPayMetas[position].mJobCardPayMeta.job_id);
            }
        });

    }

    /**
     * @Override onCreateViewHolder
     *
     * Creates a new view by inflating the view holder's layout.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup,
            int viewType) {
        return new CardRequestViewHolder(LayoutInflater.from(
                viewGroup.getContext()).inflate(R.layout.view_payment_list_item, viewGroup, false));
    }

    public class CardRequestViewHolder extends RecyclerView.ViewHolder {
        protected TextView mReceivedTextView, mCompanyTextView, mFareTextView, mReferenceTextView;
        protected View mOpeningView;
        protected TextView mOpeningTextView;
        protected CardView mCardView;

        public CardRequestViewHolder(View v) {
            super(v);
            mReceivedTextView = (TextView) v.findViewById(R.id.receivedTextView);
            mCompanyTextView = (TextView) v.findViewById(R.id.companyTextView);
            mFareTextView = (TextView) v.findViewById(R.id.fareTextView);
            mReferenceTextView = (TextView) v.findViewById(R.id.referenceTextView);
            mOpeningView = v.findViewById(R.id.openingView);
            mOpeningTextView = (TextView) v.findViewById(R.id.openingTextView);
            mCardView = (CardView) v.findViewById(R.id.view_payment_list_item_cardview);
        }

        public void startLoading() {
            mOpeningTextView.setText(R.string.payment_previous_payments_opening_ppp);
            mOpeningView.setVisibility(View.VISIBLE);
        }

        public void stopLoading( boolean fail ) {
            // Does nothing unless startLoading() showed the overlay, so extra or unmatched calls
            // have no effect.
            if ( mOpeningView.getVisibility() == View.VISIBLE ) {
                // On failure the overlay stays visible with the failure text. On success it is
                // hidden.
                if ( fail ) {
                    mOpeningTextView.setText(R.string.payment_previous_payments_opening_failed);
                } else {
                    mOpeningView.setVisibility(View.GONE);
                }
            }
        }

        public void update( JobCardPayMetaWrapper mw, Context context ) {
            // The received text is the request date, then a space, then the time, both taken from
            // ts_requested.
            mReceivedTextView.setText(TimeFormatter.jobWhenStringDate(mw.mJobCardPayMeta.ts_requested) + " " + TimeFormatter.jobWhenStringTime(mw.mJobCardPayMeta.ts_requested));
            mCompanyTextView.setText(mw.mJobCardPayMeta.company_name);
            mFareTextView.setText(PriceFormatter.formatAmount(mw.mJobCardPayMeta.total_amount, mw.mJobCardPayMeta.currency));
            mReferenceTextView.setText("#" + Long.toString(mw.mJobCardPayMeta.job_id));
            mOpeningView.setVisibility(View.GONE);
        }
    }

    /**
     * JobCardPayMetaWrapper
     *
     * The adapter's components are payment request containers collected on the adapter
     * and sorted by their request time, newest first.
     */
    public class JobCardPayMetaWrapper implements Comparable<JobCardPayMetaWrapper>{
        public JobCardPayMeta mJobCardPayMeta;

        public JobCardPayMetaWrapper( JobCardPayMeta jcpm ) {
            mJobCardPayMeta = jcpm;
        }

        /**
         * compareTo
         *
         * Comparison function between two payment requests' request times
         *
         * @param o The other payment request to compare the current request time with
         */
        @Override
        public int compareTo(JobCardPayMetaWrapper o) {
            // Sorts newest first: a request at 200 comes before one at 100.
            if ( mJobCardPayMeta.ts_requested < o.mJobCardPayMeta.ts_requested ) return 1;
            if ( mJobCardPayMeta.ts_requested > o.mJobCardPayMeta.ts_requested ) return -1;
            return 0;
        }
    }

    /**
     * setCardRequests
     *
     * Sorts out and set the payment requests as the data source of the adapter.
     *
     * @param jobCardPayMetas The payment requests to be stored in the adapter
     */
    public void setCardRequests( List<JobCardPayMeta> jobCardPayMetas ) {
        // Collect the payment requests on the adapter's list
        List<JobCardPayMetaWrapper> arrayList = new ArrayList<JobCardPayMetaWrapper>();
        for( JobCardPayMeta jobCardPayMeta : jobCardPayMetas ) {
            arrayList.add(new JobCardPayMetaWrapper(jobCardPayMeta));
        }
        // Sort the payment requests by request time, newest first
        Collections.sort(arrayList);

        // The array holding all the payment requests collected and sorted
        mJobCardPayMetas = new JobCardPayMetaWrapper[arrayList.size()];
        // The target array is exactly the list's size, so toArray fills it in sorted order.
        mJobCardPayMetas = arrayList.toArray(mJobCardPayMetas);

        // Every row is rebound, because the whole data set is replaced.
        notifyDataSetChanged();
    }
}
