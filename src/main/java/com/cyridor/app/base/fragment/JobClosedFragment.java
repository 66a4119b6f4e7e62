/*
 * Shows the user's closed jobs in a recycler list, with an info card in place of the list when
 * there are none and a progress bar until the first update. onCreateView builds the views in their
 * loading look: list attached, info card hidden, spinner shown. updateList, which
 * MyBookingsFragment calls, filters the jobs tracker's stamped jobs down to those not open, shows
 * either the list or the card, and hides the spinner. updateList does nothing until onCreateView
 * has set mApp and while the client session is closed.
 */
package com.cyridor.app.base.fragment;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.cyridor.app.R;
import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.base.fragment.adapter.JobClosedListRecyclerAdapter;
import com.cyridor.app.base.fragment.widget.CustomRecyclerView;
import com.cyridor.app.managers.MyJobsTracker;

import java.util.ArrayList;

public class JobClosedFragment extends Fragment {
    private JobClosedListRecyclerAdapter mClosedListAdapter;
    private CustomRecyclerView mClosedListView;
    private CardView mInfoCardView;
    private ProgressBar mProgressBar;
    private CyriDorAppBase mApp;

    public JobClosedFragment() {
    }

    public static JobClosedFragment newInstance() {
        return new JobClosedFragment();
    }

    /**
     * Returns the row for pos from a ListView. If the row is on screen, its child view is reused;
     * otherwise the adapter builds a fresh view with no recycled view. Example: first visible 10
     * and 5 children gives last 14, so pos 12 returns child index 2 and pos 20 returns
     * adapter.getView(20, null, listView).
     */
    public View getViewByPosition(int pos, ListView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition) {
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getActivity() == null) {
            return;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast requires the app's Application class to be CyriDorAppBase; mApp being non-null
        // is what later allows updateList to run.
        mApp = (CyriDorAppBase) getActivity().getApplication();

        View rootView = inflater.inflate(R.layout.fragment_bookings_closed, null);

        mClosedListAdapter = new JobClosedListRecyclerAdapter(getActivity());
        mClosedListView = (CustomRecyclerView) rootView.findViewById(R.id.closedBookingsListView);
        mClosedListView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // New rows fade in over 300 ms when the adapter adds them.
        mClosedListView.getItemAnimator().setAddDuration(300);
        mClosedListAdapter = new JobClosedListRecyclerAdapter(getActivity());
        mClosedListView.setAdapter(mClosedListAdapter);

        mInfoCardView = (CardView) rootView.findViewById(R.id.fragment_bookings_closed_info_layout);
        mInfoCardView.setVisibility(View.GONE);

        mProgressBar = (ProgressBar) rootView.findViewById(R.id.fragment_bookings_closed_progressbar);
        // Tints the spinner's indeterminate drawable with a fixed color in MULTIPLY mode.
        mProgressBar.getIndeterminateDrawable().setColorFilter(0x44444444, PorterDuff.Mode.MULTIPLY);
        // The spinner stays visible until updateList completes once with an open session.
        mProgressBar.setVisibility(View.VISIBLE);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * The mApp check also protects the view fields, because mApp and those views are set together
     * in onCreateView. If a tracker update arrives before the view exists, the call is skipped.
     */
    public void updateList() {
        if(mApp != null && mApp.getClientSessionManager().isSessionOpen()) {

            ArrayList<MyJobsTracker.StampedJob> jobs = mApp.getBookerManager().getMyJobsTracker().getStampedJobs();
            ArrayList<MyJobsTracker.StampedJob> jobsClosed = new ArrayList<>();

            // A job counts as closed when its mJob reports not open; order from the tracker is
            // kept.
            for(MyJobsTracker.StampedJob j : jobs){
                if(!j.mJob.isOpen()){
                    jobsClosed.add(j);
                }
            }

            // With no closed jobs the adapter is not given the empty list; the list is simply
            // hidden behind the info card.
            if (jobsClosed.size() > 0) {
                //Hide info card
                mClosedListAdapter.setStampedJobs(jobsClosed);
                mInfoCardView.setVisibility(View.GONE);
                mClosedListView.setVisibility(View.VISIBLE);
            } else {
                //Show info card
                mInfoCardView.setVisibility(View.VISIBLE);
                mClosedListView.setVisibility(View.GONE);
            }

            mProgressBar.setVisibility(View.GONE);
        }
    }
}
