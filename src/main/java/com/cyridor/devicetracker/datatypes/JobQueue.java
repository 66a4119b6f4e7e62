/*
 * Holds one vehicle's ordered work queue of jobs, away periods and bus runs, along with shift,
 * load and clearing state, and converts it to and from compact JSON. Each entry type subclasses
 * QueuedEntry and writes itself as a positional JSON array whose first element is its type code,
 * which createFromJSON uses to rebuild it. Mutators insert, replace or remove entries by id and
 * stamp mListUpdated, and most also set mListDirty. toJSONHeadOrList uses that stamp to send the
 * whole list to a caller whose last sync is older, and only the head entry otherwise. The clearing
 * flag belongs to the head job and is reset when that job leaves state 3 or is removed.
 */
package com.cyridor.devicetracker.datatypes;

import com.cyridor.devicetracker.bus.BusRun;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JobQueue {
    // fields
    public static final String JS_VEHICLEID = "vid";
    public static final String JS_COMPANYID = "cid";
    public static final String JS_TIMESTAMP = "ts";
    public static final String JS_QUEUE = "q";
    public static final String JS_UPDATETYPE = "ut";
    public static final String JS_CLEARING = "c";
    public static final String JS_LOAD = "l";

    // update types
    public static final int UPDATE_TYPE_HEAD = 0x01; // the queue only contains the head entry
    public static final int UPDATE_TYPE_LIST = 0x02; // the queue contains the entire entry list

    /**
     * Queue entry for a bus run, matched by mRunId and built with empty Coords at both ends.
     */
    public static class QueuedBusRun extends QueuedEntry {
        public int mRunId;

        /**
         * Scheduled and estimated start begin equal, and the state starts at 1.
         */
        public QueuedBusRun(int runId, long estimatedWhen, int durationMillis) {
            super(TYPE_BUSRUN, new Coords(), new Coords());

            mRunId = runId;
            mEstimatedWhen = estimatedWhen;
            mScheduledWhen = estimatedWhen;
            mDurationMillis = durationMillis;
            mState = 1;
        }

        /**
         * Reads the layout written by toJSON, [type, run id, state, start, deviation, duration in
         * seconds]. Index 4 is not read, and seconds become milliseconds, e.g. 900 becomes 900000.
         */
        public QueuedBusRun(JSONArray jArray) throws JSONException {
            super(TYPE_BUSRUN, new Coords(), new Coords());

            mRunId = jArray.getInt(1);
            mState = jArray.getInt(2);
            mEstimatedWhen = mScheduledWhen = jArray.getLong(3);
            mDurationMillis = jArray.getInt(5) * 1000;
        }

        @Override
        JSONArray toJSON() {
            JSONArray queuedBusRun = new JSONArray();

            queuedBusRun.put(TYPE_BUSRUN); // type
            queuedBusRun.put(mRunId); // run id
            queuedBusRun.put(mState); // state
            queuedBusRun.put(mEstimatedWhen); // start timestamp
            queuedBusRun.put(0); // deviation
            queuedBusRun.put(mDurationMillis / 1000L); // total duration in seconds

            return queuedBusRun;
        }

        @Override
        public JobList.ListEntry toJobListEntry() {
            // Uses the scheduled time, not the estimate.
            return new JobList.BusRunEntry(mRunId, mState, mScheduledWhen, (int) (mDurationMillis / 1000L));
        }
    }

    /**
     * Queue entry for a ride job, matched by mJobId; its timing fields are in milliseconds.
     */
    public static class QueuedJob extends QueuedEntry {
        public long mJobId;

        public int mTransitMillis = 0;
        public int mWaitMillis = 0;
        public int mPickUpMillis = 0;
        public int mRouteDuration = 0;
        public int mDropOffMillis = 0;

        /**
         * Derives timing from the job's route: duration is pickup + route + drop-off, e.g. 60000 +
         * 600 s × 1000 + 30000 = 690000 ms. When the job is in state 3, the pickup span is dropped
         * (630000 in that example), and the start becomes the recorded pick-up time when it is
         * positive, else the current time.
         */
        public QueuedJob(BaseJob job, int pickUpMillis, int dropOffMillis) {
            super(TYPE_JOB, new Coords(job.getRoute().mFrom), new Coords(job.getRoute().mTo));

            mJobId = job.mId;

            Route route = job.getRoute();
            mFrom.lon = route.mFrom.lon;
            mFrom.lat = route.mFrom.lat;

            // When mTo is null or invalid, the destination keeps whatever the super call received.
            if (route.mTo != null && route.mTo.isValid()) {
                mTo.lon = route.mTo.lon;
                mTo.lat = route.mTo.lat;
            }

            mScheduledWhen = mEstimatedWhen = job.mScheduledWhen;

            mPickUpMillis = pickUpMillis;
            mDropOffMillis = dropOffMillis;
            mRouteDuration = route.mEstDuration * 1000;

            mDurationMillis = mPickUpMillis + mRouteDuration + mDropOffMillis;
            mState = job.mState.mState;
            if (mState == 3) {
                mEstimatedWhen = System.currentTimeMillis();
                mDurationMillis = mRouteDuration + mDropOffMillis;
                if (job.mStateTimes != null) {

                    if (job.mStateTimes.mTimePickedUp > 0) {
                        mEstimatedWhen = job.mStateTimes.mTimePickedUp;
                    }
                }
            }
        }

        /**
         * Rebuilds from [type, job id, pickup timestamp, transit s, wait s]. State, coordinates
         * and durations are not part of this layout and keep their defaults.
         */
        public QueuedJob(JSONArray jArray) throws JSONException {
            super(TYPE_JOB, new Coords(), new Coords());

            mJobId = jArray.getLong(1);
            mEstimatedWhen = jArray.getLong(2);
            mTransitMillis = jArray.getInt(3) * 1000;
            mWaitMillis = jArray.getInt(4) * 1000;
        }

        @Override
        JSONArray toJSON() {
            JSONArray queuedJob = new JSONArray();

            queuedJob.put(TYPE_JOB); // type
            queuedJob.put(mJobId); // job id
            queuedJob.put(mEstimatedWhen); // pickup timestamp
            queuedJob.put(mTransitMillis / 1000); // transit time in seconds
            queuedJob.put(mWaitMillis / 1000); // wait time in seconds

            return queuedJob;
        }

        @Override
        public JobList.ListEntry toJobListEntry() {
            return new JobList.JobEntry(mJobId);
        }
    }

    /**
     * Queue entry for an away period, identified by an id that addAwayEntry takes from
     * JobQueue.mNextAway; its state follows the STATE_ constants.
     */
    public static class QueuedAway extends QueuedEntry {
        public static final int STATE_INACTIVE = 0;
        public static final int STATE_ACTIVE = 1;
        public static final int STATE_FINISHED = 2;

        public final int mId;

        public QueuedAway(int id, long estimatedWhen, int durationMillis) {
            super(TYPE_AWAY, new Coords(), new Coords());

            mId = id;
            mEstimatedWhen = estimatedWhen;
            mScheduledWhen = estimatedWhen;
            mDurationMillis = durationMillis;
        }

        /**
         * The fifth element is the start delay in seconds, turned back into the scheduled time: an
         * estimate of 1000120000 with a delay of 120 gives 1000000000.
         */
        public QueuedAway(JSONArray jArray) throws JSONException {
            super(TYPE_AWAY, new Coords(), new Coords());

            mId = jArray.getInt(1);
            mState = jArray.getInt(2);
            mEstimatedWhen = jArray.getLong(3);
            long delay = jArray.getLong(4);
            mScheduledWhen = mEstimatedWhen - (delay * 1000);
            mDurationMillis = jArray.getInt(5) * 1000;
        }

        @Override
        JSONArray toJSON() {
            JSONArray queuedAway = new JSONArray();

            queuedAway.put(TYPE_AWAY); // type
            queuedAway.put(mId); // away id
            queuedAway.put(mState); // state
            queuedAway.put(mEstimatedWhen); // start timestamp
            // Deviation is the estimate minus the schedule in whole seconds, e.g. 120000 ms gives
            // 120. An unset schedule of 0 writes 0 rather than the raw estimate.
            queuedAway.put(mScheduledWhen == 0 ? 0 : (mEstimatedWhen - mScheduledWhen) / 1000); // start deviation in seconds
            queuedAway.put(mDurationMillis / 1000); // total duration in seconds

            return queuedAway;
        }

        @Override
        public JobList.ListEntry toJobListEntry() {
            return new JobList.AwayEntry(mId, mState, mEstimatedWhen, mDurationMillis / 1000);
        }
    }

    /**
     * Timing and location state shared by every queue entry; mType fixes the subclass and is the
     * first element of each JSON array.
     */
    public static abstract class QueuedEntry {
        public final int mType;

        public int mState;
        public long mEstimatedWhen;
        public long mScheduledWhen;
        public int mDurationMillis;
        public Coords mFrom;
        public Coords mTo;
        /**
         * Set once in the constructor: true when the matching Coords passed in was not valid.
         */
        private boolean mFromFloating = false;
        private boolean mToFloating = false;
        public boolean fromFloating() { return mFromFloating; }
        public boolean toFloating() { return mToFloating; }

        public static final int TYPE_INVALID = 0;
        public static final int TYPE_JOB = 1;
        public static final int TYPE_AWAY = 2;
        public static final int TYPE_BUSRUN = 3;

        /**
         * Being private, this constructor limits entries to the nested subclasses. The defaults
         * set first are overwritten by the arguments. The floating flags come from the passed
         * Coords, so later edits to mFrom or mTo do not change them.
         */
        private QueuedEntry(int type, Coords from, Coords to) {
            mState = 0;
            mEstimatedWhen = 0;
            mScheduledWhen = 0;
            mDurationMillis = 0;
            mFrom = new Coords();
            mTo = new Coords();

            mType = type;
            mFrom = from;
            mTo = to;
            mFromFloating = !mFrom.isValid();
            mToFloating = !mTo.isValid();
        }

        /**
         * Dispatches on element 0; an unknown type yields null, which fromJSON skips.
         */
        public static QueuedEntry createFromJSON(JSONArray jArray) throws JSONException {
            int type = jArray.getInt(0);

            switch (type) {
                case TYPE_JOB:
                    return new QueuedJob(jArray);
                case TYPE_AWAY:
                    return new QueuedAway(jArray);
                case TYPE_BUSRUN:
                    return new QueuedBusRun(jArray);
            }
            return null;
        }

        abstract JSONArray toJSON();
        abstract public JobList.ListEntry toJobListEntry();
    }

    public int mCompanyId = 0;
    public int mVehicleId = 0;

    /**
     * Ordered queue. Index 0 is the head used by head-only updates, setClearing, getVehicleStatus
     * and the clearing reset in removeJob and updateState.
     */
    public ArrayList<QueuedEntry> mEntries = new ArrayList<>();

    public ArrayList<DriverShift> mScheduledShifts = new ArrayList<>();
    public DriverShift mCurrentShift = null;

    public float mLoad = 0;
    /**
     * True only after setClearing turned it on while the head job was in state 3. removeJob and
     * updateState reset it when the head changes.
     */
    private boolean mIsClearing = false;

    public long mEstimatedFinish = 0;

    public long mCounter = -1;
    /**
     * Time of the last list change in ms, compared with the caller's timestamp in
     * toJSONHeadOrList.
     */
    public long mListUpdated = 0;
    public long mHeadUpdated = 0;
    /**
     * Set by mutators on list changes; this class never clears it.
     */
    public boolean mListDirty = true;

    /**
     * Next away id, incremented after each use by addAwayEntry.
     */
    public int mNextAway = 0;

    /**
     * A null shift is replaced by a default DriverShift so getShiftFinishTime can read it.
     * mListUpdated starts at now, so the first toJSONHeadOrList call with an earlier timestamp
     * sends the full list.
     */
    public JobQueue(int companyId, int vehicleId, DriverShift driverShift) {
        mCompanyId = companyId;
        mVehicleId = vehicleId;
        mCurrentShift = driverShift;
        if (mCurrentShift == null)
            mCurrentShift = new DriverShift();

        mListUpdated = System.currentTimeMillis();
    }

    /**
     * Vehicle id, update type and load are required, and getInt throws JSONException when any is
     * missing. The queue array is optional, and the company id is not read.
     */
    public void fromJSON(JSONObject json) throws JSONException {
        mVehicleId = json.getInt(JS_VEHICLEID);

        JSONArray qJson = json.optJSONArray(JS_QUEUE);
        int updateType = json.getInt(JS_UPDATETYPE);
        if (qJson != null) {
            if ((updateType & UPDATE_TYPE_LIST) != 0) {
                mEntries.clear();
                for (int i = 0; i < qJson.length(); i++) {
                    QueuedEntry qe = QueuedEntry.createFromJSON(qJson.getJSONArray(i));
                    if (qe != null) mEntries.add(qe);
                }
            } else {
                // A head update replaces entry 0 only when both sides have one; with an empty
                // local list it is ignored rather than added.
                if ((qJson.length() > 0) && (!mEntries.isEmpty())) {
                    QueuedEntry qe = QueuedEntry.createFromJSON(qJson.getJSONArray(0));
                    if (qe != null) mEntries.set(0, qe);
                }
            }
        }
        // Load arrives as an integer percent, e.g. 42 becomes 42 / 100 = 0.42.
        mLoad = ((float) json.getInt(JS_LOAD)) / 100.0f;
    }

    /**
     * Always writes the full list marked UPDATE_TYPE_LIST; mCompanyId is not written.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();

        json.put(JS_VEHICLEID, mVehicleId);

        JSONArray jQueue = new JSONArray();
        for (QueuedEntry qe : mEntries) {
            jQueue.put(qe.toJSON());
        }
        json.put(JS_QUEUE, jQueue);

        // putOpt with null leaves the key out, so the clearing key appears only as 1, and only
        // when clearing is set.
        json.putOpt(JS_CLEARING, (mIsClearing ? 1 : null));
        // Rounds load to a whole percent: 0.427 × 100 + 0.5 = 43.2, which truncates to 43.
        json.put(JS_LOAD, (int) (mLoad * 100 + 0.5f));

        json.put(JS_UPDATETYPE, UPDATE_TYPE_LIST);

        return json;
    }


    public JSONObject toJSONHeadOrList(long timestamp) throws JSONException {
        final JSONObject json = new JSONObject();

        json.put(JS_VEHICLEID, mVehicleId);

        final JSONArray jQueue = new JSONArray();
        // A caller whose timestamp predates the last list change gets the whole list. Otherwise it
        // gets only the head, or an empty array when the queue is empty, still marked as a head
        // update.
        if (mListUpdated > timestamp) {
            for (QueuedEntry qe : mEntries) {
                jQueue.put(qe.toJSON());
            }
            json.put(JS_UPDATETYPE, UPDATE_TYPE_LIST);
        } else {
            if(!mEntries.isEmpty()) {
                jQueue.put(mEntries.get(0).toJSON());
            }

            json.put(JS_UPDATETYPE, UPDATE_TYPE_HEAD);
        }
        json.put(JS_QUEUE, jQueue);

        json.putOpt(JS_CLEARING, (mIsClearing ? 1 : null));
        json.put(JS_LOAD, (int) (mLoad * 100 + 0.5f));

        return json;
    }

    public DriverShift getCurrentShift() {
        return mCurrentShift;
    }

    /**
     * Counts jobs already in progress (state > 0) or scheduled before now plus 30 minutes (1800000
     * ms). The time test also counts overdue jobs in state 0.
     */
    public int getComingJobCount() {
        int count = 0;
        for (int i = 0; i < mEntries.size(); i++) {
            if (mEntries.get(i).mType == QueuedEntry.TYPE_JOB) {
                QueuedJob job = (QueuedJob) mEntries.get(i);
                if ((job.mState > 0) || (job.mScheduledWhen < System.currentTimeMillis() + 30 * 60 * 1000)) {
                    count++;
                }
            }
        }
        return count;
    }

    public ArrayList<Long> getJobIds() {
        ArrayList<Long> jobIds = new ArrayList<>();

        for (int i = 0; i < mEntries.size(); i++) {
            if (mEntries.get(i).mType == QueuedEntry.TYPE_JOB) {
                jobIds.add(((QueuedJob) mEntries.get(i)).mJobId);
            }
        }

        return jobIds;
    }

    public long getFirstJobId() {
        for (int i = 0; i < mEntries.size(); i++) {
            if (mEntries.get(i).mType == QueuedEntry.TYPE_JOB) {
                return (((QueuedJob) mEntries.get(i)).mJobId);
            }
        }

        // 0 when the queue holds no job.
        return 0;
    }


    /**
     * Returns the estimated start of the first job with this id, or 0 when there is none.
     */
    public long getEstimatedJobWhen(long jobId) {
        for (int i = 0; i < mEntries.size(); i++) {
            if (mEntries.get(i).mType == QueuedEntry.TYPE_JOB) {
                if (((QueuedJob) mEntries.get(i)).mJobId == jobId) {
                    return ((QueuedJob) mEntries.get(i)).mEstimatedWhen;
                }
            }
        }

        return 0;
    }

    public QueuedJob getFirstJob() {
        for (int i = 0; i < mEntries.size(); i++) {
            if (mEntries.get(i).mType == QueuedEntry.TYPE_JOB) {
                return (QueuedJob) mEntries.get(i);
            }
        }

        return null;
    }

    public QueuedBusRun getFirstBusRun() {
        for (int i = 0; i < mEntries.size(); i++) {
            if (mEntries.get(i).mType == QueuedEntry.TYPE_BUSRUN) {
                return (QueuedBusRun) mEntries.get(i);
            }
        }

        return null;
    }

    // 0 = no driver, 1 = available, 2 = busy, 3 = away
    public int getVehicleStatus() {
        // An assigned driver gives 1. A non-zero head state then overrides this with 2, or with 3
        // when the head is an away entry, even when no driver is assigned.
        int res = 0;
        if (mCurrentShift != null && mCurrentShift.mDriver != 0) {
            res = 1;
        }

        if (!mEntries.isEmpty() && (mEntries.get(0).mState != 0)) {
            res = mEntries.get(0).mType != QueuedEntry.TYPE_AWAY ? 2 : 3;
        }

        return res;
    }

    /**
     * Relies on the constructor having replaced a null shift.
     */
    public long getShiftFinishTime() {
        return mCurrentShift.mFinish;
    }

    public boolean isClearing() {
        return mIsClearing;
    }

    public boolean isAvailable() {
        return getVehicleStatus() == 1;
    }

    public boolean isAway() {
        return getVehicleStatus() == 3;
    }

    public boolean hasRecentJob() {
        QueuedJob firstJob = getFirstJob();
        if (firstJob != null) {
            // Same test as getComingJobCount, applied only to the first job in the queue.
            return (firstJob.mState > 0) || (firstJob.mScheduledWhen < System.currentTimeMillis() + 30 * 60 * 1000);
        }
        return false;
    }

    /**
     * Acts only when the head entry is the job with jobId. Returns true only when the flag
     * actually changed, and only then marks the list as updated.
     */
    public boolean setClearing(boolean isClearing, long jobId) {
        // only clear first job
        if (mEntries.isEmpty() || (mEntries.get(0).mType != QueuedEntry.TYPE_JOB) || (((QueuedJob) mEntries.get(0)).mJobId != jobId))
            return false;

        QueuedJob queuedJob = (QueuedJob) mEntries.get(0);

        // only clear during pickup
        boolean newIsClearing = isClearing && queuedJob.mState == 3;

        boolean needsUpdate = mIsClearing != newIsClearing;
        mIsClearing = newIsClearing;

        if (needsUpdate) {
            mListUpdated = System.currentTimeMillis();
            mListDirty = true;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Out-of-range positions, including negative ones, append. The duration is in milliseconds,
     * and each call takes the next away id.
     */
    public QueuedAway addAwayEntry(long startTime, int duration, int position) {
        if (position < 0 || position > mEntries.size())
            position = mEntries.size();

        QueuedAway qa = new QueuedAway(mNextAway++, startTime, duration);
        mListUpdated = System.currentTimeMillis();
        mListDirty = true;
        mEntries.add(position, qa);
        return qa;
    }


    /**
     * Changes only the first away entry with awayId, and an unknown id does nothing. The estimate
     * is replaced only when the new state is STATE_ACTIVE.
     */
    public void updateAwayState(int awayId, long estimatedWhen, int newState) {
        for (QueuedEntry qe : mEntries) {
            if (qe.mType != QueuedEntry.TYPE_AWAY)
                continue;

            QueuedAway qa = (QueuedAway) qe;

            if (qa.mId != awayId)
                continue;

            qa.mState = newState;

            if (newState == QueuedAway.STATE_ACTIVE) {
                qa.mEstimatedWhen = estimatedWhen;
            }

            mListUpdated = System.currentTimeMillis();
            break;
        }
    }

    public void removeAway(int awayId) {
        for (int i = 0; i < mEntries.size(); i++) {
            if (mEntries.get(i).mType != QueuedEntry.TYPE_AWAY)
                continue;

            if (((QueuedAway) mEntries.get(i)).mId == awayId) {
                mListUpdated = System.currentTimeMillis();
                mListDirty = true;
                mEntries.remove(i);
                break;
            }
        }
    }

    /**
     * Any existing entry for this run is removed first, so position indexes the list after that
     * removal. BusRun stop timestamps are seconds: first 1000 and last 4600 give a start of
     * 1000000 ms and a duration of 3600000 ms.
     */
    public void addBusRun(BusRun busRun, int position) {
        removeBusRun(busRun.mId); // re-adding the BusRun might mean moving it to the new position in the queue
        if (position < 0 || position > mEntries.size())
            position = mEntries.size();

        long startTime = busRun.mFirstStopTS * 1000L;
        int duration = (busRun.mLastStopTS - busRun.mFirstStopTS) * 1000;
        QueuedBusRun qr = new QueuedBusRun(busRun.mId, startTime, duration);
        mEntries.add(position, qr);

        mListUpdated = System.currentTimeMillis();
        mListDirty = true;
    }

    /**
     * Rebuilds the entry in place at its old index. A run that is not queued is ignored, whereas
     * addBusRun would insert it.
     */
    public void updateBusRun(BusRun busRun) {
        for (int i = 0; i < mEntries.size(); i++) {
            if (mEntries.get(i).mType != QueuedEntry.TYPE_BUSRUN)
                continue;

            if (((QueuedBusRun) mEntries.get(i)).mRunId == busRun.mId) {
                // overwrite previous entry
                mEntries.remove(i);
                long startTime = busRun.mFirstStopTS * 1000L;
                int duration = (busRun.mLastStopTS - busRun.mFirstStopTS) * 1000;
                QueuedBusRun qr = new QueuedBusRun(busRun.mId, startTime, duration);
                mEntries.add(i, qr);
                mListUpdated = System.currentTimeMillis();
                mListDirty = true;
                break;
            }
        }
    }

    public void removeBusRun(int jobId) {
        for (int i = 0; i < mEntries.size(); i++) {
            if (mEntries.get(i).mType != QueuedEntry.TYPE_BUSRUN)
                continue;

            if (((QueuedBusRun) mEntries.get(i)).mRunId == jobId) {
                mListUpdated = System.currentTimeMillis();
                mListDirty = true;

                mEntries.remove(i);
                break;
            }
        }
    }

    /**
     * Same remove-then-insert as addBusRun, so a re-added job moves to position instead of
     * appearing twice.
     */
    public void addJob(BaseJob job, int position, int pickUpMillis, int dropOffMillis) {
        removeJob(job.mId); // re-adding the job might mean moving it to the new position in the queue
        if (position < 0 || position > mEntries.size())
            position = mEntries.size();

        QueuedJob qj = new QueuedJob(job, pickUpMillis, dropOffMillis);
        mListUpdated = System.currentTimeMillis();
        mListDirty = true;
        mEntries.add(position, qj);
    }

    /**
     * Rebuilds the QueuedJob from the job's current data at the same index, which recomputes its
     * durations; jobs that are not queued are ignored.
     */
    public void updateJob(BaseJob job, int pickUpMillis, int dropOffMillis) {
        for (int i = 0; i < mEntries.size(); i++) {
            if (mEntries.get(i).mType != QueuedEntry.TYPE_JOB)
                continue;

            if (((QueuedJob) mEntries.get(i)).mJobId == job.mId) {
                mEntries.remove(i);
                QueuedJob qj = new QueuedJob(job, pickUpMillis, dropOffMillis);
                mEntries.add(i, qj);

                mListUpdated = System.currentTimeMillis();
                mListDirty = true;
                break;
            }
        }
    }

    public void removeJob(long jobId) {
        for (int i = 0; i < mEntries.size(); i++) {
            if (mEntries.get(i).mType != QueuedEntry.TYPE_JOB)
                continue;

            if (((QueuedJob) mEntries.get(i)).mJobId == jobId) {
                mListUpdated = System.currentTimeMillis();
                mListDirty = true;
                mEntries.remove(i);
                // Clearing only applies to the head job, so removing the head resets it.
                if (i == 0)
                    mIsClearing = false;
                break;
            }
        }
    }

    /**
     * ix tracks the index of qe so that the clearing reset below applies only when the changed job
     * is the head. Entering state 3 replaces the estimate and drops the pickup span from the
     * duration, as the QueuedJob constructor does.
     */
    public void updateState(long jobId, long estimatedWhen, int newJobState) {
        int ix = 0;
        for (QueuedEntry qe : mEntries) {
            if (qe.mType != QueuedEntry.TYPE_JOB) {
                ix++;
                continue;
            }

            QueuedJob qj = (QueuedJob) qe;

            if (qj.mJobId != jobId) {
                ix++;
                continue;
            }

            qj.mState = newJobState;
            if (newJobState == 3) {
                qj.mEstimatedWhen = estimatedWhen;
                qj.mDurationMillis = qj.mRouteDuration + qj.mDropOffMillis;
            }

            mListUpdated = System.currentTimeMillis();

            // first entry is no longer in pickup, reset clearing state
            if ((ix == 0) && (qj.mState != 3)) {
                mIsClearing = false;
            }
            break;
        }
    }
}
