/*
 * Keeps a per-session cache of the client's jobs and ride-share tickets, filled by polling a
 * booking service. Two IntervalUpdaters drive the polling. One asks every 15000 for open jobs
 * changed since the last server timestamp, and the other asks every 60000 for estimated job times.
 * Each runner stops its updater once the session is closed, and a session-open event restarts job
 * polling. Replies arrive through handleSuccess or handleFailure, which merge data through
 * updateJobs and updateJob and pass the ticket back to the matching updater, after which listeners
 * receive JOBEVENT_UPDATED or JOBEVENT_TIMINGUPDATED.
 */
package com.cyridor.app.managers;

import android.os.Handler;
import android.util.Log;

import com.cyridor.app.util.JSONMapper;
import com.cyridor.devicetracker.datatypes.BaseJob;
import com.cyridor.devicetracker.datatypes.ClientJob;
import com.cyridor.devicetracker.datatypes.RideShareTicket;
import com.cyridor.devicetracker.protocol.json.JSONBookerInterface;
import com.cyridor.passenger.app.map.live.AssignedVehicleInfoMap;
import com.cyridor.services.BookerService;
import com.cyridor.util.IntervalUpdater;
import com.cyridor.util.UpdateSubscriber;
import com.cyridor.web.JSONResponseListener;
import com.cyridor.web.NetErrorHandler;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyJobsTracker implements JSONResponseListener, ClientSessionManager.ClientSessionListener
{	
	ClientSessionManager mSessionManager;
	BookerService mBookerService;
	IntervalUpdater mJobsUpdater;
	IntervalUpdater mTimingsUpdater;
	AssignedVehicleInfoMap mAssignedVehicleInfoMap;
	
	/**
	 * Set when a received job had to be dropped or evicted as incomplete; it is consumed by
	 * recoverFromIncompleteJobs after the next batch.
	 */
	private boolean mNeedToRecover = false;
	/**
	 * Counts recovery requests for the lifetime of the tracker and is never reset, so after 50
	 * requests no further ones are sent.
	 */
	int mRecoverAttempts = 0;
	
	Handler mHandler = new Handler();
	ArrayList<JobTrackerListener> mListeners;
	
	public final static int 
		JOBEVENT_UPDATED = 1,
		JOBEVENT_TIMINGUPDATED = 2
		;
	
	IntervalUpdater.TicketRunner mOpenJobsRunner = new IntervalUpdater.TicketRunner()
	{
		@Override
		public void run(Integer ticket) 
		{
			if (mSessionManager.isSessionOpen())
			{
				// mTimestamp is the "ts" of the previous open-jobs reply, or 0 after construction
				// or a closed session, so the request asks for changes since then.
				mBookerService.getOpenJobs(mTimestamp, MyJobsTracker.this, ticket);
			}
			else
			{
				mJobsUpdater.stop();
			}
		}
	};
	
	IntervalUpdater.TicketRunner mOpenJobTimesRunner = new IntervalUpdater.TicketRunner()
	{
		@Override
		public void run(Integer ticket) 
		{
			if (mSessionManager.isSessionOpen())
			{
				mBookerService.getOpenJobTimes(MyJobsTracker.this,ticket);
			}
			else
			{
				mTimingsUpdater.stop();
			}
		}
	};
	
	public MyJobsTracker(ClientSessionManager sessionManager, BookerService bookerService, NetErrorHandler netErrorHandler)
	{
		mListeners = new ArrayList<JobTrackerListener>();
		mSessionManager = sessionManager;
		mBookerService = bookerService;
		mAssignedVehicleInfoMap = new AssignedVehicleInfoMap(netErrorHandler);
		mJobsUpdater = new IntervalUpdater(mHandler, 15000, mOpenJobsRunner);
		mTimingsUpdater = new IntervalUpdater(mHandler, 60000, mOpenJobTimesRunner);
		
		mSessionManager.subscribe(this);
	}
	
	
	
	private void notifyJobEvent(int type, long routeId)
	{
		for (JobTrackerListener el : mListeners)
		{
			el.onJobsEvent(type, routeId);
		}
	}
	
	/**
	 * Sends one full open-jobs request with timestamp 0 and a null ticket, so handleSuccess merges
	 * it without calling doContinue. The flag is cleared before the reply arrives, and updateJob
	 * sets it again if jobs are still incomplete.
	 */
	private void recoverFromIncompleteJobs()
	{
		if ((mNeedToRecover) && (mRecoverAttempts < 50))
		{
			mBookerService.getOpenJobs(0,this,null); 
			mNeedToRecover = false;
			
			mRecoverAttempts++;
		}
	}
	
	private void updateRideShareTickets(JSONArray rideShareTickets)
	{
		try 
		{
			for (int i=0; i< rideShareTickets.length(); i++)
			{
				JSONObject el = rideShareTickets.getJSONObject(i);
				// Tickets are keyed by job_id, so a later ticket for the same job replaces the
				// earlier one. A parse error ends the loop, and tickets stored before it are kept.
				RideShareTicket t = JSONMapper.fromJSON(el, RideShareTicket.class);
				mRideshareTickets.put(t.job_id, t);
			}
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
	}
	
	public void addJobTimesSubscriber(UpdateSubscriber subscriber)
	{
		mTimingsUpdater.addUpdateSubscriber(subscriber);
	}
	
	public VehicleInfoMap getAssignedVehicleInfoMap()
	{
		return mAssignedVehicleInfoMap;
	}

	public void getClosedJobs() 
	{
		mBookerService.getClosedJobs(this, null);
	}

	public RideShareTicket getRideShareTicket(long jobId) 
	{
		return mRideshareTickets.get(jobId);
	}

	public StampedJob getStampedJob(long jobId)
	{
		StampedJob job = mJobMap.get(jobId);
		if ((job != null) && (job.mJob.isComplete())) // important to check if job is complete. update job requires not complete jobs to also be updated
		{
			return job;
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Builds a new list on each call holding only complete jobs, in HashMap iteration order.
	 */
	public ArrayList<StampedJob> getStampedJobs()
	{
		ArrayList<StampedJob> jobs = new ArrayList<StampedJob>();
		for (StampedJob el: mJobMap.values())
		{
			if (el.mJob.isComplete())
			{
				jobs.add(el);
			}
		}
		return jobs;
	}
	
	@Override
	public int handleFailure(String method, Object ticket, int e) 
	{
		JSONBookerInterface.Method m  = JSONBookerInterface.Method.getFromName(method);
		
		switch (m)
		{
		case GET_OPENJOBS:
			// Failures return the ticket just as successes do, so the updater gets doContinue for
			// each ticketed request whatever its outcome.
			mJobsUpdater.doContinue((Integer) ticket);
			break;
		case GET_OPENJOBTIMES:
			mTimingsUpdater.doContinue((Integer) ticket);
			break;
		default:
			break;
			
		}
		
		return e;
	}

	@Override
	public void handleSuccess(String methodString, Object ticket, JSONObject result) 
	{
		JSONBookerInterface.Method m  = JSONBookerInterface.Method.getFromName(methodString);
		
		switch (m)
		{
		case GET_CLOSEDJOBS:
			try 
			{
				// Closed jobs are merged with the current open-jobs timestamp, so a cached job is
				// only overwritten if it was stamped earlier than that.
				updateJobs(result.getJSONArray("jobs"), mTimestamp);
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
			break;
			
		case GET_OPENJOBTIMES:
			try 
			{
				updateJobTimes(result.getJSONArray("jobs"));
				mTimingsUpdater.doContinue((Integer) ticket);
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
			break;
			
		case GET_OPENJOBS:
			try 
			{
				if (result.has("rideshare_tickets"))
				{
					updateRideShareTickets(result.getJSONArray("rideshare_tickets"));
				}
				
				// If "ts" or "jobs" is missing, the JSONException skips the merge and the
				// doContinue call below.
				mTimestamp = result.getLong("ts");

				updateJobs(result.getJSONArray("jobs"), mTimestamp);
				
				// A null ticket marks the recovery request from recoverFromIncompleteJobs, which
				// the polling updater did not issue.
				if (ticket != null)
				{
					mJobsUpdater.doContinue((Integer) ticket);
				}

			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}

			break;
		default:
			break;
		}
	}

	public boolean hasRideShareTicket(long jobId) 
	{
		return mRideshareTickets.containsKey(jobId);
	}
	
	public boolean isOld()
	{
		// True while the session is open and the last server timestamp lags the clock by more than
		// 120000. For example, at now = 1,000,000 and mTimestamp = 870,000, the check 930,000 <
		// 940,000 is true. A timestamp of 0 is always old while the session is open.
		return ((mSessionManager.isSessionOpen()) && (mTimestamp + 60000 < (System.currentTimeMillis() - 60000)));
	}
	@Override
	public void onClientSessionEvent(int event, Object data) 
	{
		// 11: session state changed; drop cached jobs once the session is closed, poll while it is open
		if (event == ClientSessionManager.EVENT_SESSIONUPDATE)
		{
			// Resetting mTimestamp to 0 makes the first fetch of the next session a full one.
			if (!mSessionManager.isSessionOpen())
			{
				mTimestamp = 0;
				mJobMap.clear();
			}
			else
			{
				mJobsUpdater.start(false);
			}
		}
	}
	
	public void refresh()
	{
		if (mSessionManager.isSessionOpen())
		{
			// Runs a fetch at once, outside the schedule, with a fresh ticket from
			// mJobRunnerTicket that the reply later passes to mJobsUpdater.doContinue.
			mOpenJobsRunner.run(mJobRunnerTicket++);
		}
	}
	
	public void removeJobTimesSubscriber(UpdateSubscriber subscriber)
	{
		mTimingsUpdater.removeUpdateSubscriber(subscriber);
	}
	
	public void subscribe(JobTrackerListener listener)
	{
		if (!mListeners.contains(listener))
		{
			mListeners.add(listener);
		}
	}
	
	public void unsubscribe(JobTrackerListener listener)
	{
		mListeners.remove(listener);
	}
	
	public boolean updateJob(JSONObject json_job, long timestamp, boolean raiseEvent)
	{
		try 
		{
			ClientJob job = new ClientJob(json_job);
			// optInt yields 0 when "tzo" is absent, so hasTzo tells a real zero offset apart from
			// a missing one.
			boolean hasTzo = json_job.has("tzo");
			int tzo = json_job.optInt("tzo");
			
			return updateJob(job,hasTzo,tzo,timestamp,raiseEvent);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			return false;
		}
		
	}
	public void updateJobTimes(JSONArray jobs)
	{
		for (int i = 0; i< jobs.length(); i++)
		{
			try 
			{
				JSONObject jobObject = jobs.getJSONObject(i);
				// The job is parsed only to read its id. Jobs not in the cache are skipped, and a
				// missing "ewhen" stores 0.
				BaseJob job = new ClientJob(jobObject);
				StampedJob stampedJob = mJobMap.get(job.mId);
				
				if (stampedJob != null)
				{
					stampedJob.mEstimatedWhen = jobObject.optLong("ewhen");
				}
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
		}
		
		notifyJobEvent(JOBEVENT_TIMINGUPDATED,0);
	}
	
	public boolean updateJobs(JSONArray jobs, long timestamp)
	{
		boolean hasUpdates = false;
		for (int i=0; i< jobs.length(); i++)
		{
			try 
			{
				boolean changed = updateJob(jobs.getJSONObject(i), timestamp, false);
				// Once any job changes, hasUpdates stays true.
				if ((changed) || (hasUpdates))
				{
					hasUpdates = true;
				}
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
		}
		
		// Listeners are notified with id 0 after every batch, even when nothing changed.
		notifyJobEvent(JOBEVENT_UPDATED,0);
		
		recoverFromIncompleteJobs();
		return hasUpdates;
	}
	
	public boolean updateJob(ClientJob job, boolean hasTzo, int tzo, long timestamp, boolean raiseEvent)
	{
		boolean updated = false;
		
		StampedJob stampedJob = mJobMap.get(job.mId);
		
		if (stampedJob == null)
		{
			// A new job is cached when it is complete and unscheduled, or when it carries "tzo".
			// An incomplete job that has "tzo" is therefore stored, but getStampedJob and
			// getStampedJobs hide it.
			if ((!job.isComplete() || job.mScheduledWhen != 0) && !hasTzo)
			{
				// incomplete or scheduled job without a time zone offset. Omit and recover later
				mNeedToRecover = true;
				
				
				
				Log.i(MyJobsTracker.class.getName(), "received incomplete job! id: " + job.mId);
			}
			else
			{
				// no existing job found; add it
				updated = true;
				stampedJob = new StampedJob(job,tzo, timestamp);
				mJobMap.put(job.mId, stampedJob);
			}
		}
		else 
		{
			// Equal or older timestamps are ignored, so replaying a batch that has the same
			// timestamp reports no change.
			if (stampedJob.mUpdateTimestamp < timestamp)
			{
				stampedJob.mJob.update(job);
				stampedJob.mUpdateTimestamp = timestamp;
				
				// If the merge leaves the job incomplete, the job is evicted and recovery is
				// flagged, so the next updateJobs batch asks again for the full job list.
				if (!stampedJob.mJob.isComplete())
				{
					mJobMap.remove(job.mId);
					
					mNeedToRecover = true;
				}
				
				updated = true;
			}
		}
		
		if ((updated) && (raiseEvent))
		{
			notifyJobEvent(JOBEVENT_UPDATED, job.mId);
		}
		
		return updated;
	}
	
	private HashMap<Long, StampedJob> mJobMap = new HashMap<Long, StampedJob>();
	private HashMap<Long, RideShareTicket> mRideshareTickets = new HashMap<Long, RideShareTicket>();
	
	/**
	 * Pairs a cached job with its time zone offset, the timestamp of the reply that last changed
	 * it, and the latest "ewhen" estimate.
	 */
	public class StampedJob
	{
		public ClientJob mJob;
		
		public int mTimeZoneOffset = 0;
		long mUpdateTimestamp = 0;
		
		public long mEstimatedWhen = 0;
		
		
		StampedJob(ClientJob job, int timeZoneOffset, long updateTimestamp)
		{
			mJob = job;
			// For example, tzo 120 becomes 7,200,000 and tzo -300 becomes -18,000,000.
			mTimeZoneOffset = timeZoneOffset * 60000; // the server's "tzo" is in minutes, the formatters add milliseconds
			mUpdateTimestamp = updateTimestamp;
		}
	}
	
	
	public interface JobTrackerListener
	{
		public void onJobsEvent(int type, long id);
	}

	
	/**
	 * refresh increments this to produce ticket values for manual fetches.
	 */
	int mJobRunnerTicket = 0;
	long mTimestamp = 0;
}
