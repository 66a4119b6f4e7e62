package com.cyridor.app.base.fragment.adapter;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.activity.util.TextResUtils;
import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.base.activity.CyriDorBase;
import com.cyridor.app.base.dialog.BookingReceiptRateFragment;
import com.cyridor.app.components.fontawesome.TextAwesome;
import com.cyridor.app.managers.MyJobsTracker;
import com.cyridor.common.data.CommonJSONMapper;
import com.cyridor.datatypes.RideFare;
import com.cyridor.devicetracker.datatypes.BaseJob;
import com.cyridor.devicetracker.datatypes.Route;
import com.cyridor.geo.DistanceFormatter;
import com.cyridor.util.TimeFormatter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * @Class JobClosedListRecyclerAdapter
 * 
 * The adapter of the closed rides recycler view. It binds the model ( adapter )
 * with the view (recycler-view).
 * 
 */

public class JobClosedListRecyclerAdapter extends
		RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private FragmentActivity mContext;
	private FragmentActivity mParentActivity;
	private CyriDorAppBase mApp;
	/**
	 * Starts as an empty array, not null, so getItemCount() returns 0 and getcardRequests()
	 * returns an empty list before setStampedJobs() is first called.
	 */
	private StampedJobWrapper[] mStampedJobs = new StampedJobWrapper[0];

	public JobClosedListRecyclerAdapter(FragmentActivity context) {
		mContext = context;
		mApp = (CyriDorAppBase) mContext.getApplicationContext();
		mParentActivity = context;
	}

	/**
	 * @Override getItemCount
	 * 
	 *           Get the number of the closed rides collected on the adapter.
	 */
	@Override
	public int getItemCount() {
		return mStampedJobs.length;
	}

	/**
	 * getStampedJob
	 * 
	 *           Get a specific stamped job according to list position
	 * @param position
	 *            The position of the ride in the adapter list
	 * @return MyJobsTracker.StampedJob
	 */
	public MyJobsTracker.StampedJob getStampedJob(int position) {
		// The position must be in 0..getItemCount()-1, or the array access throws
		// ArrayIndexOutOfBoundsException.
		return mStampedJobs[position].mStampedJob;
	}

	/**
	 * getcardRequests
	 * 
	 *           Get a list of the stamped jobs
	 * @return ArrayList<MyJobsTracker.StampedJob>
	 */
	public ArrayList<MyJobsTracker.StampedJob> getcardRequests() {
		// The list is newly built in the adapter's sorted order (highest id first). It holds the
		// same StampedJob objects, so adding to or removing from it does not change the adapter.
		ArrayList<MyJobsTracker.StampedJob> list = new ArrayList<MyJobsTracker.StampedJob>();
		for (int i = 0; i < mStampedJobs.length; i++) {
			list.add(mStampedJobs[i].mStampedJob);
		}
		return list;
	}

	/**
	 * @Override onBindViewHolder
	 * 
	 *           Fills the item layout with the ride at the given position.
	 */
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder,
			final int position) {
		ClosedJobListItemView holder = (ClosedJobListItemView) viewHolder;
		StampedJobWrapper stamped = mStampedJobs[position];

		// Bind the view with the adapter's contents on particular position
		holder.mClosedTextView.setText("#"
				+ Long.toString(stamped.mStampedJob.mJob.mId));
		// The shared icon is hidden for every closed job.
		holder.mIsSharedIcon.setVisibility(View.GONE);
		int tzo = stamped.mStampedJob.mTimeZoneOffset;
		BaseJob.StateTimes times = stamped.mStampedJob.mJob.mStateTimes;

		// The shown time and date come from the first non-zero of these, in order: pick-up time,
		// scheduled time, start time, close time. All are formatted with the stamped job's time
		// zone offset.
		if (times != null && times.mTimePickedUp != 0L) {
			long whend = times.mTimePickedUp;

			holder.mWhenTimeTextView.setText(TimeFormatter.jobWhenStringTime(
					whend, tzo));

			holder.mWhenDateTextView.setText(TimeFormatter.jobWhenStringDate(
					stamped.mStampedJob.mJob.mStateTimes.mTimePickedUp, tzo));
		} else if (stamped.mStampedJob.mJob.mScheduledWhen != 0L) {
			long whens = stamped.mStampedJob.mJob.mScheduledWhen;

			holder.mWhenTimeTextView.setText(TimeFormatter.jobWhenStringTime(
					whens, tzo));

			holder.mWhenDateTextView.setText(TimeFormatter.jobWhenStringDate(
					stamped.mStampedJob.mJob.mScheduledWhen, tzo));
		} else if (times != null && times.mTimeStarted != 0) {
			long whens = times.mTimeStarted;

			holder.mWhenTimeTextView.setText(TimeFormatter.jobWhenStringTime(
					whens, tzo));

			holder.mWhenDateTextView.setText(TimeFormatter.jobWhenStringDate(
					stamped.mStampedJob.mJob.mStateTimes.mTimeStarted, tzo));
		} else if (times != null && times.mClosed != 0) {
			long whenc = times.mClosed;

			holder.mWhenTimeTextView.setText(TimeFormatter.jobWhenStringTime(
					whenc, tzo));
			holder.mWhenDateTextView.setText(TimeFormatter.jobWhenStringDate(
					stamped.mStampedJob.mJob.mStateTimes.mClosed, tzo));
		}

		// Bound views are reused for other rows, so the price, duration and distance texts are
		// cleared before being filled from this job.
		holder.mPriceTextView.setText("");
		holder.mDurationTextView.setText("");
		holder.mDistanceTextView.setText("");

		BaseJob job = stamped.mStampedJob.mJob;
		// Price Handling: the price is not shown for jobs from account source 19
		boolean showPrice = (job.mAccount.mSource != BaseJob.SOURCE_RECEPTION);

		// The fare stays null when the job has no JSON fare or when mapping it fails. In both
		// cases the row binds without a fare price.
		RideFare fare = null;
		try {
			if (stamped.mStampedJob.mJob.getExtra().getJsonFare() != null)
				fare = CommonJSONMapper.get().readValue(
						stamped.mStampedJob.mJob.getExtra().getJsonFare()
								.toString(), RideFare.class);
		} catch (IOException e) {
			// The failure is logged and not rethrown, so one bad fare does not stop the list from
			// binding.
			Log.w(JobClosedListRecyclerAdapter.class.getName(),
					"Failed to get ride fare for job with ID " + job.mId);
		}

		// The fare price is shown only when a fare was read and the job's account source is not
		// 19.
		if (fare != null && showPrice) {
			// For example, currency "EUR" and price 12.5 give "EUR 12.50". String.format uses the
			// default locale, so the decimal separator may be a comma.
			String s = String.format("%s %.2f", fare.mCurrency, fare.mPrice);
			holder.mPriceTextView.setText(s);
		}

		// This runs after the fare block, so a positive paid price replaces the fare price in the
		// same text view.
		if (stamped.mStampedJob.mJob.mAccount.mPricePaid > 0f && showPrice) {
			// Without a fare, the currency is blank and the text starts with a space. For example,
			// 12.5 gives " 12.50".
			String s = String.format("%s %.2f",
					(fare != null) ? fare.mCurrency : "",
					job.mAccount.mPricePaid);

			holder.mPriceTextView.setText(s);
		}

		Route route = stamped.mStampedJob.mJob.mRoute;
		if (route != null) {
			// A zero or negative distance hides the whole distance row instead of showing an empty
			// value.
			if (route.mDistance > 0) {
				holder.mDistanceLayoutContainer.setVisibility(View.VISIBLE);
				holder.mDistanceTextView.setText(DistanceFormatter
						.distanceToString(stamped.mStampedJob.mJob.mRoute.mDistance));
			} else {
				holder.mDistanceLayoutContainer.setVisibility(View.GONE);
			}
		}

		// A duration is shown only when both times are set and drop-off comes after pick-up. A
		// zero or negative difference leaves the field blank.
		if (stamped.mStampedJob.mJob.mStateTimes != null
				&& stamped.mStampedJob.mJob.mStateTimes.mTimeDropOff > 0
				&& stamped.mStampedJob.mJob.mStateTimes.mTimePickedUp > 0) {
			long diff = stamped.mStampedJob.mJob.mStateTimes.mTimeDropOff
					- stamped.mStampedJob.mJob.mStateTimes.mTimePickedUp;

			if (diff > 0) {
				// The difference is in milliseconds and is passed as whole seconds. For example,
				// 3,725,000 ms becomes 3725 s (1 h 2 min 5 s).
				holder.mDurationTextView.setText(TimeFormatter
						.digitalDurationToString((int) (diff / 1000L)));
			}
		}

		holder.mStatusTextView
				.setText(TextResUtils
						.getExtendedJobStateToResId(stamped.mStampedJob.mJob.mState));

		holder.mPickUpTextView.setText(route != null ? route.mFromText : "");

		// With no valid destination, the route icon, destination icon and drop-off row are hidden
		// instead of showing empty text.
		if (route != null && route.mTo.isValid()) {
			holder.mDropOffTextView
					.setText(stamped.mStampedJob.mJob.mRoute.mToText);
			holder.itemView.findViewById(
					R.id.view_closed_job_list_item_ride_icon).setVisibility(
					View.VISIBLE);
			holder.itemView.findViewById(
					R.id.view_closed_job_list_item_destination_icon)
					.setVisibility(View.VISIBLE);
			holder.mDropOffView.setVisibility(View.VISIBLE);
		} else {
			holder.itemView.findViewById(
					R.id.view_closed_job_list_item_ride_icon).setVisibility(
					View.GONE);
			holder.itemView.findViewById(
					R.id.view_closed_job_list_item_destination_icon)
					.setVisibility(View.GONE);

			holder.mDropOffView.setVisibility(View.GONE);
		}

		// On card's click handler
		holder.mCardBackground.setOnClickListener(new View.OnClickListener() {
			/**
			 * onClick
			 * 
			 * On closed job item's click handler. Opens a
			 * BookingReceiptRateFragment for the clicked job.
			 * 
			 * @param view
			 */
			@Override
			public void onClick(View view) {

				// The job id is read from the adapter's array when the card is clicked, using the
				// position passed to this bind.
				BookingReceiptRateFragment fragment = BookingReceiptRateFragment
						.newInstance(mStampedJobs[position].mStampedJob.mJob.mId);
				((CyriDorBase) mContext).addFragment(fragment);
			}
		});
	}

	/**
	 * @Override onCreateViewHolder
	 * 
	 *           Creates a new view by inflating the view holder's layout.
	 */
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup,
			int viewType) {

		return new ClosedJobListItemView(LayoutInflater.from(
				viewGroup.getContext()).inflate(
				R.layout.view_closed_job_list_item, viewGroup, false));
	}

	public static class ClosedJobListItemView extends
			RecyclerView.ViewHolder {

		/*
		 * A view holder to contain within its layout the different items of a
		 * ride needed to display
		 */
		protected TextView mClosedTextView;
		protected TextAwesome mIsSharedIcon;
		protected TextView mWhenTimeTextView, mWhenDateTextView, mPriceTextView;
		protected TextView mDurationTextView;
		protected View mDistanceLayoutContainer;
		protected TextView mDistanceTextView;
		protected TextView mStatusTextView, mPickUpTextView, mDropOffTextView;
		protected LinearLayout mDropOffView;
		protected CardView mCardBackground;

		public ClosedJobListItemView(View itemView) {
			super(itemView);

			mClosedTextView = (TextView) itemView
					.findViewById(R.id.closedTextView);
			mIsSharedIcon = (TextAwesome) itemView
					.findViewById(R.id.isSharedIcon);
			mWhenTimeTextView = (TextView) itemView
					.findViewById(R.id.view_closed_job_list_item_time);
			mWhenDateTextView = (TextView) itemView
					.findViewById(R.id.view_closed_job_list_item_date);
			mPriceTextView = (TextView) itemView
					.findViewById(R.id.view_closed_job_list_item_price);
			mDurationTextView = (TextView) itemView
					.findViewById(R.id.view_closed_job_list_item_bookings_duration);
			mDistanceLayoutContainer = itemView
					.findViewById(R.id.view_closed_job_list_item_distance_row);
			mDistanceTextView = (TextView) itemView
					.findViewById(R.id.view_closed_job_list_item_bookings_distance);
			mStatusTextView = (TextView) itemView
					.findViewById(R.id.statusTextView);
			mPickUpTextView = (TextView) itemView
					.findViewById(R.id.pickUpTextView);
			mDropOffView = (LinearLayout) itemView
					.findViewById(R.id.dropOffView);
			mDropOffTextView = (TextView) itemView
					.findViewById(R.id.dropOffTextView);
			mCardBackground = (CardView) itemView
					.findViewById(R.id.view_closed_job_list_item_card);
		}

		public void update(StampedJobWrapper stampedJobWrapper) {
			return;
		}
	}

	/**
	 * JobClosedListRecyclerAdapter The adapter's components are stamped jobs
	 * collected on the adapter and sorted by their id sequence.
	 */
	public class StampedJobWrapper implements Comparable<StampedJobWrapper> {
		/**
		 * Wraps a stamped job so it can be sorted by job id.
		 */
		public MyJobsTracker.StampedJob mStampedJob;

		public StampedJobWrapper(MyJobsTracker.StampedJob stampedJob) {
			mStampedJob = stampedJob;
		}

		/**
		 * compareTo comparison function between two stamped job ids
		 * 
		 * @param o
		 *            The other object to compare the current stamped job id with
		 */
		@Override
		public int compareTo(StampedJobWrapper o) {

			// Sorts in descending id order, so for ids 5 and 9 the job 9 comes first. Comparing
			// instead of subtracting avoids overflow with long ids.
			if (mStampedJob.mJob.mId < o.mStampedJob.mJob.mId)
				return 1;
			if (mStampedJob.mJob.mId > o.mStampedJob.mJob.mId)
				return -1;

			return 0;
		}

	}

	/**
	 * setStampedJobs
	 * 
	 *           Sorts out and set the stamped jobs as the data source of the
	 *           adapter.
	 * @param stampedJobs
	 *            The jobs to be stored in the adapter
	 */
	public void setStampedJobs(List<MyJobsTracker.StampedJob> stampedJobs) {
		// Collect the stamped jobs on the adapter's list

		List<StampedJobWrapper> arrayList = new ArrayList<StampedJobWrapper>();
		for (MyJobsTracker.StampedJob stampedJob : stampedJobs) {
			arrayList.add(new StampedJobWrapper(stampedJob));
		}

		// After sorting, the highest job id is at position 0.
		Collections.sort(arrayList);

		// The array holding all the job instances collected and sorted
		mStampedJobs = new StampedJobWrapper[arrayList.size()];
		// The target array is exactly the list's size, so toArray fills it in sorted order.
		mStampedJobs = arrayList.toArray(mStampedJobs);

		// Every row is rebound, because the whole data set is replaced.
		notifyDataSetChanged();
	}

}
