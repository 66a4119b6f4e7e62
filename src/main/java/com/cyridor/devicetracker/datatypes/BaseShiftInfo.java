/*
 * Holds one shift's id, name and time bounds, reading and writing the times as minutes in JSON
 * while storing them as milliseconds.
 */
package com.cyridor.devicetracker.datatypes;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseShiftInfo {
    public static final String JS_END = "e";
    public static final String JS_ID = "id";
    public static final String JS_LATEST_END = "le";
    public static final String JS_NAME = "n";
    public static final String JS_START = "s";
    public long mEnd = 0;
    public long mLatestEnd = 0;
    public String mName = "";
    public long mStart = 0;

    public int mShiftId = 0;
    public int mTraceId = 0;

    /**
     * Times arrive in minutes, and multiplying by 60000 gives milliseconds, so "s": 480 becomes
     * 28800000. id and n are required.
     */
    public void fromJSON(JSONObject json) throws JSONException {
        this.mShiftId = json.getInt("id");
        this.mStart = json.optLong("s") * 60000;
        this.mEnd = json.optLong(JS_END) * 60000;
        this.mLatestEnd = json.optLong(JS_LATEST_END) * 60000;
        this.mName = json.getString(JS_NAME);
    }

    /**
     * Builds a DriverShift for the given driver from the id, start and end; latest end and name
     * are not carried over.
     */
    public DriverShift toDriverShift(long driverId) {
        DriverShift driverShift = new DriverShift();
        driverShift.mDriver = driverId;
        driverShift.mStart = this.mStart;
        driverShift.mFinish = this.mEnd;
        driverShift.mShiftId = this.mShiftId;
        return driverShift;
    }

    /**
     * Integer division back to minutes drops any remainder below a minute.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", this.mShiftId);
        json.put(JS_NAME, this.mName);
        json.put(JS_START, this.mStart / 60000);
        json.put(JS_END, this.mEnd / 60000);
        json.put(JS_LATEST_END, this.mLatestEnd / 60000);
        return json;
    }
}
