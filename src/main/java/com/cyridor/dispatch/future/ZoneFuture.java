/*
 * Keeps one zone's future jobs in ascending order of assignment time and serialises them as an id
 * plus an array of compact per-job arrays. setJob inserts in time order and replaces any job with
 * the same id, prune drops jobs from the head once their time has passed, and the counting methods
 * scan the whole list against a time limit. Every access to the job list locks on the ZoneFuture
 * instance, and setJob, plus any actual removal by removeJob or prune, resets mTimestamp.
 */
package com.cyridor.dispatch.future;

import com.cyridor.devicetracker.datatypes.JSONAble;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds data about future jobs located in a zone
 *
 */
public class ZoneFuture implements JSONAble {
    /**
     * One job as a positional array: id, assignment time in seconds, passenger count, vehicle type
     * and an optional extra object.
     */
    public static class FutureJob {
        public long mJobId;
        public long mAssignsWhen;
        public int mPassengers;
        public int mVehicleType;
        public FutureJobExtra mExtra;

        public FutureJob(long mJobId, long mAssignsWhen, int mPassengers, int mVehicleType, FutureJobExtra mExtra) {
            this.mJobId = mJobId;
            this.mAssignsWhen = mAssignsWhen;
            this.mPassengers = mPassengers;
            this.mVehicleType = mVehicleType;
            this.mExtra = mExtra;
        }

        public void fromJSONArray(JSONArray js) throws JSONException {
            mJobId = js.getLong(0);
            // Wire times are seconds but are stored in milliseconds, so 1700 becomes 1700000;
            // toJSONArray divides back and drops any sub-second part.
            mAssignsWhen = js.getLong(1) * 1000;
            mPassengers = js.getInt(2);
            // Indexes 3 and 4 are optional: a missing vehicle type becomes 0, and a missing extra
            // still yields a FutureJobExtra with zero and null fields, so parsing always leaves
            // mExtra non-null.
            mVehicleType = js.optInt(3);
            JSONObject extra = js.optJSONObject(4);
            mExtra = new FutureJobExtra(extra);

        }

        public JSONArray toJSONArray() throws JSONException {
            JSONArray js = new JSONArray();
            js.put(mJobId);
            js.put(mAssignsWhen / 1000);
            js.put(mPassengers);
            js.put(mVehicleType);
            // The extra object is written only when it carries something, so the array has four or
            // five elements; mExtra must not be null here.
            if (mExtra.isRelevant()) {
                js.put(mExtra.toJSON());
            }

            return js;
        }

        public FutureJob(JSONArray js) throws JSONException {
            fromJSONArray(js);
        }
    }

    /**
     * Extra needs of a job: wheelchair count, reserved vehicle and vehicle and user tag sets. Zero
     * counts and empty sets are left out of its JSON.
     */
    public static class FutureJobExtra implements JSONAble {

        public static final String WHEELCHAIRS = "wc";
        public static final String VEHICLE_TAGS = "vt";
        public static final String RESERVED_VID = "rvid";
        public static final String USER_TAGS = "ut";

        public int mWheelChairs = 0;
        public int mReservedVehicle = 0;
        public HashSet<Integer> mVehicleTags;
        public HashSet<Integer> mUserTags;

        public FutureJobExtra() {

        }

        public FutureJobExtra(JSONObject obj) {
            if (obj != null) {
                fromJSON(obj);
            }
        }

        /**
         * An absent or empty array gives null, not an empty set; elements that are not integers
         * become 0 through optInt, and duplicates collapse.
         */
        static public HashSet<Integer> jsonArrayToSet(JSONArray js) {
            if (js == null || js.length() <= 0) {
                return null;
            }
            HashSet<Integer> rv = new HashSet<Integer>();

            for (int i = 0; i < js.length(); i++) {
                rv.add(js.optInt(i));
            }

            return rv;
        }

        /**
         * A null or empty set gives null, so the putOpt calls in toJSON leave the key out.
         */
        static public JSONArray setToJsonArray(Set<Integer> set) {
            if (set == null || set.isEmpty()) {
                return null;
            }
            JSONArray rv = new JSONArray();
            for (Integer vtag : set) {
                rv.put(vtag);
            }
            return rv;

        }

        @Override
        public void fromJSON(JSONObject obj) {
            // Missing keys give 0 for the counts and null for the tag sets.
            mWheelChairs = obj.optInt(WHEELCHAIRS);
            mReservedVehicle = obj.optInt(RESERVED_VID);
            mVehicleTags = jsonArrayToSet(obj.optJSONArray(VEHICLE_TAGS));
            mUserTags = jsonArrayToSet(obj.optJSONArray(USER_TAGS));

        }

        /**
         * True when any field differs from its empty default; this decides whether toJSONArray
         * writes the fifth element.
         */
        boolean isRelevant() {
            return mWheelChairs != 0 || mReservedVehicle != 0 || mVehicleTags != null && !mVehicleTags.isEmpty() || mUserTags != null && !mUserTags.isEmpty();
        }

        @Override
        public JSONObject toJSON() throws JSONException {
            JSONObject rv = new JSONObject();

            // A null value makes putOpt skip the key, so zero counts are not written.
            rv.putOpt(WHEELCHAIRS, mWheelChairs != 0 ? mWheelChairs : null);
            rv.putOpt(RESERVED_VID, mReservedVehicle != 0 ? mReservedVehicle : null);
            rv.putOpt(VEHICLE_TAGS, setToJsonArray(mVehicleTags));
            rv.putOpt(USER_TAGS, setToJsonArray(mUserTags));

            return rv;
        }

    }

