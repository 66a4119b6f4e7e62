/*
 * Tracks one client job and its assigned vehicle from JSON payloads and exposes that vehicle as a
 * live map source. setTargetJobId subscribes to or unsubscribes from the interval updater and
 * seeds the timestamp from MyJobsTracker. update then parses each payload, forwards job data to
 * MyJobsTracker, keeps a single vehicle location, and fires JOB_UPDATED or VEHICLE_UPDATED events.
 * Company and vehicle details come from the job tracker's assigned-vehicle map, images from the
 * live manager.
 */
package com.cyridor.app.managers;

import com.cyridor.devicetracker.datatypes.ClientJob;
import com.cyridor.devicetracker.datatypes.FixCoords;
import com.cyridor.devicetracker.datatypes.VehicleInfo;
import com.cyridor.devicetracker.datatypes.VehicleLocation;
import com.cyridor.live.LiveImageSource;
import com.cyridor.passenger.app.map.live.LiveSource;
import com.cyridor.passenger.core.event.SubjectEventManager;
import com.cyridor.util.IntervalUpdater;
import com.cyridor.util.UpdateSubscriber;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActiveJobTracker implements LiveSource
{
	// If target job ID is set, track that job, otherwise track "active" job.
	long 						mTargetJobId = 0;
	
	LiveManager					mLiveManager;

	IntervalUpdater				mUpdater;
	MyJobsTracker				mJobTracker;
	VehicleInfoMap 	            mAssignedVehicleInfoMap;

	/**
	 * Timestamp of the latest payload's "ts"; zeroed when the target changes and passed with every
	 * job update.
	 */
	long						mTimestamp = 0;
	ArrayList<VehicleLocation>	mVehicleLocations = new ArrayList<VehicleLocation>();
	
	/**
	 * Registered with the updater when a nonzero target is set, removed when the target becomes 0.
	 */
	UpdateSubscriber			mUpdateSubsciber = new UpdateSubscriber(2000); 

	private ActiveJobTrackerEventManager activeJobTrackerEventManager = new ActiveJobTrackerEventManager();
	private LiveSourceEventManager liveSourceEventManager = new LiveSourceEventManager();

	public enum ActiveJobTrackerEvent {
		JOB_UPDATED,
		VEHICLE_UPDATED
	}

	public class ActiveJobTrackerEventManager extends SubjectEventManager<ActiveJobTrackerEvent> { }

	public ActiveJobTracker(LiveManager liveManager, MyJobsTracker jobTracker, IntervalUpdater updater)
	{
		mLiveManager = liveManager;
		mUpdater = updater;		
		mJobTracker = jobTracker;
        mAssignedVehicleInfoMap = mJobTracker.getAssignedVehicleInfoMap();
	}
	
	public void setTargetJobId(long jobId)
	{
		// An unchanged id does nothing, so repeated calls neither re-add the subscriber nor wipe
		// vehicle locations.
		if(mTargetJobId != jobId)
		{
			mTargetJobId = jobId;
			mTimestamp = 0;
			
			if(mTargetJobId != 0)
			{
				mUpdater.addUpdateSubscriber(mUpdateSubsciber);
                // Starts from the stored timestamp of that job if MyJobsTracker has it; otherwise
                // stays 0.
                MyJobsTracker.StampedJob sjob = mJobTracker.getStampedJob(mTargetJobId);
                if (sjob != null) {
                    mTimestamp = sjob.mUpdateTimestamp;
                }
			}
			else
			{
				mUpdater.removeUpdateSubscriber(mUpdateSubsciber);
			}
			
			// Held locations belong to the previous target's vehicle, so any change drops them.
			mVehicleLocations.clear();
		}
	}
	
	private void reset()
	{
		if(mTargetJobId == 0)
		{
			mUpdater.removeUpdateSubscriber(mUpdateSubsciber);
		}
    }
	
	public void update(JSONObject data)
	{
		try {
            // A missing or non-numeric "ts" throws here, before anything in the payload is
            // applied; the exception is only printed.
            mTimestamp = data.getLong("ts");
			JSONObject jactive = data.optJSONObject("active");
			
			if(jactive != null)
			{
				JSONObject jjob = jactive.optJSONObject("job");

				if(jjob != null)
				{
					// updateJob already fires VEHICLE_UPDATED, so a job entry produces
					// VEHICLE_UPDATED and then JOB_UPDATED.
					updateJob(new ClientJob(jjob), mTimestamp);

					getEventManager().notifyEvent(ActiveJobTrackerEvent.JOB_UPDATED);
				}

				JSONArray jvloc = jactive.optJSONArray("vloc");
				
				if(jvloc != null)
				{
					updateVehicleLocation(new VehicleLocation(jvloc,new FixCoords(0,0)));

					getEventManager().notifyEvent(ActiveJobTrackerEvent.VEHICLE_UPDATED);
				}
			}
			else
			{
				// Without an "active" block the subscriber is removed only when no target job is
				// set; vehicle locations are kept.
				reset();
			}

			// Applied even when "active" is absent, with the same payload timestamp.
			JSONObject jcjob = data.optJSONObject("cjob");

			if(jcjob != null)
			{
                mJobTracker.updateJob(jcjob, mTimestamp, true);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	private void updateJob(ClientJob cjob, long timestamp)
	{
		mJobTracker.updateJob(cjob, false, 0, timestamp, true);

		getEventManager().notifyEvent(ActiveJobTrackerEvent.VEHICLE_UPDATED);
    }
	
	private void updateVehicleLocation(VehicleLocation vehicleLocation)
	{
		// Currently, only handle one active vehicle at a time
		if(mVehicleLocations.size() > 0)
		{
			// Keeps at most one entry: a stored (company 3, vehicle 7) updated by (3, 7) just gets
			// a new mLocation, while (3, 8) replaces the whole entry.
			VehicleLocation vlocation = mVehicleLocations.get(0);
            if ((vlocation.mCompanyId != vehicleLocation.mCompanyId) || (vlocation.mVehicleId != vehicleLocation.mVehicleId)) {
                // Wrong vehicle, replace
                mVehicleLocations.clear();
                mVehicleLocations.add(vehicleLocation);
            } else {
                // Same vehicle, just update location
                vlocation.mLocation = vehicleLocation.mLocation;
            }
		} else {
			mVehicleLocations.add(vehicleLocation);			
        }
    }

    public long getTargetJobId() {
		return mTargetJobId;
    }
	
	/*
	 * LiveSource implementation
	 */
	@Override
	public LiveImageSource getImageSource()
	{
		return mLiveManager.getImageSource();
	}

	@Override
	public VehicleInfoMap.CompanyInfo getCompanyInfo(int comp)
	{
        return mAssignedVehicleInfoMap.getCompanyInfo(comp);
	}
	@Override
	public VehicleInfo getVehicleInfo(int comp, int veh) {
        return mAssignedVehicleInfoMap.getVehicleInfo(comp, veh);
    }

	@Override
	public List<VehicleLocation> getVehicleLocations() {
		// Returns the live list, not a copy, so later updates change what callers hold.
		return mVehicleLocations;
	}


	public long getTimestamp() {
		return mTimestamp;
	}

	public ActiveJobTrackerEventManager getEventManager () {
		return activeJobTrackerEventManager;
	}

	@Override
	public LiveSourceEventManager getLiveSourceEventManager() {
		return liveSourceEventManager;
	}
}
