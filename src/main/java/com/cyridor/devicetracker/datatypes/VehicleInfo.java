/*
 * Describes one vehicle, with its ids, number, type, callsign, tag object, flag bits and an
 * optional driver, and converts it to and from JSON. Static helpers pack a company id and a
 * vehicle id into one long and split it again.
 */
package com.cyridor.devicetracker.datatypes;

import org.json.JSONException;
import org.json.JSONObject;

public class VehicleInfo {
    public static final String JS_UID = "uid";
    public static final String JS_COMPANYID = "cid";
    public static final String JS_VEHICLEID = "vid";
    public static final String JS_NUM = "num";
    public static final String JS_VEHICLE_TYPE = "vtype";
    public static final String JS_CALLSIGN = "callsign";
    public static final String JS_TAGS = "tags";
    public static final String JS_DRIVER = "driver";
    public static final String JS_FLAGS = "f";
    public int mUid = 0;
    public int mCompanyId = 0;
    public int mVehicleId = 0;
    public int mNum = 0;
    public int mType = 0;
    public String mCallsign = "";
    public JSONObject mTags = new JSONObject();
    public PubDriverInfo mDriver;
    public int mFlags = 0;
    public static final int FLAG_HAILABLE = 0x2;
    public static final int FLAG_HIREABLE = 0x1;
    public static final int FLAG_LINEBUS = 0x4;
    public static final int FLAG_INVISIBLE = 0x8;
    public static final int FLAG_SUSPENDED = 0x100;
    /**
     * Hireable plus hailable, value 0x3.
     */
    public static final int DEFAULT_FLAGS = FLAG_HIREABLE | FLAG_HAILABLE;

    public VehicleInfo() {
        mUid = 0;
    }

    /**
     * cid, vid, callsign and tags are required; num defaults to the vehicle id and the other
     * numbers default to 0. mDriver is cleared first, so a reply without a driver drops any
     * earlier one.
     */
    public void fromJSON(JSONObject jo) throws JSONException {
        mUid = jo.optInt(JS_UID, 0);
        mCompanyId = jo.getInt(JS_COMPANYID);
        mVehicleId = jo.getInt(JS_VEHICLEID);
        mNum = jo.optInt(JS_NUM, mVehicleId);
        mType = jo.optInt(JS_VEHICLE_TYPE);
        mCallsign = jo.getString(JS_CALLSIGN);
        mTags = jo.getJSONObject(JS_TAGS);
        mFlags = jo.optInt(JS_FLAGS);
        mDriver = null;
        JSONObject jpdiobj = jo.optJSONObject(JS_DRIVER);
        if (jpdiobj != null) {
            mDriver = new PubDriverInfo(jpdiobj);
        }
    }

    public static int vehicleIdFromUniId(long uid) {
        return (int) (uid % UNIID_BASE);
    }

    public static int companyIdFromUniId(long uid) {
        return (int) (uid / UNIID_BASE);
    }

    /**
     * Reads the pidx tag, returning 0 when it is missing or not a number.
     */
    public int getProviderId() {
        return mTags.optInt("pidx", 0);
    }

    /**
     * Packs the ids as cid * Integer.MAX_VALUE + vid. For example, cid 3 and vid 5 give
     * 6442450946, which vehicleIdFromUniId turns back into 5 and companyIdFromUniId into 3. This
     * round trip holds only for vid from 0 to Integer.MAX_VALUE - 1.
     */
    public static long toUniId(int cid, int vid) {
        return (long) cid * UNIID_BASE + vid;
    }

    private static long UNIID_BASE = Integer.MAX_VALUE;

    public JSONObject toJSON() throws JSONException {
        JSONObject ret = new JSONObject();

        ret.put(JS_UID, mUid);
        ret.put(JS_COMPANYID, mCompanyId);
        ret.put(JS_VEHICLEID, mVehicleId);
        ret.put(JS_NUM, mNum);
        ret.put(JS_VEHICLE_TYPE, mType);
        ret.put(JS_CALLSIGN, mCallsign);
        ret.put(JS_TAGS, mTags);
        ret.put(JS_FLAGS, mFlags);
        if (mDriver != null)
            ret.put(JS_DRIVER, mDriver.toJSON());
        return ret;
    }

    public VehicleInfo(JSONObject jo) throws JSONException {
        fromJSON(jo);
    }

}