    private int mZoneId;
    private List<FutureJob> mJobs = new ArrayList<>();
    /**
     * Time of the last change in milliseconds; it starts at creation and is not reset by fromJSON.
     */
    public long mTimestamp = System.currentTimeMillis();

    public int getZoneId() {
        return mZoneId;
    }

    /**
     * Package-private; the job list starts empty.
     */
    ZoneFuture(Integer zoneId) {
        mZoneId = zoneId;
    }

    public static final String JS_ID = "id";
    public static final String JS_JOBS = "js";

    @Override
    public void fromJSON(JSONObject obj) throws JSONException {
        synchronized (this) {

            mZoneId = obj.getInt(JS_ID);

            JSONArray jobs = obj.getJSONArray(JS_JOBS);
            for (int i = 0; i < jobs.length(); i++) {
                mJobs.add(new FutureJob(jobs.getJSONArray(i)));
            }
        }
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject rv = null;

        synchronized (this) {

            rv = new JSONObject();
            rv.put(JS_ID, mZoneId);

            JSONArray jobs = new JSONArray();
            for (FutureJob j : mJobs) {
                jobs.put(j.toJSONArray());
            }

            rv.put(JS_JOBS, jobs);
        }
        return rv;
    }

    public ZoneFuture(JSONObject obj) throws JSONException {
        fromJSON(obj);
    }

    /**
     * Returns a copy of the list, but the FutureJob objects in it are shared.
     */
    public synchronized List<FutureJob> getFutureJobs() {
        return new ArrayList<FutureJob>(mJobs);
    }

    /**
     * One pass: the new job goes before the first job with a strictly later time (equal times go
     * after it), and i is advanced to stay on j2; any job with the same id is removed. Example:
     * ids 1,2,3 at times 10,20,30, setJob(id 2, time 15) inserts at index 1, then removes the old
     * id 2 at index 2, leaving 1@10, 2@15, 3@30.
     */
    public void setJob(FutureJob job) {
        synchronized (this) {
            boolean added = false;
            for (int i = 0; i < mJobs.size(); i++) {
                FutureJob j2 = mJobs.get(i);
                if (!added) {
                    if (job.mAssignsWhen < j2.mAssignsWhen) {
                        added = true;
                        mJobs.add(i, job);
                        i++;
                    }
                }
                if (job.mJobId == j2.mJobId) {
                    mJobs.remove(i);
                    i--;
                }
            }

            // No later job was found, so the job goes at the end; this also covers an empty list.
            if (!added)
                mJobs.add(job);

            mTimestamp = System.currentTimeMillis();
        }
    }

    /**
     * Removes only the first job with a matching id and resets the timestamp only when one is
     * found; returns null otherwise.
     */
    public FutureJob removeJob(long job_id) {

        synchronized (this) {
            for (int i = 0; i < mJobs.size(); i++) {
                FutureJob j2 = mJobs.get(i);
                if (job_id == j2.mJobId) {
                    mJobs.remove(i);
                    mTimestamp = System.currentTimeMillis();
                    return j2;

                }
            }
            return null;
        }
    }

    /**
     * Clears jobs scheduled to assign before 'since'
     */
    boolean prune(long since) {
        // Removes from the head only and stops at the first job not earlier than since, so it
        // relies on ascending order. It returns whether anything was removed.
        synchronized (this) {
            boolean rv = false;
            while (mJobs.size() > 0) {
                if (mJobs.get(0).mAssignsWhen < since) {
                    mJobs.remove(0);
                    rv = true;
                    mTimestamp = System.currentTimeMillis();
                } else {
                    break;
                }
            }

            return rv;
        }
    }

    // Counts future jobs assigning before 'when',
    // and that have minPassengers <= passengers <= maxPassengers
    // --> getCountBetween(-1,-1,when) will return count of all jobs before 'when'
    // assigning without wheelchairs
    public int getCountBetween(int minPassengers, int maxPassengers, long when) {
        synchronized (this) {
            int rv = 0;
            // A negative bound means no bound; for example, (2, -1, when) counts jobs with two or
            // more passengers.
            if (minPassengers < 0) {
                minPassengers = Integer.MIN_VALUE;
            }
            if (maxPassengers < 0) {
                maxPassengers = Integer.MAX_VALUE;
            }
            for (FutureJob j : mJobs) {
                if (j.mAssignsWhen < when && minPassengers <= j.mPassengers && j.mPassengers <= maxPassengers && j.mExtra.mWheelChairs == 0) {
                    rv++;
                }
            }
            return rv;
        }
    }

    /**
     * Counts jobs before until that need at least one wheelchair, not the total number of
     * wheelchairs.
     */
    public int getWheelChairs(long until) {
        synchronized (this) {
            int rv = 0;
            for (FutureJob j : mJobs) {
                if (j.mAssignsWhen < until) {
                    if (j.mExtra.mWheelChairs > 0) {
                        rv++;
                    }
                }
            }
            return rv;
        }
    }

    /**
     * Checks every job rather than only the head, so it does not rely on the list order.
     */
    public synchronized boolean hasBefore(long past) {
        for (FutureJob j : mJobs) {
            if (j.mAssignsWhen < past) {
                return true;
            }
        }
        return false;
    }

    public synchronized boolean isEmpty() {
        return mJobs.isEmpty();
    }
}
