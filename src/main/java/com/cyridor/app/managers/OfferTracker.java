/*
 * Tracks the state of a single pending job offer from server updates and notifies listeners when
 * it changes. While an offer id is set, this tracker's UpdateSubscriber is registered on the
 * shared pending-jobs IntervalUpdater. update applies each "pjob" delta and resets the offer id to
 * 0, which unregisters the subscriber, as soon as an update lacks a matching pending offer.
 */
package com.cyridor.app.managers;

import com.cyridor.devicetracker.datatypes.JobOfferDelta;
import com.cyridor.devicetracker.datatypes.JobOfferDefs;
import com.cyridor.devicetracker.datatypes.JobOfferState;
import com.cyridor.util.IntervalUpdater;
import com.cyridor.util.UpdateSubscriber;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class OfferTracker
{
	IntervalUpdater mPendingUpdater;
	
	public final static int
		OFFER_EVENT_UPDATED = 1 
		;
	
	/**
	 * This is the handle that setOfferId adds to or removes from the pending updater.
	 */
	UpdateSubscriber mUpdateSubscriber = new UpdateSubscriber(2000);
	
	JobOfferState mJobOfferState = new JobOfferState();
	ArrayList<OfferListener> mListeners = new ArrayList<OfferListener>();
	
	public OfferTracker(IntervalUpdater pendingJobUpdater)
	{
		mPendingUpdater = pendingJobUpdater;
	}
	
	private void notifyEvent(int type)
	{
		for (OfferListener el: mListeners)
		{
			el.onOfferEvent(type);
		}
	}
	
	public JobOfferState getJobOfferState()
	{
		return mJobOfferState;
	}
	
	public void setOfferId(int offerId)
	{
		// A call with the current id does nothing, so setOfferId(0) on an offer that is already
		// cleared neither unregisters nor notifies.
		if (mJobOfferState.mOfferId != offerId)
		{
			mJobOfferState.setOfferId(offerId);
			
			if (offerId != 0)
			{
				mPendingUpdater.addUpdateSubscriber(mUpdateSubscriber);
			}
			else
			{
				mPendingUpdater.removeUpdateSubscriber(mUpdateSubscriber);
			}
			
			notifyEvent(OFFER_EVENT_UPDATED);
		}
	}
	
	public void subscribe(OfferListener listener)
	{
		if (!mListeners.contains(listener))
		{
			mListeners.add(listener);
		}
	}
	
	public void unsubscribe(OfferListener listener)
	{
		mListeners.remove(listener);
	}
	
	public void update(JSONObject update)
	{
		JobOfferDelta jobOfferDelta = null;
		
		try 
		{
			// A missing or non-object "pjob" leaves jobOfferDelta null, which clears the offer
			// below.
			JSONObject pjob = update.optJSONObject("pjob");
			if (pjob != null)
			{
				jobOfferDelta = new JobOfferDelta(pjob);
				mJobOfferState.applyDelta(jobOfferDelta);
				notifyEvent(OFFER_EVENT_UPDATED);
			}
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		
		// keep the offer only while the delta matches it and it is still in state 0
		if 	(
				(jobOfferDelta == null) ||
				(jobOfferDelta.mOfferId != mJobOfferState.mOfferId) ||
				((mJobOfferState.mState != JobOfferDefs.OFFERSTATE_PENDING))
			)
		{
			setOfferId(0);
		}
	}
	
	public interface OfferListener
	{
		public void onOfferEvent(int event);
	}
}
