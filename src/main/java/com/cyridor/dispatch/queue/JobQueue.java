/*
 * Keeps one vehicle's ordered dispatch queue of jobs, away periods and bus runs, together with its
 * shift, load percentage, clearing flag and set of blocks, and converts it to and from compact
 * JSON. Mutators find entries by type and id while holding the object's monitor, edit mEntries,
 * and stamp mListUpdated, and in most cases mListDirty too; block changes stamp mHeadUpdated and
 * mListDirty instead. toJSONHeadOrList compares mListUpdated with the caller's last sync time to
 * send either the whole list or only the head, and fromJSON applies either form according to the
 * update type bits. The head entry is special: its state drives getVehicleStatus, and the clearing
 * flag only stays set while the head is a job in state 3.
 */
package com.cyridor.dispatch.queue;

import com.cyridor.devicetracker.bus.BusRun;
import com.cyridor.devicetracker.datatypes.BaseJob;
import com.cyridor.devicetracker.datatypes.DriverShift;
import com.cyridor.dispatch.queue.entry.QueuedAway;
import com.cyridor.dispatch.queue.entry.QueuedBusRun;
import com.cyridor.dispatch.queue.entry.QueuedEntry;
import com.cyridor.dispatch.queue.entry.QueuedJob;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JobQueue {
    /**
     * Short keys keep each message small; fromJSON requires "vid", "ut" and "l" and throws
     * JSONException without them, while "q" may be absent.
     */
    public static final String JS_QUEUE = "q";
    public static final String JS_CLEARING = "c";
    public static final String JS_VEHICLEID = "vid";
    public static final String JS_TIMESTAMP = "ts";
    public static final String JS_COMPANYID = "cid";
    public static final String JS_LOAD = "l";
    public static final String JS_UPDATETYPE = "ut";
    public static final String JS_BLOCK = "bl";

    /**
     * Values for the "ut" key. fromJSON only tests the LIST bit, so any value without bit 2, HEAD
     * included, is read as a head-only update.
     */
    public static final int UPDATE_TYPE_HEAD = 1;
    public static final int UPDATE_TYPE_LIST = 2;

    public int mCompanyId = 0;
    public int mVehicleId = 0;
    protected final List<QueuedEntry> mEntries = new ArrayList<QueuedEntry>();
    protected final List<DriverShift> mScheduledShifts = new ArrayList<DriverShift>();
    public DriverShift mCurrentShift = null;
    public float mLoad = 0.0f; // Percentage driver load (0.0 to 1.0)
    /**
     * Only true while the head entry is a job in state 3; setClearing, removeJob and updateState
     * each reset it when that stops holding.
     */
    private boolean mIsClearing = false;
    public long mEstimatedFinish = 0;
    public long mCounter = -1;
    public long mListUpdated = 0; // Time the full list was last changed
    public long mHeadUpdated = 0; // Time the head was last changed
    public boolean mListDirty = true; // Set whenever the list or blocks change

    /**
     * Cached JSON form of mBlocks, rebuilt by refreshBlocks. It is null when there are no blocks,
     * so putOpt leaves "bl" out of the message.
     */
    JSONArray jsonBlocks = null;
    HashSet<JobBlock> mBlocks = new HashSet<JobBlock>();

    /**
     * abrv is the string sent for each active block in the "bl" array; for example, funds is sent
     * as "fd".
     */
    public enum JobBlock {
        funds("fd"),
        ;

        JobBlock(String s) {
            abrv = s;
        }

        final String abrv;

    }

    /**
     * A null shift is replaced by an empty DriverShift so that getShiftFinishTime can read mFinish
     * without a null check. Stamping mListUpdated with the current time makes the first
     * toJSONHeadOrList call against any earlier sync time send the full list.
     */
    public JobQueue(int companyId, int vehicleId, DriverShift shift) {
        mCompanyId = companyId;
        mVehicleId = vehicleId;
        mCurrentShift = shift;
        if (mCurrentShift == null)
            mCurrentShift = new DriverShift();
        mListUpdated = System.currentTimeMillis();
    }

    /**
     * Walks the queue and puts the job before the first not-started entry (state <= 0) that is
     * either scheduled at or after the job's time, or unscheduled with an estimate at or after it.
     * Started entries are passed over. Example: for [A started, B at 10:00, C at 11:00], a 10:30
     * job skips A and B and lands at index 2. If nothing matches, it is appended. Returns the
     * index used.
     */
    private int insertSorted(QueuedJob job_entry) {
        for (int ii = 0; ii < mEntries.size(); ++ii) {
            QueuedEntry e = mEntries.get(ii);
            if (e.mState <= 0) {
                if (e.mScheduledWhen != 0 || e.mEstimatedWhen >= job_entry.mScheduledWhen) {
                    long sw = e.mScheduledWhen;
                    if (sw == 0 || sw >= job_entry.mScheduledWhen) {
                        mEntries.add(ii, job_entry);
                        return ii;
                    }
                }
            }
        }
        mEntries.add(job_entry);
        return mEntries.size() - 1;
    }

    /**
     * A not-started job counts as imminent when its scheduled time is earlier than 15 minutes from
     * now. A job with mScheduledWhen of 0 also passes this test, because 0 is below any current
     * time.
     */
    private static boolean isImmiment(final QueuedJob job) {
        long span = 15 * 60 * 1000;
        return (job.mState <= 0 && job.mScheduledWhen < (System.currentTimeMillis() + span));
    }

    /**
     * An unscheduled job (time 0) never overlaps. Otherwise the job spans from its scheduled time
     * to that time plus mDurationMillis.
     */
    private boolean isOverlapping(QueuedJob e, long estart, long eend) {
        long jStart = e.mScheduledWhen;
        if (jStart == 0)
            return false;
        long jEnd = jStart + e.mDurationMillis;
        return isOverlapping(jStart, jEnd, estart, eend);
    }

    /**
     * Both ranges are treated as closed, so ranges that only touch overlap: 10:00–10:30 and
     * 10:30–11:00 give true because b1e >= b2s.
     */
    static public boolean isOverlapping(long b1s, long b1e, long b2s, long b2e) {
        return b1s <= b2e && b1e >= b2s;
    }

    /**
     * Blocks ride along in every message through jsonBlocks. Only mHeadUpdated is stamped here, so
     * a block change alone does not make toJSONHeadOrList send the full list.
     */
    private void refreshBlocks() {
        if (mBlocks.isEmpty()) {
            this.jsonBlocks = null;
        } else {
            this.jsonBlocks = new JSONArray();
            for (JobBlock bl : mBlocks) {
                jsonBlocks.put(bl.abrv);
            }
        }
        mHeadUpdated = System.currentTimeMillis();
        mListDirty = true;
    }

    /**
     * Source of away entry ids. It increments on each addAwayEntry call and is not reset when
     * entries are removed, so ids are not reused within this object.
     */
    public int mNextAway = 0;

    /**
     * A position that is negative or past the end, for example -1 or size + 1, appends the entry;
     * a position equal to size also appends.
     */
    public synchronized QueuedAway addAwayEntry(long rtc, int badge, int position) {
        int psn;
        if (position < 0 || position > mEntries.size()) {
            psn = mEntries.size();
        } else {
            psn = position;
        }
        QueuedAway entry = new QueuedAway(mNextAway++, rtc, badge);
        mEntries.add(psn, entry);
        mListUpdated = System.currentTimeMillis();
        mListDirty = true;
        return entry;
    }

    public synchronized void addBusRun(BusRun bus_run, int position) {
        // Removing any existing entry with the same run id first keeps at most one entry per run.
        // The position is then measured against the list after that removal.
        removeBusRun(bus_run.mId);
        int psn;
        if (position < 0 || position > mEntries.size()) {
            psn = mEntries.size();
        } else {
            psn = position;
        }
        // The stop timestamps are in seconds and are scaled to milliseconds. For example, first
        // stop 1000 and last stop 1600 give a scheduled time of 1,000,000 ms and a duration of
        // 600,000 ms.
        long scheduledWhen = bus_run.mFirstStopTS * 1000L;
        int duration_millis = (bus_run.mLastStopTS - bus_run.mFirstStopTS) * 1000;
        QueuedBusRun entry = new QueuedBusRun(bus_run.mId, scheduledWhen, duration_millis);
        mEntries.add(psn, entry);
        mListUpdated = System.currentTimeMillis();
        mListDirty = true;
    }

    public synchronized void addJob(BaseJob job, int position, int state, int token_time) {
        // Any earlier entry for this job id is dropped first, so re-adding a job moves it rather
        // than duplicating it; this also clears mIsClearing if that job was at the head.
        removeJob(job.mId);
        int psn;
        if (position < 0 || position > mEntries.size()) {
            psn = mEntries.size();
        } else {
            psn = position;
        }
        QueuedJob entry = new QueuedJob(job, state, token_time);
        mEntries.add(psn, entry);
        mListUpdated = System.currentTimeMillis();
        mListDirty = true;
    }

    /**
     * Counts job entries only; away entries and bus runs are skipped even when they are due soon.
     */
    public int countImminentJobs() {
        int count = 0;
        synchronized (this) {
            for (int ii = 0; ii < mEntries.size(); ++ii) {
                // type 1: job entry
                if (mEntries.get(ii).mType != QueuedEntry.TYPE_JOB)
                    continue;
                if (isImmiment((QueuedJob) mEntries.get(ii)))
                    ++count;
            }
            return count;
        }
    }

    /**
     * Reads the vehicle id and load every time, but takes queue entries only when "q" is present.
     * A full list replaces mEntries outright, skipping entries that createFromJSON returns as
     * null. Clearing flag, blocks and timestamps are left unchanged.
     */
    public void fromJSON(JSONObject object) throws JSONException {
        synchronized (this) {
            this.mVehicleId = object.getInt(JS_VEHICLEID);
            JSONArray arr = object.optJSONArray(JS_QUEUE);
            int updateType = object.getInt(JS_UPDATETYPE);
            if (arr != null) {
                if ((updateType & UPDATE_TYPE_LIST) != 0) {
                    mEntries.clear();
                    for (int ii = 0; ii < arr.length(); ++ii) {
                        QueuedEntry entry = QueuedEntry.createFromJSON(arr.getJSONArray(ii));
                        if (entry != null) mEntries.add(entry);
                    }
                } else if (arr.length() > 0 && !mEntries.isEmpty()) {
                    QueuedEntry entry = QueuedEntry.createFromJSON(arr.getJSONArray(0));
                    if (entry != null) mEntries.set(0, entry);
                }
            }
            // The load arrives as a whole percent, e.g. "l" of 42 gives 0.42.
            mLoad = ((float) (object.getInt(JS_LOAD))) / (float) 100f;
        }
    }

    public DriverShift getCurrentShift() {
        return mCurrentShift;
    }


    /**
     * Only the upper bound is checked, so callers must pass a non-negative index; anything at or
     * past the end gives null.
     */
    public synchronized QueuedEntry getEntryAtIndex(int ix) {
        if (ix < mEntries.size())
            return mEntries.get(ix);
        return null;
    }

    public synchronized int getEntryCount() {
        return mEntries.size();
    }

    /**
     * Returns 0 both when the job is absent and when its estimate is 0.
     */
    public long getEstimatedJobWhen(long id) {
        synchronized (this) {
            for (int ii = 0; ii < mEntries.size(); ++ii) {
                if (mEntries.get(ii).mType == QueuedEntry.TYPE_JOB && ((QueuedJob) mEntries.get(ii)).mJobId == id)
                    return ((QueuedJob) mEntries.get(ii)).mEstimatedWhen;
            }
            return 0;
        }
    }

    public QueuedBusRun getFirstBusRun() {
        synchronized (this) {
            for (int ii = 0; ii < mEntries.size(); ++ii) {
                // type 3: bus run entry
                if (mEntries.get(ii).mType == QueuedEntry.TYPE_BUSRUN) {
                    return (QueuedBusRun) mEntries.get(ii);
                }
            }
            return null;
        }
    }

    public QueuedJob getFirstJob() {
        synchronized (this) {
            for (int ii = 0; ii < mEntries.size(); ++ii) {
                if (mEntries.get(ii).mType == QueuedEntry.TYPE_JOB) {
                    return ((QueuedJob) mEntries.get(ii));
                }
            }
            return null;
        }
    }

    /**
     * Returns 0 when the queue holds no job entry.
     */
    public long getFirstJobId() {
        synchronized (this) {
            for (int ii = 0; ii < mEntries.size(); ++ii) {
                if (mEntries.get(ii).mType == QueuedEntry.TYPE_JOB) {
                    return ((QueuedJob) mEntries.get(ii)).mJobId;
                }
            }
            return 0;
        }
    }

    public QueuedJob getJob(long id) {
        synchronized (this) {
            for (int ii = 0; ii < mEntries.size(); ++ii) {
                if (mEntries.get(ii).mType == QueuedEntry.TYPE_JOB && ((QueuedJob) mEntries.get(ii)).mJobId == id)
                    return (QueuedJob) mEntries.get(ii);
            }
            return null;
        }
    }

    public ArrayList<Long> getJobIds() {
        synchronized (this) {
            ArrayList<Long> result = new ArrayList<Long>();
            for (int ii = 0; ii < mEntries.size(); ++ii) {
                if (mEntries.get(ii).mType == QueuedEntry.TYPE_JOB) {
                    result.add(((QueuedJob) mEntries.get(ii)).mJobId);
                }
            }
            return result;
        }
    }


    public long getShiftFinishTime() {
        return mCurrentShift.mFinish;
    }


    // 0: no driver, 1: available, 2: busy with the head entry, 3: away
    public synchronized int getVehicleStatus() {
        int status = 0;
        if (mCurrentShift != null && mCurrentShift.mDriver != 0)
            status = 1;
        // A head with any nonzero state, negative values included, overrides the driver check, so
        // the status can be 2 or 3 even with no driver on shift.
        if (!mEntries.isEmpty() && mEntries.get(0).mState != 0) {
            // type 2: away entry
            if (mEntries.get(0).mType != QueuedEntry.TYPE_AWAY) {
                status = 2;
            } else {
                status = 3;
            }
        }
        return status;
    }

    public boolean hasAway() {
        synchronized (this) {
            for (QueuedEntry e : mEntries) {
                if (e.mType == QueuedEntry.TYPE_AWAY)
                    return true;
            }
        }
        return false;
    }

    public synchronized boolean hasImminentJobs() {
        // countImminentJobs locks the same monitor again, which works because Java monitors are
        // reentrant.
        return countImminentJobs() > 0;
    }

    /**
     * Only jobs not yet started (state <= 0) and with a scheduled time are tested against the
     * given range, using the closed-range rule above.
     */
    public boolean hasOverlappingScheduledJob(long start, long end) {
        synchronized (this) {
            for (int ii = 0; ii < mEntries.size(); ++ii) {
                if (mEntries.get(ii).mType != QueuedEntry.TYPE_JOB)
                    continue;
                QueuedJob e = (QueuedJob) mEntries.get(ii);
                if (e.mState <= 0 && isOverlapping(e, start, end))
                    return true;
            }
            return false;
        }
    }

    /**
     * True only when a driver is on shift and the head is absent or in state 0.
     */
    public boolean isAvailable() {
        return getVehicleStatus() == 1;
    }

    public boolean isAway() {
        return getVehicleStatus() == 3;
    }

    public boolean isClearing() {
        return mIsClearing;
    }

    public void removeAway(int id) {
        synchronized (this) {
            for (int ii = 0; ii < mEntries.size(); ++ii) {
                if (mEntries.get(ii).mType == QueuedEntry.TYPE_AWAY && ((QueuedAway) mEntries.get(ii)).mId == id) {
                    mEntries.remove(ii);
                    mListUpdated = System.currentTimeMillis();
                    mListDirty = true;
                    break;
                }
            }
        }
    }

    public synchronized boolean removeBlock(JobBlock blockType) {
        if (!mBlocks.contains(blockType))
            return false;
        mBlocks.remove(blockType);
        refreshBlocks();
        return true;
    }

    public void removeBusRun(int run_id) {
        synchronized (this) {
            for (int ii = 0; ii < mEntries.size(); ++ii) {
                if (mEntries.get(ii).mType == QueuedEntry.TYPE_BUSRUN && ((QueuedBusRun) mEntries.get(ii)).mRunId == run_id) {
                    mEntries.remove(ii);
                    mListUpdated = System.currentTimeMillis();
                    mListDirty = true;
                    break;
                }
            }
        }
    }

    public void removeJob(long id) {
        synchronized (this) {
            for (int ii = 0; ii < mEntries.size(); ++ii) {
                if (mEntries.get(ii).mType == QueuedEntry.TYPE_JOB && ((QueuedJob) mEntries.get(ii)).mJobId == id) {
                    mEntries.remove(ii);
                    mListUpdated = System.currentTimeMillis();
                    mListDirty = true;
                    // Clearing always refers to the head job, so removing the head also drops the
                    // flag.
                    if (ii == 0)
                        mIsClearing = false;
                    break;
                }
            }
        }
    }

    public synchronized boolean setBlock(JobBlock blockType) {
        if (mBlocks.contains(blockType))
            return false;
        mBlocks.add(blockType);
        refreshBlocks();
        return true;
    }

    /**
     * Applies only when the head is a job with id check. The flag can only become true if that job
     * is in state 3, and the method returns true only when the flag actually changes. Example:
     * head job 42 in state 3, setClearing(true, 42) returns true; a second identical call returns
     * false.
     */
    public synchronized boolean setClearing(boolean val, long check) {
        if (mEntries.isEmpty())
            return false;
        if (mEntries.get(0).mType != QueuedEntry.TYPE_JOB)
            return false;
        QueuedJob e = (QueuedJob) mEntries.get(0);
        if (e.mJobId != check)
            return false;
        boolean old = mIsClearing;
        mIsClearing = val && e.mState == 3;
        if (old != mIsClearing) {
            mListUpdated = System.currentTimeMillis();
            mListDirty = true;
            return true;
        }
        return false;
    }

    /**
     * Always builds a full-list message. "c" is sent as 1 only while clearing; otherwise putOpt
     * omits it.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject object = new JSONObject();
        synchronized (this) {
            object.put(JS_VEHICLEID, mVehicleId);
            JSONArray arr = new JSONArray();
            for (QueuedEntry en : mEntries) {
                JSONArray enj = en.toJSON();
                arr.put(enj);
            }
            object.put(JS_QUEUE, arr);
            object.putOpt(JS_CLEARING, (mIsClearing ? 1 : null));
            // The load is rounded to a whole percent: 0.425 gives 42.5 + 0.5 = 43.0, so 43; 0.424
            // gives 42.9, so 42.
            object.put(JS_LOAD, (int) (mLoad * 100.0f + 0.5f));
            object.put(JS_UPDATETYPE, UPDATE_TYPE_LIST);
            object.putOpt(JS_BLOCK, jsonBlocks);
            return object;
        }
    }

    /**
     * Sends the full list only if the list changed after last_list_sync, otherwise just the head.
     * Load, clearing and blocks are included in both forms.
     */
    public JSONObject toJSONHeadOrList(long last_list_sync) throws JSONException {
        JSONObject object = new JSONObject();
        synchronized (this) {
            object.put(JS_VEHICLEID, mVehicleId);
            JSONArray arr = new JSONArray();
            // The comparison is strict, so passing the mListUpdated value seen at the last full
            // send yields head-only messages until the list changes again.
            if (mListUpdated > last_list_sync) {
                // send full list
                for (QueuedEntry en : mEntries) {
                    JSONArray enj = en.toJSON();
                    arr.put(enj);
                }
                object.put(JS_UPDATETYPE, UPDATE_TYPE_LIST);
            } else {
                // send only head
                if (!mEntries.isEmpty()) {
                    // With an empty queue, an empty "q" array is sent, and fromJSON ignores it for
                    // a head update.
                    JSONArray enj = mEntries.get(0).toJSON();
                    arr.put(enj);
                }
                object.put(JS_UPDATETYPE, UPDATE_TYPE_HEAD);
            }
            object.put(JS_QUEUE, arr);
            object.putOpt(JS_CLEARING, (mIsClearing ? 1 : null));
            object.put(JS_LOAD, (int) (mLoad * 100.0f + 0.5f));
            object.putOpt(JS_BLOCK, jsonBlocks);
            return object;
        }
    }

    /**
     * Does nothing if no away entry has this id. Stamping mListUpdated makes the next
     * toJSONHeadOrList send the full list.
     */
    public void updateAwayState(int away_id, long away_until, int state) {
        synchronized (this) {
            for (QueuedEntry e : mEntries) {
                if (e.mType == QueuedEntry.TYPE_AWAY) {
                    QueuedAway ea = (QueuedAway) e;
                    if (ea.mId == away_id) {
                        ea.mState = state;
                        if (state == 1) // away_until is only taken over in state 1
                            ea.mEstimatedWhen = away_until;
                        mListUpdated = System.currentTimeMillis();
                        return;
                    }
                }
            }
        }
    }


    /**
     * Unlike addBusRun, this does nothing when the run is not already queued, and it keeps the
     * entry at its current index.
     */
    public void updateBusRun(BusRun bus_run) {
        synchronized (this) {
            for (int ii = 0; ii < mEntries.size(); ++ii) {
                if (mEntries.get(ii).mType == QueuedEntry.TYPE_BUSRUN && ((QueuedBusRun) mEntries.get(ii)).mRunId == bus_run.mId) {
                    mEntries.remove(ii);
                    long scheduledWhen = bus_run.mFirstStopTS * 1000L;
                    int durationMillis = (bus_run.mLastStopTS - bus_run.mFirstStopTS) * 1000;
                    QueuedBusRun entry = new QueuedBusRun(bus_run.mId, scheduledWhen, durationMillis);
                    mEntries.add(ii, entry);
                    mListUpdated = System.currentTimeMillis();
                    mListDirty = true;
                    break;
                }
            }
        }
    }

    /**
     * Does nothing if the job is not queued. The entry is rebuilt from the job; it stays at its
     * index unless the scheduled time changed, in which case insertSorted places it anew.
     */
    public void updateJob(BaseJob job, int state, int time) {
        synchronized (this) {
            for (int ii = 0; ii < mEntries.size(); ++ii) {
                if (mEntries.get(ii).mType == QueuedEntry.TYPE_JOB && ((QueuedJob) mEntries.get(ii)).mJobId == job.mId) {
                    QueuedJob entry = (QueuedJob) mEntries.remove(ii);
                    QueuedJob ne = new QueuedJob(job, state, time);
                    if (entry.mScheduledWhen != job.mScheduledWhen) {
                        insertSorted(ne);
                    } else {
                        mEntries.add(ii, ne);
                    }
                    mListUpdated = System.currentTimeMillis();
                    mListDirty = true;
                    break;
                }
            }
        }
    }


    /**
     * Changes state and, only for state 3, the estimated time of the job with this id.
     */
    public void updateState(long id, long estwhen, int state) {
        synchronized (this) {
            // posn is incremented for every entry, so it always equals ii; posn == 0 means the job
            // is at the head.
            for (int posn = 0, ii = 0; ii < mEntries.size(); ++ii) {
                if (mEntries.get(ii).mType == QueuedEntry.TYPE_JOB) {
                    QueuedJob e = (QueuedJob) mEntries.get(ii);
                    if (e.mJobId == id) {
                        e.mState = state;
                        if (state == 3) {
                            e.mEstimatedWhen = estwhen;
                        }
                        mListUpdated = System.currentTimeMillis();
                        // If the head job leaves state 3, clearing is dropped so the flag never
                        // outlives the state it depends on.
                        if (posn == 0) {
                            if (e.mState != 3) {
                                mIsClearing = false;
                            }
                        }
                        return;
                    }
                }
                ++posn;
            }
        }
    }

}
