/*
 * Shows failed card payments as a list of cards, with the most recently closed payment first.
 * setCardReceipts wraps each JobCardPayMeta, sorts the wrappers and replaces the array that
 * getItemCount, onBindViewHolder and the getters all read. onCreateViewHolder inflates a
 * CardRequestViewHolder, and its update fills the date and time, company, formatted amount and job
 * reference from one wrapper. Until setCardReceipts is called, the list is empty.
 */
package com.cyridor.app.base.fragment.adapter;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.common.cardpay.JobCardPayMeta;
import com.cyridor.util.PriceFormatter;
import com.cyridor.util.TimeFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FailedPaymentsListRecyclerAdapter
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Handed to CardRequestViewHolder.update on each bind.
     */
    private Context mContext;

    /**
     * Starts as an empty array, so getItemCount returns 0 and no row binds before setCardReceipts.
     * Each call replaces the whole array.
     */
    private JobCardPayMetaWrapper[] mJobCardPayMetas = new JobCardPayMetaWrapper[0];

    public FailedPaymentsListRecyclerAdapter(Context context) {
        mContext = context;
    }

    /**
     * i is a display position in the sorted order, not an index into the list given to
     * setCardReceipts. An i outside 0..getItemCount()-1 throws ArrayIndexOutOfBoundsException.
     */
    public JobCardPayMeta getCardReceipt(int i) {
        return mJobCardPayMetas[i].mJobCardPayMeta;
    }

    /**
     * Builds a new list in display order on each call. Changing that list does not change the
     * adapter, though the JobCardPayMeta objects in it are the ones the adapter holds.
     */
    public ArrayList<JobCardPayMeta> getCardReceipts() {
        ArrayList<JobCardPayMeta> jobCardPayMetaArrayList = new ArrayList<>();
        for(int i = 0; i < mJobCardPayMetas.length; i++)
            jobCardPayMetaArrayList.add(mJobCardPayMetas[i].mJobCardPayMeta);
        return jobCardPayMetaArrayList;
    }

    @Override
    public int getItemCount() {
        return mJobCardPayMetas.length;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        // The cast holds because onCreateViewHolder only creates CardRequestViewHolder.
        JobCardPayMetaWrapper jobCardPayMetaWrapper = mJobCardPayMetas[position];

        ((CardRequestViewHolder) holder).update(jobCardPayMetaWrapper, mContext);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CardRequestViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_payment_failed_list_item, parent, false));
    }

    /**
     * A null list throws NullPointerException in the for-each loop. An empty list gives an empty
     * array and shows no rows.
     */
    public void setCardReceipts(List<JobCardPayMeta> jobCardPayMetas) {

        List<JobCardPayMetaWrapper> cardPayMetaWrappers = new ArrayList<>();

        for (JobCardPayMeta meta : jobCardPayMetas)
            cardPayMetaWrappers.add(new JobCardPayMetaWrapper(meta));

        // Collections.sort is stable, so receipts with equal ts_closed keep the order they had in
        // the input.
        Collections.sort(cardPayMetaWrappers);

        // Because the array is sized exactly, toArray fills and returns this same array instead of
        // allocating another.
        mJobCardPayMetas = new JobCardPayMetaWrapper[cardPayMetaWrappers.size()];
        mJobCardPayMetas = cardPayMetaWrappers.toArray(mJobCardPayMetas);

        // Rebinds every row, since sorting can shift any position.
        notifyDataSetChanged();
    }

    public class JobCardPayMetaWrapper implements Comparable<JobCardPayMetaWrapper> {

        public JobCardPayMeta mJobCardPayMeta;

        public JobCardPayMetaWrapper(JobCardPayMeta jobCardPayMeta) {
            mJobCardPayMeta = jobCardPayMeta;
        }

        // Most recently closed first
        @Override
        public int compareTo(JobCardPayMetaWrapper cardRequestWrapper) {
            // This returns 1 when this receipt closed earlier, which places it after the other.
            // For ts_closed 100 against 200 it returns 1, and for 200 against 100 it returns -1,
            // so 200 sorts first.
            if (this.mJobCardPayMeta.ts_closed < cardRequestWrapper.mJobCardPayMeta.ts_closed)
                return 1;
            else if (this.mJobCardPayMeta.ts_closed > cardRequestWrapper.mJobCardPayMeta.ts_closed)
                return -1;
            else
                return 0;
        }
    }

    /**
     * Finds the row's views once in the constructor, so update only sets their text.
     */
    public class CardRequestViewHolder extends RecyclerView.ViewHolder {

        private TextView mReceivedTextView;
        private TextView mCompanyTextView;
        private TextView mFareTextView;
        private TextView mReferenceTextView;
        protected CardView mCardView;

        public CardRequestViewHolder(View itemView) {
            super(itemView);
            mReceivedTextView = (TextView) itemView.findViewById(R.id.receivedTextView);
            mCompanyTextView = (TextView) itemView.findViewById(R.id.companyTextView);
            mFareTextView = (TextView) itemView.findViewById(R.id.fareTextView);
            mReferenceTextView = (TextView) itemView.findViewById(R.id.referenceTextView);
            mCardView = (CardView) itemView.findViewById(R.id.view_payment_list_item_cardview);
        }

        public void update(JobCardPayMetaWrapper jobCardPayMetaWrapper, Context context) {

            // The date and time strings both come from ts_closed and are joined by one space.
            mReceivedTextView.setText(TimeFormatter.jobWhenStringDate(jobCardPayMetaWrapper.mJobCardPayMeta.ts_closed) + " " + TimeFormatter.jobWhenStringTime(jobCardPayMetaWrapper.mJobCardPayMeta.ts_closed));
            mCompanyTextView.setText(jobCardPayMetaWrapper.mJobCardPayMeta.company_name);
            mFareTextView.setText(PriceFormatter.formatAmount(jobCardPayMetaWrapper.mJobCardPayMeta.total_amount, jobCardPayMetaWrapper.mJobCardPayMeta.currency));
            // A job_id of 42 shows as #42.
            mReferenceTextView.setText("#" + Long.toString(jobCardPayMetaWrapper.mJobCardPayMeta.job_id));
        }

    }

}
