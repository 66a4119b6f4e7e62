/*
 * Polls the booker service for pending-job updates while the client session is open, using an
 * IntervalUpdater whose tickets let stale replies be spotted. Each valid reply, whether success or
 * failure, schedules the next poll. Each valid success stores the server timestamp and passes the
 * response to the offer and active-job trackers, which share the same updater. The timestamp from
 * one reply is sent with the next request.
 */
package com.cyridor.app.managers;

import android.os.Handler;

import com.cyridor.devicetracker.protocol.json.JSONBookerInterface;
import com.cyridor.services.BookerService;
import com.cyridor.util.IntervalUpdater;
import com.cyridor.web.JSONResponseListener;

import org.json.JSONException;
import org.json.JSONObject;

public class PendingTracker {
	public static final int PENDINGJOB_EVENT_PENDINGUPDATED = 1;
	
	public interface PendingJobListener {
		public void onPendingJobEvent(int event);
	}
	
	ClientSessionManager mSessionManager;
	BookerService mBookerService;
	Handler mHandler;
	MyJobsTracker mMyJobsTracker;
	
	IntervalUpdater mPendingUpdater;
	OfferTracker mOfferTracker;
	ActiveJobTracker mActiveJobTracker;
	
	public PendingTracker(ClientSessionManager sessionManager, BookerService bookerService, MyJobsTracker myJobsTracker, LiveManager liveManager) {
		mHandler = new Handler();
		mSessionManager = sessionManager;
		mBookerService = bookerService;
		mMyJobsTracker = myJobsTracker;
		
		// mRunner and mResponseListener are field initializers, which Java runs before this
		// constructor body, so mRunner is already set here.
		mPendingUpdater = new IntervalUpdater(mHandler,0, mRunner);
		mOfferTracker = new OfferTracker(mPendingUpdater);
		mActiveJobTracker = new ActiveJobTracker(liveManager, myJobsTracker, mPendingUpdater);

		
	}
	
	IntervalUpdater.TicketRunner mRunner = new IntervalUpdater.TicketRunner() {

		@Override
		public void run(Integer ticket) {
			if(mSessionManager.isSessionOpen()) {
			 // The ticket is passed along so the listener can tell whether the reply belongs to
			 // the current run.
			 mBookerService.getPendingJob(mActiveJobTracker.getTargetJobId(), mActiveJobTracker.getTimestamp(), mTimestamp, mResponseListener, ticket);

			} else {
				// A closed session stops polling and sends no request.
				mPendingUpdater.stop();
			}
		
		}
	};
	
	JSONResponseListener mResponseListener = new JSONResponseListener() {
		@Override
		public int handleFailure(String method, Object ticket, int code) {
			switch(JSONBookerInterface.Method.getFromName(method)) {
				case GET_PENDINGJOB: {
					Integer i = (Integer) ticket;
					// A failure on a valid ticket still schedules the next poll; replies with
					// stale tickets are ignored.
					if(mPendingUpdater.isTicketValid(i)) {
						mPendingUpdater.doContinue(i);
					}
				
					break;
				}
				default: {
					break;
				}
			}
			return code;
		}

		@Override
		public void handleSuccess(String method, Object ticket, JSONObject response) {

			switch(JSONBookerInterface.Method.getFromName(method)) {
			
				case GET_PENDINGJOB: {
				
					Integer i = (Integer) ticket;
					// A reply with a stale ticket is dropped without updating the trackers.
					if(mPendingUpdater.isTicketValid(i)) {
						handlePendingUpdate(response);
						mPendingUpdater.doContinue(i);
					}
				}
				
					break;
				default: {
					break;
				}
			
			}
		}
	};
	
	public ActiveJobTracker getActiveJobTracker() {
		return mActiveJobTracker;
	}
	
	public OfferTracker getOfferTracker() {
		return mOfferTracker;
	}
	

	/**
	 * Stays 0 until the first successful reply and is set only from "ts".
	 */
	long mTimestamp = 0;
	
	void handlePendingUpdate(JSONObject response) {
		try {
			// A missing "ts" throws before either tracker is updated, so that reply changes
			// nothing, but polling still continues.
			mTimestamp = response.getLong("ts");
			
			mOfferTracker.update(response);
			mActiveJobTracker.update(response);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
}
