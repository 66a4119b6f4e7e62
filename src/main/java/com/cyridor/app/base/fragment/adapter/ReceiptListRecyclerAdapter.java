/*
 * Lists past card payments as receipt rows, newest request first. setCardReceipts wraps each
 * JobCardPayMeta, sorts by request time and replaces the array that getItemCount, binding and the
 * getters read from. Tapping a row shows its "opening" overlay and asks the payment manager to
 * load that job's receipt; stopLoading on the holder later hides the overlay or shows a failure
 * message. Rebinding a row hides the overlay again.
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
import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.common.cardpay.JobCardPayMeta;
import com.cyridor.util.PriceFormatter;
import com.cyridor.util.TimeFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReceiptListRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private JobCardPayMetaWrapper[]					mJobCardPayMetas;

	private Context									mContext;
	private CyriDorAppBase						mApp;

	/**
	 * Default ctor
	 * 
	 * @param context
	 *            Context to resolve the resources against
	 */
	public ReceiptListRecyclerAdapter(final Context context) {
		// Starts empty so getItemCount is 0 before any receipts are set.
		mJobCardPayMetas = new JobCardPayMetaWrapper[] {};
		mContext = context;
		// The application context must be a CyriDorAppBase, or this cast throws.
		mApp = (CyriDorAppBase) mContext.getApplicationContext();
	}

	/**
	 * Returns the {@link JobCardPayMeta}, defined by the specified position's value
	 * 
	 * @param position
	 *            Position's value
	 * @return Clicked/Touched {@link JobCardPayMeta}
	 */
	public JobCardPayMeta getCardReceipt(final int position) {
		// position must be within the current array or this throws ArrayIndexOutOfBoundsException.
		return mJobCardPayMetas[position].mJobCardPayMeta;
	}

	/**
	 * Returns an {@link ArrayList} of the current {@link JobCardPayMeta}s
	 * 
	 * @return An {@link ArrayList} of the current {@link JobCardPayMeta}s
	 */
	public ArrayList<JobCardPayMeta> getCardReceipts() {
		// Builds a new list in display order, newest request first.
		final ArrayList<JobCardPayMeta> jobCardPayMetas = new ArrayList<JobCardPayMeta>();
		for (int i = 0; i < mJobCardPayMetas.length; i++) {
			jobCardPayMetas.add(mJobCardPayMetas[i].mJobCardPayMeta);
		}
		return jobCardPayMetas;
	}

	@Override
	public int getItemCount() {
		return mJobCardPayMetas.length;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
		final CardRequestViewHolder vh = (CardRequestViewHolder) holder;
		vh.update(mJobCardPayMetas[position], mContext);
		vh.mCardView.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				vh.startLoading();
				// The position captured at bind time picks the job whose receipt is loaded.
				mApp.getPaymentManager().loadReceipt(mJobCardPayMetas[position].mJobCardPayMeta.job_id);
			}
		});
	}

	/**
	 * Callback invoked when each ViewHolder is created, describing inflated View to return.
	 */
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int i) {
		// The view type is ignored because every row uses the same layout.
		return new CardRequestViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.view_receipts_list_item, viewGroup, false));
	}

	/**
	 * Swaps all the current data clearing the previous one
	 * 
	 * @param jobCardPayMetas
	 *            {@link JobCardPayMeta} list
	 */
	public void setCardReceipts(final List<JobCardPayMeta> jobCardPayMetas) {
		final List<JobCardPayMetaWrapper> wrappedJobCardPayMetas = new ArrayList<ReceiptListRecyclerAdapter.JobCardPayMetaWrapper>();
		for (JobCardPayMeta jobCardPayMeta : jobCardPayMetas) {
			wrappedJobCardPayMetas.add(new JobCardPayMetaWrapper(jobCardPayMeta));
		}
		// Sorts newest first by ts_requested: times 100 and 200 come out as 200 then 100.
		// Collections.sort is stable, so equal times keep their input order.
		Collections.sort(wrappedJobCardPayMetas);
		mJobCardPayMetas = new JobCardPayMetaWrapper[wrappedJobCardPayMetas.size()];
		// toArray fills the presized array and returns it, so the field ends up holding exactly
		// the sorted wrappers.
		mJobCardPayMetas = wrappedJobCardPayMetas.toArray(mJobCardPayMetas);
		notifyDataSetChanged();
	}

	public class CardRequestViewHolder extends RecyclerView.ViewHolder {

		private TextView	mReceivedTextView, mCompanyTextView, mFareTextView, mReferenceTextView;
		private View		mOpeningView;
		private TextView	mOpeningTextView;
		protected CardView	mCardView;

		public CardRequestViewHolder(View view) {
			super(view);
			mReceivedTextView = (TextView) view.findViewById(R.id.receivedTextView);
			mCompanyTextView = (TextView) view.findViewById(R.id.companyTextView);
			mFareTextView = (TextView) view.findViewById(R.id.fareTextView);
			mReferenceTextView = (TextView) view.findViewById(R.id.referenceTextView);
			mOpeningView = view.findViewById(R.id.openingView);
			mOpeningTextView = (TextView) view.findViewById(R.id.openingTextView);
			mCardView = (CardView) view.findViewById(R.id.view_payment_list_item_cardview);
		}

		public void startLoading() {
			mOpeningTextView.setText(R.string.payment_previous_payments_opening_ppp);
			mOpeningView.setVisibility(View.VISIBLE);
		}

		/**
		 * Acts only while the overlay is showing: a failure keeps it visible with a failure
		 * message, success hides it.
		 */
		public void stopLoading(boolean fail) {
			if (mOpeningView.getVisibility() == View.VISIBLE) {
				if (fail) {
					mOpeningTextView.setText(R.string.payment_previous_payments_opening_failed);
				} else {
					mOpeningView.setVisibility(View.GONE);
				}
			}
		}

		public void update(final JobCardPayMetaWrapper jobCardPayMeta, Context context) {
			// Shows the closing time as its date string and time string joined by a space.
			mReceivedTextView.setText(TimeFormatter.jobWhenStringDate(jobCardPayMeta.mJobCardPayMeta.ts_closed) + " " + TimeFormatter.jobWhenStringTime(jobCardPayMeta.mJobCardPayMeta.ts_closed));
			mCompanyTextView.setText(jobCardPayMeta.mJobCardPayMeta.company_name);
			mFareTextView.setText(PriceFormatter.formatAmount(jobCardPayMeta.mJobCardPayMeta.total_amount, jobCardPayMeta.mJobCardPayMeta.currency));
			// Job id 4521 is shown as "#4521".
			mReferenceTextView.setText("#" + Long.toString(jobCardPayMeta.mJobCardPayMeta.job_id));
			// Hiding the overlay here means a recycled holder never carries another row's loading
			// state.
			mOpeningView.setVisibility(View.GONE);

		}
	}

	public class JobCardPayMetaWrapper implements Comparable<JobCardPayMetaWrapper> {

		public JobCardPayMeta	mJobCardPayMeta;

		public JobCardPayMetaWrapper(final JobCardPayMeta jobCardPayMeta) {
			mJobCardPayMeta = jobCardPayMeta;
		}

		@Override
		public int compareTo(JobCardPayMetaWrapper other) {
			// Returns the reverse of natural order, so a later ts_requested sorts earlier.
			if (this.mJobCardPayMeta.ts_requested < other.mJobCardPayMeta.ts_requested) return 1;
			else if (this.mJobCardPayMeta.ts_requested > other.mJobCardPayMeta.ts_requested) return -1;
			return 0;
		}
	}
}
