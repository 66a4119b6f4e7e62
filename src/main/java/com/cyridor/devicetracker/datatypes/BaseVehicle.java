/*
 * Holds a vehicle's basic columns and maps them to and from a JSON object. Its id keys differ from
 * the ones BaseUser uses for the same ids: company_id and vehicle_id instead of cid and vid. Tags
 * travel as a nested JSON object but are kept in memory as its text, and toJSON parses that text
 * again on output.
 */
package com.cyridor.devicetracker.datatypes;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseVehicle {
    public static final String JS_COMPANYID = "company_id";
    public static final String JS_VEHICLEID = "vehicle_id";
    public static final String JS_NUM = "num";
    public static final String JS_VEHICLE_TYPE = "vtype";
    public static final String JS_CALLSIGN = "callsign";
    public static final String JS_OWNERID = "owner_id";
    public static final String JS_TAGS = "tags";
    public static final String JS_FLAGS = "f";
    public static final String JS_ACTIVE = "a";
    public static final String JS_TIMESTAMP = "ts";
    public static final String JS_VERSION = "version";
    public static final String JS_RES_ID = "res_id";

    public int mCompanyId;  // Public accessible columns.
    public int mVehicleId;
    public int mType;
    public int mOwnerId;
    public String mTags;
    public int mNum;
    public String mCallsign;
    public int mActive;
    public int mFlags;
    public int version;
    public String res_id;

    /**
     * Defaults make a fresh vehicle active (1) and give it the empty tag object "{}", which toJSON
     * can parse.
     */
    public BaseVehicle() {
        mCompanyId = 0;
        mVehicleId = 0;
        mNum = 0;
        mType = 0;
        mOwnerId = 0;
        mTags = "{}";
        mCallsign = "";
        mActive = 1;
        mFlags = 0;
    }

    public void fromJSON(JSONObject js) throws JSONException {
        mCompanyId = js.getInt(JS_COMPANYID);
        mVehicleId = js.getInt(JS_VEHICLEID);
        // A missing num falls back to the vehicle id just read, e.g. {"vehicle_id":7} gives mNum
        // 7.
        mNum = js.optInt(JS_NUM, mVehicleId);
        mType = js.optInt(JS_VEHICLE_TYPE);
        mCallsign = js.getString(JS_CALLSIGN);
        mOwnerId = js.optInt(JS_OWNERID);
        // tags must be a JSON object and its text form is stored. toJSON later needs mTags to
        // still be valid object text, or it throws JSONException.
        mTags = js.getJSONObject(JS_TAGS).toString();
        mFlags = js.optInt(JS_FLAGS, 0);
        // When absent, flags default to 0 and active to 1, matching the no-arg constructor.
        mActive = js.optInt(JS_ACTIVE, 1);
        version = js.optInt(JS_VERSION);
        res_id = js.optString(JS_RES_ID);
    }

    /**
     * Skips the no-arg defaults, because fromJSON assigns every field itself.
     */
    public BaseVehicle(JSONObject js) throws JSONException {
        fromJSON(js);
    }

    public int getNum() {
        return mNum;
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject js = new JSONObject();
        js.put(JS_COMPANYID, mCompanyId);
        js.put(JS_VEHICLEID, mVehicleId);
        js.put(JS_NUM, getNum());
        js.put(JS_VEHICLE_TYPE, mType);
        js.put(JS_CALLSIGN, mCallsign);
        js.put(JS_OWNERID, mOwnerId);
        js.put(JS_TAGS, new JSONObject(mTags));
        js.put(JS_FLAGS, mFlags);
        js.put(JS_ACTIVE, mActive);
        js.put(JS_VERSION, version);
        js.put(JS_RES_ID, res_id);

        return js;
    }
}
