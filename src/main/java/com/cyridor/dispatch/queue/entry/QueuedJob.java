/*
 * Queue entry for a dispatch job, built either from a job object or from a JSON array. The job
 * constructor copies the endpoints, schedule and state, and adds up a duration from pick-up, route
 * and drop-off times. The JSON form keeps only the id, estimated start, transit time and wait
 * time, so entries rebuilt from it keep the base defaults for state, duration and coordinates.
 */
package com.cyridor.dispatch.queue.entry;

import com.cyridor.devicetracker.datatypes.BaseJob;
import com.cyridor.devicetracker.datatypes.Coords;
import com.cyridor.devicetracker.datatypes.JobList;
import com.cyridor.devicetracker.datatypes.Route;

import org.json.JSONArray;
import org.json.JSONException;

public class QueuedJob extends QueuedEntry {

	public long mJobId;
	public int mTransitMillis = 0;
	public int mWaitMillis = 0;
    public int mPickUpMillis = 0;
    public int mDropOffMillis = 0;
	public float mProgress = 0;

	public QueuedJob(BaseJob j, int pickupMillis, int dropoffMillis) {
		super(TYPE_JOB, new Coords(j.getRoute().mFrom), new Coords(j.getRoute().mTo));
		mJobId = j.mId;

		Route r = j.getRoute();

		mFrom.lon = r.mFrom.lon;
		mFrom.lat = r.mFrom.lat;

		// The destination is copied only when it is present and valid; otherwise mTo stays as
		// built in the super call.
		if (r.mTo != null && r.mTo.isValid()) {
			mTo.lon = r.mTo.lon;
			mTo.lat = r.mTo.lat;
		}

		mEstimatedWhen = j.mScheduledWhen;
		mScheduledWhen = j.mScheduledWhen;

        mPickUpMillis = pickupMillis;
        mDropOffMillis = dropoffMillis;

        // Route duration is in seconds and the other parts are in milliseconds: 60000 pick-up, a
        // 600 s route and 30000 drop-off give 690000 ms.
        mDurationMillis = mPickUpMillis + r.mEstDuration * 1000 + mDropOffMillis;
		mState = j.mState.mState;

		// Job already underway: no pick-up time left in the duration
		if (mState == 3) {
			mEstimatedWhen = System.currentTimeMillis();
			// The pick-up share is dropped, so the example above becomes 630000 ms.
			mDurationMillis = r.mEstDuration * 1000 + mDropOffMillis;
			// The start becomes the recorded pick-up time. The current time is kept when there are
			// no state times or when the pick-up time is not positive.
			if (j.mStateTimes != null) {
				long t = j.mStateTimes.mTimePickedUp;
				if (t <= 0) {
					t = mEstimatedWhen;
				}
				mEstimatedWhen = t;
			}
		}
	}

	@Override
	public String getTextId() {
		return String.format("job_%d", mJobId);
	}

	public boolean hasValidDestination() {
		return mTo != null && mTo.isValid();
	}

    public JSONArray toJSON() {
		final JSONArray json = new JSONArray();
		json.put(TYPE_JOB);
		json.put(mJobId);
		json.put(mEstimatedWhen);
		// Transit and wait times are written in whole seconds, truncating the milliseconds.
		json.put(mTransitMillis/1000);
		json.put(mWaitMillis/1000);
		return json;
	}

	@Override
	public JobList.ListEntry toJobListEntry() {
		return new JobList.JobEntry(mJobId);
	}

	public QueuedJob(JSONArray json) throws JSONException {
		super(QueuedEntry.TYPE_JOB, new Coords(), new Coords());

		int i = 1;
		mJobId = json.getLong(i++);
		mEstimatedWhen = json.getLong(i++);
		mTransitMillis = json.getInt(i++)*1000;
		mWaitMillis = json.getInt(i++)*1000;
	}
}
