/*
 * Represents a planned away period in the queue and converts it to and from a compact JSON array
 * and to a job-list entry. The array holds, in order, the type, id, state, estimated start in
 * milliseconds, the gap between estimate and schedule in seconds, and the duration in seconds. The
 * JSON constructor reads those slots back in the same order.
 */
package com.cyridor.dispatch.queue.entry;

import com.cyridor.devicetracker.datatypes.Coords;
import com.cyridor.devicetracker.datatypes.JobList;

import org.json.JSONArray;
import org.json.JSONException;

public class QueuedAway extends QueuedEntry {
    public final int mId;
	public static final int STATE_INACTIVE = 0;
	public static final int STATE_ACTIVE = 1;
	public static final int STATE_FINISHED = 2;

    /**
     * A new away entry keeps the base default state 0, which is STATE_INACTIVE, and starts with
     * its estimate equal to its schedule.
     */
    public QueuedAway(int id, long estimatedWhen, int durationMillis) {
		super(TYPE_AWAY, new Coords(), new Coords());
        mId = id;
		mEstimatedWhen = estimatedWhen;
		mScheduledWhen = estimatedWhen;
		mDurationMillis = durationMillis;
    }

	public String getTextId() {
		return String.format("away_%d", mId);
	}

	public JSONArray toJSON() {
		final JSONArray json = new JSONArray();
		json.put(TYPE_AWAY);
		json.put(mId);
		json.put(mState);
		json.put(mEstimatedWhen);
		// Gap in whole seconds, so an estimate 90500 ms after the schedule writes 90; an unset
		// schedule of 0 writes 0.
		json.put(mScheduledWhen != 0 ? (mEstimatedWhen - mScheduledWhen) / 1000 : 0);
		json.put(mDurationMillis / 1000);
		return json;
	}

	@Override
	public JobList.ListEntry toJobListEntry() {
		return new JobList.AwayEntry(mId, mState, mEstimatedWhen, mDurationMillis / 1000);
	}

	public QueuedAway(JSONArray json) throws JSONException {
		super(QueuedEntry.TYPE_AWAY, new Coords(), new Coords());

		// Slot 0 holds the type code already matched by createFromJSON, so reading starts at 1.
		int i = 1;
		mId = json.getInt(i++);
		mState = json.getInt(i++);
		mEstimatedWhen = json.getLong(i++);
        long estimate_offset = json.getLong(i++);
        // Rebuilds the schedule from the offset, so an offset of 90 puts it 90000 ms before the
        // estimate.
        mScheduledWhen = mEstimatedWhen - estimate_offset * 1000;
		mDurationMillis = json.getInt(i++) * 1000;
	}
}
