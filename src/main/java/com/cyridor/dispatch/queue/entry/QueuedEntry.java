/*
 * Abstract base for queue entries holding the shared state, timing and endpoint fields. Subclasses
 * supply a text id, a JSON array form and a job-list entry. createFromJSON dispatches on the type
 * code in slot 0 of an array, so each subclass's toJSON must write its TYPE_ constant first.
 */
package com.cyridor.dispatch.queue.entry;

import com.cyridor.devicetracker.datatypes.Coords;
import com.cyridor.devicetracker.datatypes.JobList;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class QueuedEntry {
	public static final int TYPE_INVALID = 0;
	public static final int TYPE_JOB = 1;
	public static final int TYPE_AWAY = 2;
	public static final int TYPE_BUSRUN = 3;

	public final int mType;

	public int mState;

	public long mEstimatedWhen;
	public long mEstimatedEnd;
	public long mScheduledWhen;
	public int mDurationMillis;
    public Coords mFrom;
	public Coords mTo;

	private boolean mFromFloating;
	private boolean mToFloating;

	/**
	 * Defaults are set first, and then mFrom and mTo take the caller's objects directly. Each
	 * endpoint counts as floating when it is not valid at construction time, and the flags are not
	 * recomputed if the coordinates change later.
	 */
	protected QueuedEntry(int type, Coords from, Coords to) {
		mState = 0;
		mEstimatedWhen = 0;
		mEstimatedEnd = 0;
		mScheduledWhen = 0;
		mDurationMillis = 0;
		mFrom = new Coords();
		mTo = new Coords();

		mFromFloating = false;
		mToFloating = false;

		mType = type;
		mFrom = from;
		mTo = to;

		mFromFloating = !from.isValid();
		mToFloating = !to.isValid();
	}

	public abstract String getTextId();
	public abstract JSONArray toJSON();
	public abstract JobList.ListEntry toJobListEntry();

	public boolean fromFloating() {
		return mFromFloating;
	}
	public boolean toFloating() {
		return mToFloating;
	}
	public boolean hasOpenEnd() {
		// A zero or negative duration means there is no fixed end. Entries rebuilt by the job JSON
		// constructor are in this case, because their duration stays 0.
		return mDurationMillis <= 0;
	}

	public static QueuedEntry createFromJSON(JSONArray json) throws JSONException {
		int type = json.getInt(0);
		switch(type) {
			case TYPE_JOB: {
				return new QueuedJob(json);
			}
			case TYPE_AWAY:{
				return new QueuedAway(json);
			}
			case TYPE_BUSRUN:{
				return new QueuedBusRun(json);
			}
		}
		// Unknown type codes, including TYPE_INVALID, yield null, so callers must check the
		// result.
		return null;
	}
}
