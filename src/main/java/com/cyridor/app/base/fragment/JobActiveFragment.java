/*
 * Lists the signed-in user's open jobs with any ride-share tickets, showing a progress spinner
 * until updateList first runs. onCreateView builds the list, hides the info card and shows the
 * spinner; updateList filters the jobs tracker's stamped jobs down to open ones and hands them
 * with their tickets to the adapter, or shows the info card when none are open. getViewByPosition
 * returns a visible ListView row, or has the adapter build a new view for a position off screen.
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
import com.cyridor.app.base.fragment.adapter.JobActiveListRecyclerAdapter;
import com.cyridor.app.base.fragment.widget.CustomRecyclerView;
import com.cyridor.app.managers.MyJobsTracker;
import com.cyridor.devicetracker.datatypes.RideShareTicket;

import java.util.ArrayList;
import java.util.HashMap;

public class JobActiveFragment extends Fragment {

	private CyriDorAppBase mApp;
	private CardView mInfoCardView;
	private CustomRecyclerView mActiveListView;
	private JobActiveListRecyclerAdapter mActiveListAdapter;
	private ProgressBar mProgressBar;

	public static JobActiveFragment newInstance() {
		return new JobActiveFragment();
	}
	
	//Helper for getView
	public View getViewByPosition(int pos, ListView listView) {
	    final int firstListItemPosition = listView.getFirstVisiblePosition();
	    final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

	    if (pos < firstListItemPosition || pos > lastListItemPosition ) {
	        return listView.getAdapter().getView(pos, null, listView);
	    } else {
	        final int childIndex = pos - firstListItemPosition;
	        return listView.getChildAt(childIndex);
	    }
	}

	public void onActivityCreated(Bundle aSavedInstance) {
		super.onActivityCreated(aSavedInstance);

		if ( getActivity() == null ) {
			return;
		}
	}

	@Override
	public View onCreateView(LayoutInflater aInflator, ViewGroup aContainer, Bundle aSavedInstance)
	{
		mApp = ((CyriDorAppBase)getActivity().getApplication());

		View pView = aInflator.inflate(R.layout.fragment_bookings_active, null);

		mActiveListView = (CustomRecyclerView) pView.findViewById(R.id.activeBookingsListView);
		mActiveListView.setLayoutManager(new LinearLayoutManager(getActivity()));
		mActiveListView.getItemAnimator().setAddDuration(300);

		mActiveListAdapter = new JobActiveListRecyclerAdapter(getActivity());
		mActiveListView.setAdapter(mActiveListAdapter);

		mInfoCardView = (CardView)pView.findViewById(R.id.fragment_bookings_active_info_layout);
		mInfoCardView.setVisibility(View.GONE);

		mProgressBar = (ProgressBar) pView.findViewById(R.id.fragment_bookings_active_progressbar);
		// Tints the spinner by multiplying its drawable with a translucent grey.
		mProgressBar.getIndeterminateDrawable().setColorFilter( 0x44444444, PorterDuff.Mode.MULTIPLY);
		mProgressBar.setVisibility(View.VISIBLE);
		
		

		return pView;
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
	 * Does nothing until onCreateView sets mApp. After that the spinner is hidden on each call,
	 * even when no session is open, in which case the list and info card are left as they were.
	 */
	public void updateList() {

		if (mApp != null) {
			mProgressBar.setVisibility(View.GONE);

			//Set up list
			if (mApp.getClientSessionManager().isSessionOpen()) {
				ArrayList<MyJobsTracker.StampedJob> pAllJobs = mApp.getBookerManager().getMyJobsTracker().getStampedJobs();

				ArrayList<MyJobsTracker.StampedJob> pStampedJobsFiltered = new ArrayList<MyJobsTracker.StampedJob>();
				// Keyed by job id and holding entries only for open jobs that have a ticket.
				HashMap<Long, RideShareTicket> pRideShareTickets = new HashMap<Long, RideShareTicket>();
				for( MyJobsTracker.StampedJob pStampedJob: pAllJobs ) {
					if (pStampedJob.mJob.isOpen()) {
						pStampedJobsFiltered.add(pStampedJob);

						if (mApp.getBookerManager().getMyJobsTracker().hasRideShareTicket(pStampedJob.mJob.mId)) {
							pRideShareTickets.put(pStampedJob.mJob.mId, mApp.getBookerManager().getMyJobsTracker().getRideShareTicket(pStampedJob.mJob.mId));
						}
					}
				}

				if (pStampedJobsFiltered.size() > 0) {
					// Tickets are handed to the adapter before the jobs list.
					mActiveListAdapter.setRideShareTickets(pRideShareTickets);
					mActiveListAdapter.setStampedJobs(pStampedJobsFiltered);
					mInfoCardView.setVisibility(View.GONE);
					mActiveListView.setVisibility(View.VISIBLE);
				}
				else {
					// With no open jobs the list is hidden and the info card is shown.
					mInfoCardView.setVisibility(View.VISIBLE);
					mActiveListView.setVisibility(View.GONE);
				}
			}
		}

	}
}
