/*
 * Keeps the ordered list of work assigned to a vehicle during a driver shift: jobs, away periods
 * and bus runs, each a ListEntry subclass tagged by an integer type. In the JSON form, shift times
 * are whole seconds and each entry is an array that starts with its type. Entries also have a
 * binary stream form, written by toStream and read back by createFromStream. removeJob and
 * removeAway edit the list in place, and copy gives a separate list that still shares its entry
 * objects.
 */
package com.cyridor.devicetracker.datatypes;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JobList {

    public int mCompanyId = 0;
    public int mVehicleId = 0;
    public DriverShift mCurrentShift = new DriverShift();
    public boolean mIsClearing = false;

    public ArrayList<ListEntry> mList = new ArrayList<ListEntry>();

    /**
     * The shift is copied but the entries are added by reference. A change to a field of an entry
     * shows in both lists, while adding or removing entries in one list does not affect the other.
     */
    public JobList copy() {
        JobList cloned = new JobList();
        cloned.mCompanyId = mCompanyId;
        cloned.mVehicleId = mVehicleId;
        cloned.mCurrentShift = mCurrentShift.copy();
        cloned.mIsClearing = mIsClearing;
        for (ListEntry le : mList) {
            cloned.mList.add(le);
        }
        return cloned;
    }

    protected JobList() {
    }

    /**
     * A null shift is replaced by an empty DriverShift so later code can read shift fields without
     * a null check.
     */
    public JobList(int companyId, int vehicleId, DriverShift shift) {
        mCompanyId = companyId;
        mVehicleId = vehicleId;
        mCurrentShift = shift;
        if (mCurrentShift == null) {
            mCurrentShift = new DriverShift();
        }
    }

    /**
     * Reads the keys toJSON writes. mCompanyId is not part of this format and keeps its current
     * value.
     */
    public void fromJSON(JSONObject jsonObject) throws JSONException {
        mVehicleId = jsonObject.getInt("vid");
        // shift times are sent in seconds
        mCurrentShift.mStart = jsonObject.getLong("ss") * 1000L;
        // Example: "sf": 1700 becomes 1700000 ms.
        mCurrentShift.mFinish = jsonObject.getLong("sf") * 1000L;
        mCurrentShift.mDriver = jsonObject.getLong("sd");
        // A missing "clr" reads as 0, so an absent key means not clearing.
        int clearing = jsonObject.optInt("clr");
        mIsClearing = (clearing != 0);
        JSONArray ja = jsonObject.getJSONArray("e");
        // The list is cleared only after the shift fields are read. If an entry then fails to
        // parse, the list holds just the entries before it.
        mList.clear();
        for (int i = 0; i < ja.length(); i++) {
            // An entry of unknown type is skipped.
            ListEntry entry = ListEntry.createFromJSON(ja.getJSONArray(i));
            if (entry != null) {
                mList.add(entry);
            }
        }
    }

    /**
     * Only type 2 entries are cast to AwayEntry, and only the first one with a matching id is
     * removed.
     */
    public void removeAway(int awayId) {
        for (int i = 0; i < mList.size(); i++) {
            ListEntry le = mList.get(i);
            if (le.mType == 2) {
                if (((AwayEntry) le).mId == awayId) {
                    mList.remove(i);
                    return;
                }
            }
        }
    }

    /**
     * Only type 1 entries are cast to JobEntry, and the first matching job id ends the search.
     */
    public void removeJob(long jobId) {
        for (int i = 0; i < mList.size(); i++) {
            ListEntry le = mList.get(i);
            if (le.mType == 1) {
                if (((JobEntry) le).mJobId == jobId) {
                    mList.remove(i);
                    return;
                }
            }
        }
    }

    public JSONObject toJSON() throws JSONException {

        JSONObject jsonObject = new JSONObject();
        JSONArray ja = new JSONArray();
        for (ListEntry entry : mList) {
            ja.put(entry.toJSON());
        }
        jsonObject.put("vid", mVehicleId);
        // Milliseconds are truncated to seconds, so 1700999 ms is sent as 1700 and reads back as
        // 1700000.
        jsonObject.put("ss", mCurrentShift.mStart / 1000L);
        jsonObject.put("sf", mCurrentShift.mFinish / 1000L);
        jsonObject.put("sd", mCurrentShift.mDriver);
        // "clr" is written only when set; when it is absent, fromJSON reads it back as false
        // through its default of 0.
        if (mIsClearing) {
            jsonObject.put("clr", 1);
        }
        jsonObject.put("e", ja);
        return jsonObject;

    }

    /**
     * Away period entry, type 2. After the type, both its JSON and stream layouts carry id, state,
     * scheduled time and duration, in that order.
     */
    public static class AwayEntry extends ListEntry {

        public int mId;
        public int mState;
        public long mScheduledWhen;
        public int mDuration;

        public AwayEntry(int id, int state, long when, int duration) {
            super(2);
            mId = id;
            mState = state;
            mScheduledWhen = when;
            mDuration = duration;
        }

        public JSONArray toJSON() {
            JSONArray ja = new JSONArray();
            ja.put(mType);
            ja.put(mId);
            ja.put(mState);
            ja.put(mScheduledWhen);
            ja.put(mDuration);
            return ja;
        }

        public void toStream(DataOutputStream dos) throws IOException {
            dos.writeInt(mType);
            dos.writeInt(mId);
            dos.writeInt(mState);
            dos.writeLong(mScheduledWhen);
            dos.writeInt(mDuration);
        }

    }
        /**
         * Bus run entry, type 3. The scheduled time is held in milliseconds and sent in JSON as
         * seconds, which createFromJSON multiplies back; the stream keeps milliseconds.
         */
        public static class BusRunEntry extends ListEntry {

            public int mBusRunId;
            public int mState;
            public long mScheduledWhen;
            public int mDuration;

            public BusRunEntry(int busRunId, int state, long when, int duration) {
                super(3);
                mBusRunId = busRunId;
                mState = state;
                mScheduledWhen = when;
                mDuration = duration;
            }

            public JSONArray toJSON() {
                JSONArray ja = new JSONArray();
                ja.put(mType);
                ja.put(mBusRunId);
                ja.put(mState);
                ja.put(mScheduledWhen / 1000L);
                ja.put(mDuration);
                return ja;
            }

            public void toStream(DataOutputStream dos) throws IOException {
                dos.writeInt(mType);
                dos.writeInt(mBusRunId);
                dos.writeInt(mState);
                dos.writeLong(mScheduledWhen);
                dos.writeInt(mDuration);
            }

        }

    /**
     * Job entry, type 1, carrying only the job id; in the stream the id is a long that follows the
     * int type.
     */
    public static class JobEntry extends ListEntry {

            public long mJobId;

            public JobEntry(long jobId) {
                super(1);
                mJobId = jobId;
            }

            public JSONArray toJSON() {
                JSONArray ja = new JSONArray();
                ja.put(mType);
                ja.put(mJobId);
                return ja;
            }

            public void toStream(DataOutputStream dos) throws IOException {
                dos.writeInt(mType);
                dos.writeLong(mJobId);
            }

        }

        /**
         * Base for list entries. mType is the first element of each JSON array and the first int
         * of each stream record, and the two factories switch on it.
         */
        public static abstract class ListEntry {

            // 1 = job, 2 = away, 3 = bus run
            public final int mType;

            protected ListEntry(int type) {
                mType = type;
            }

            public abstract JSONArray toJSON();

            public abstract void toStream(DataOutputStream dos) throws IOException;

            /**
             * Returns null for a type other than 1, 2 or 3, so callers must check, as
             * JobList.fromJSON does. Example: [1, 42] gives a JobEntry for job 42.
             */
            static public ListEntry createFromJSON(JSONArray ja) throws JSONException {
                int type = ja.getInt(0);
                switch (type) {
                    case 1:
                        return new JobEntry(ja.getLong(1));
                    case 2:
                        return new AwayEntry(ja.getInt(1), ja.getInt(2), ja.getLong(3), ja.getInt(4));
                    case 3:
                        return new BusRunEntry(ja.getInt(1), ja.getInt(2), ja.getLong(3) * 1000L, ja.getInt(4));
                }
                return null;
            }

            /**
             * Reads fields in exactly the order toStream writes them. An unknown type returns null
             * after consuming only the type int.
             */
            static public ListEntry createFromStream(DataInputStream dis) throws IOException {
                int type = dis.readInt();
                switch (type) {
                    case 1:
                        return new JobEntry(dis.readLong());
                    case 2:
                        return new AwayEntry(dis.readInt(), dis.readInt(), dis.readLong(), dis.readInt());
                    case 3:
                        return new BusRunEntry(dis.readInt(), dis.readInt(), dis.readLong(), dis.readInt());
                }
                return null;
            }
        }
    }
