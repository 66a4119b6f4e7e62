/*
 * Lists active jobs as cards with the highest job id first, and opens a RideTrackerFragment for a
 * job when its card is tapped. setStampedJobs wraps each StampedJob, sorts the wrappers and
 * replaces the array that the counts, getters and onBindViewHolder read. setRideShareTickets
 * supplies a map from job id to ride share ticket, which onBindViewHolder checks for each row.
 * Each bind resets and refills every view the row uses: job reference, shared icon and header
 * colour, scheduled time or an as-soon-as-possible label, status, pick-up and, when the
 * destination is valid, drop-off.
 */
package com.cyridor.app.base.fragment.adapter;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.activity.util.TextResUtils;
import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.base.activity.CyriDorBase;
import com.cyridor.app.base.fragment.RideTrackerFragment;
import com.cyridor.app.components.fontawesome.TextAwesome;
import com.cyridor.app.managers.MyJobsTracker.StampedJob;
import com.cyridor.devicetracker.datatypes.RideShareTicket;
import com.cyridor.util.TimeFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class JobActiveListRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context mContext;
    private CyriDorAppBase mApp;

    /**
     * Empty until setStampedJobs is called, so no rows show before then. Each call replaces the
     * whole array.
     */
    private StampedJobWrapper[] mStampedJobs = new StampedJobWrapper[0];

    /**
     * Opaque ARGB header colours. GREEN, ORANGE and RED follow the ride share verification state,
     * and GREY marks a job without a ticket.
     */
    private static final int GREEN = 0xFF4AA500;
    private static final int ORANGE = 0xFFFFA500;
    private static final int RED = 0xFFA50004;
    private static final int GREY = 0xFFA6A6A6;

    /**
     * Keyed by job id. It is null until setRideShareTickets is called, and a null map is treated
     * as no tickets at all.
     */
    private HashMap<Long, RideShareTicket> mRideShareTickets;

    /**
     * The application context must be a CyriDorAppBase, or the cast throws ClassCastException.
     * Clicks also cast the context itself to CyriDorBase.
     */
    public JobActiveListRecyclerAdapter(Context context) {
        super();
        mContext = context;
        mApp = (CyriDorAppBase) mContext.getApplicationContext();
    }

    /**
     * Only ACCEPTED, DENIED and PENDING set a colour. Any other state leaves the view as it is,
     * which after onBindViewHolder is grey.
     */
    private void setRideShareStatusColor(RideShareTicket.VerificationState rideShareStatus, View view) {

        switch (rideShareStatus) {
            case ACCEPTED:
                view.setBackgroundColor(GREEN);
                break;
            case DENIED:
                view.setBackgroundColor(RED);
                break;
            case PENDING:
                view.setBackgroundColor(ORANGE);
                break;
        }
    }

    /**
     * Returns the same value as getItemCount.
     */
    public int getCount() {
        return mStampedJobs.length;
    }

    public Object getItem(int i) {
        return i;
    }

    @Override
    public long getItemId(int i) {
        // The id is the position itself, so a job's id changes whenever sorting moves it.
        return i;
    }

    @Override
    public int getItemCount() {
        return mStampedJobs.length;
    }

    /**
     * i is a display position in the sorted order. An i outside 0..getItemCount()-1 throws
     * ArrayIndexOutOfBoundsException.
     */
    public StampedJob getStampedJob(int i) {
        return mStampedJobs[i].mStampedJob;
    }

    /**
     * Returns a new list in display order on each call. Edits to that list do not reach the
     * adapter.
     */
    public ArrayList<StampedJob> getcardRequests() {
        ArrayList<StampedJob> allStampedJobs = new ArrayList<>();
        for(int i = 0; i < mStampedJobs.length; i++)
            allStampedJobs.add(mStampedJobs[i].mStampedJob);
        return allStampedJobs;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The cast holds because onCreateViewHolder only creates ActiveJobListItemView.
        ActiveJobListItemView itemView = (ActiveJobListItemView) holder;
        StampedJobWrapper stampedJobWrapper = mStampedJobs[position];

        // A job id of 1234 shows as #1234.
        itemView.mBookedTextView.setText("#" + Long.toString(stampedJobWrapper.mStampedJob.mJob.mId));

        // Holders are recycled, so the icon and header are reset before the ticket check.
        // Otherwise a row that last showed a shared job would keep its icon and colour for an
        // unshared one.
        itemView.mIsSharedIcon.setVisibility(View.GONE);
        itemView.mHeaderView.setBackgroundColor(GREY);
        // A job with a ride share ticket shows the shared icon and a header in the ticket's colour.
        RideShareTicket rideShareTicket = mRideShareTickets != null ? mRideShareTickets.get(stampedJobWrapper.mStampedJob.mJob.mId) : null;
        if (rideShareTicket != null) {
            itemView.mIsSharedIcon.setVisibility(View.VISIBLE);
            setRideShareStatusColor(rideShareTicket.verification_state, itemView.mHeaderView);
        }

        // A mScheduledWhen of 0 means no scheduled time. Both formatted strings also take the
        // job's mTimeZoneOffset.
        if (stampedJobWrapper.mStampedJob.mJob.mScheduledWhen != 0) {
            itemView.mWhenTimeTextView.setText(TimeFormatter.jobWhenStringTime(stampedJobWrapper.mStampedJob.mJob.mScheduledWhen, stampedJobWrapper.mStampedJob.mTimeZoneOffset));
            itemView.mWhenDateTextView.setText(TimeFormatter.jobWhenStringDate(stampedJobWrapper.mStampedJob.mJob.mScheduledWhen, stampedJobWrapper.mStampedJob.mTimeZoneOffset));
        } else {
            itemView.mWhenTimeTextView.setText(mContext.getResources().getString(R.string.As_soon_as_possible));
            // Cleared so that a recycled row does not keep the date of the job it showed before.
            itemView.mWhenDateTextView.setText("");
        }

        // The int passed here is a string resource id, and TextView.setText resolves it to text.
        itemView.mStatusTextView.setText(TextResUtils.getExtendedJobStateToResId(stampedJobWrapper.mStampedJob.mJob.mState));
        itemView.mPickUpTextView.setText(stampedJobWrapper.mStampedJob.mJob.mRoute.mFromText);

        // A job whose destination is invalid hides the drop-off row and both route icons.
        if (stampedJobWrapper.mStampedJob.mJob.mRoute.mTo.isValid()) {
            itemView.mDropOffTextView.setText(stampedJobWrapper.mStampedJob.mJob.mRoute.mToText);
            // Holders are recycled, so restore what a job without destination hid
            itemView.itemView.findViewById(R.id.view_active_job_lit_item_ride_icon).setVisibility(View.VISIBLE);
            itemView.itemView.findViewById(R.id.view_active_job_lit_item_destination_icon).setVisibility(View.VISIBLE);
            itemView.mDropOffView.setVisibility(View.VISIBLE);
        } else {
            itemView.itemView.findViewById(R.id.view_active_job_lit_item_ride_icon).setVisibility(View.GONE);
            itemView.itemView.findViewById(R.id.view_active_job_lit_item_destination_icon).setVisibility(View.GONE);
            itemView.mDropOffView.setVisibility(View.GONE);
        }

        // Each bind sets a new listener that replaces the earlier one, so a recycled card does not
        // open the job it showed before. The job is looked up by position at tap time, in whatever
        // array mStampedJobs holds then.
        itemView.mCardViewBackground.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {

                // Opens the tracker for the tapped job's id by adding the fragment through the
                // hosting activity.
                RideTrackerFragment rideTrackerFragment = RideTrackerFragment.newInstance(mStampedJobs[position].mStampedJob.mJob.mId);
                ((CyriDorBase) mContext).addFragment(rideTrackerFragment);
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ActiveJobListItemView(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_active_job_list_item, parent, false));
    }

    /**
     * Stores the map without notifying the adapter, so new tickets show only when rows are next
     * bound, for example after setStampedJobs.
     */
    public void setRideShareTickets(HashMap<Long, RideShareTicket> rideShareTickets) {
        mRideShareTickets = rideShareTickets;
    }

    /**
     * A null list throws NullPointerException in the loop. Collections.sort is stable, so equal
     * ids keep their input order, and the exactly sized array is filled in place by toArray.
     */
    public void setStampedJobs(List<StampedJob> stampedJobs) {

        List<StampedJobWrapper> stampedJobWrapperList = new ArrayList<>();

        for (StampedJob stampedJob : stampedJobs)
            stampedJobWrapperList.add(new StampedJobWrapper(stampedJob));

        Collections.sort(stampedJobWrapperList);

        mStampedJobs = new StampedJobWrapper[stampedJobWrapperList.size()];
        mStampedJobs = stampedJobWrapperList.toArray(mStampedJobs);

        // Rebinds every row, since sorting can move any job.
        notifyDataSetChanged();
    }

    /**
     * A static class, so it holds no reference to the adapter. It finds each view once, so
     * onBindViewHolder only sets them.
     */
    public static class ActiveJobListItemView extends RecyclerView.ViewHolder {

        protected View mHeaderView;
        protected TextView mBookedTextView;
        protected TextAwesome mIsSharedIcon;
        protected TextView mWhenTimeTextView;
        protected TextView mWhenDateTextView;
        protected TextView mStatusTextView;
        protected TextView mPickUpTextView;
        protected LinearLayout mDropOffView;
        protected TextView mDropOffTextView;
        protected CardView mCardViewBackground;

        public ActiveJobListItemView(View itemView) {
            super(itemView);
            mHeaderView = itemView.findViewById(R.id.headerView);
            mBookedTextView = (TextView) itemView.findViewById(R.id.bookedTextView);
            mIsSharedIcon = (TextAwesome) itemView.findViewById(R.id.isSharedIcon);
            mWhenTimeTextView = (TextView) itemView.findViewById(R.id.view_active_job_list_item_time);
            mWhenDateTextView = (TextView) itemView.findViewById(R.id.view_active_job_list_item_date);
            mStatusTextView = (TextView) itemView.findViewById(R.id.statusTextView);
            mPickUpTextView = (TextView) itemView.findViewById(R.id.pickUpTextView);
            mDropOffView = (LinearLayout) itemView.findViewById(R.id.dropOffView);
            mDropOffTextView = (TextView) itemView.findViewById(R.id.dropOffTextView);
            mCardViewBackground = (CardView) itemView.findViewById(R.id.view_active_job_list_item_card);
        }

        public void update(StampedJobWrapper stampedJobWrapper) {

        }

    }

    public class StampedJobWrapper implements Comparable<StampedJobWrapper> {

        public StampedJob mStampedJob;

        public StampedJobWrapper(StampedJob stampedJob) {
            mStampedJob = stampedJob;
        }

        // Highest job id first
        @Override
        public int compareTo(StampedJobWrapper stampedJobWrapper) {

            // Sorts in descending order of id. For ids 7 against 9 this returns 1, so 9 sorts
            // before 7, and equal ids return 0.
            if (this.mStampedJob.mJob.mId < stampedJobWrapper.mStampedJob.mJob.mId)
                return 1;
            else if (this.mStampedJob.mJob.mId > stampedJobWrapper.mStampedJob.mJob.mId)
                return -1;
            else
                return 0;
        }
    }

}
