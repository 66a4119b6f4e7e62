/*
 * Holds flags that control which job details are hidden in an offer. In JSON each flag is an
 * integer, and any nonzero value means true. toJSON writes every key, so a round trip keeps each
 * flag as set.
 */
package com.cyridor.devicetracker.datatypes;

import org.json.JSONException;
import org.json.JSONObject;

public class JobOfferOptions implements JSONAble {
    public static final String JS_HIDE_DROPOFF_ZONE = "hide_to_zone";
    public static final String JS_HIDE_PICKUP_ZONE = "hide_from_zone";
    public static final String JS_HIDE_DROPOFF = "hide_to";
    public static final String JS_HIDE_PICKUP = "hide_from";
    public static final String JS_HIDE_PASSENGER = "hide_passenger";
    public static final String JS_HIDE_EXTRA_INFO = "hide_extra_info";
    public static final String JS_HIDE_FARE = "hide_fare";
    public static final String JS_HIDE_JOBINFO_ON_TIMEOUT = "hide_jobinfo_on_timeout";

    public boolean mHidePickupAddress = false;
    public boolean mHidePickupZone = false;
    public boolean mHideDropoffAddress = false;
    public boolean mHideDropoffZone = false;
    public boolean mHidePassenger = false;
    public boolean mHideExtraInfo = false;
    public boolean mHideFare = false;
    public boolean mHideJobinfoOnTimeout = false;

    @Override
    public void fromJSON(JSONObject jsonObject) {
        // For the pickup and dropoff address keys, a missing value keeps the current flag. For the
        // remaining keys, a missing value resets the flag to a fixed default.
        mHidePickupAddress = jsonObject.optInt(JS_HIDE_PICKUP, (mHidePickupAddress) ? 1 : 0) != 0;
        mHideDropoffAddress = jsonObject.optInt(JS_HIDE_DROPOFF, (mHideDropoffAddress) ? 1 : 0) != 0;
        mHidePickupZone = jsonObject.optInt(JS_HIDE_PICKUP_ZONE, 0) != 0;
        mHideDropoffZone = jsonObject.optInt(JS_HIDE_DROPOFF_ZONE, 0) != 0;
        mHidePassenger = jsonObject.optInt(JS_HIDE_PASSENGER, 0) != 0;
        mHideExtraInfo = jsonObject.optInt(JS_HIDE_EXTRA_INFO, 0) != 0;
        // The fare is hidden when the key is missing: {} gives mHideFare true, while {"hide_fare":
        // 0} gives false. This default differs from the field's initial false.
        mHideFare = jsonObject.optInt(JS_HIDE_FARE, 1) != 0;
        mHideJobinfoOnTimeout = jsonObject.optInt(JS_HIDE_JOBINFO_ON_TIMEOUT, 0) != 0;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        // Booleans are written as 1 or 0 so that fromJSON's optInt reads them back.
        jsonObject.put(JS_HIDE_PICKUP, mHidePickupAddress ? 1 : 0);
        jsonObject.put(JS_HIDE_DROPOFF, mHideDropoffAddress ? 1 : 0);
        jsonObject.put(JS_HIDE_PICKUP_ZONE, mHidePickupZone ? 1 : 0);
        jsonObject.put(JS_HIDE_DROPOFF_ZONE, mHideDropoffZone ? 1 : 0);
        jsonObject.put(JS_HIDE_PASSENGER, mHidePassenger ? 1 : 0);
        jsonObject.put(JS_HIDE_EXTRA_INFO, mHideExtraInfo ? 1 : 0);
        jsonObject.put(JS_HIDE_FARE, mHideFare ? 1 : 0);
        jsonObject.put(JS_HIDE_JOBINFO_ON_TIMEOUT, mHideJobinfoOnTimeout ? 1 : 0);
        return jsonObject;
    }
}
