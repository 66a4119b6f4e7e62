/*
 * Represents a scheduled bus run in the queue, serialised as a JSON array of type, run id, state,
 * estimated departure in milliseconds, a deviation slot and duration in seconds. The JSON
 * constructor reads that layout back and ignores the deviation. toJobListEntry reports the
 * scheduled time rather than the estimate.
 */
package com.cyridor.dispatch.queue.entry;

import com.cyridor.devicetracker.datatypes.Coords;
import com.cyridor.devicetracker.datatypes.JobList;

import org.json.JSONArray;
import org.json.JSONException;

public class QueuedBusRun extends QueuedEntry {
	public int mRunId;

	public QueuedBusRun(int runId, long estimatedDeparture, int estimatedDuration) {
		super(TYPE_BUSRUN, new Coords(), new Coords());
		mRunId = runId;
		mEstimatedWhen = estimatedDeparture;
		mScheduledWhen = estimatedDeparture;
		mDurationMillis = estimatedDuration;
		// New bus runs start in state 1, unlike the base default of 0.
		mState = 1;
	}

	@Override
	public String getTextId() {
		return String.format("busrun_%d", mRunId);
	}

	public JSONArray toJSON() {
		final JSONArray json = new JSONArray();
		json.put(TYPE_BUSRUN);
		json.put(mRunId);
		json.put(mState);
		json.put(mEstimatedWhen);
		json.put(0); // deviation
		json.put(mDurationMillis / 1000L);
		return json;
	}

	@Override
	public JobList.ListEntry toJobListEntry() {
		return new JobList.BusRunEntry(mRunId, mState, mScheduledWhen, mDurationMillis/1000);
	}

	public QueuedBusRun(JSONArray json) throws JSONException {
		super(QueuedEntry.TYPE_BUSRUN, new Coords(), new Coords());

		// Reads back the fields written by toJSON; the deviation slot is skipped.
		int i = 1;
		mRunId = json.getInt(i++);
		mState = json.getInt(i++);
		mEstimatedWhen = json.getLong(i++);
		// The schedule is restored equal to the estimate because toJSON always writes 0 as the
		// deviation.
		mScheduledWhen = mEstimatedWhen;
		i++; // deviation
		// Seconds are turned back into milliseconds with int arithmetic, so the stored seconds
		// must stay at or below 2147483 to fit.
		mDurationMillis = json.getInt(i++) * 1000;
	}
}
