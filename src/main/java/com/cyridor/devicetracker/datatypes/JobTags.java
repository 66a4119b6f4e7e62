/*
 * Holds per-job tags (passenger and bag counts, plus an optional provider id and name) and maps
 * them to and from a JSON object.
 */
package com.cyridor.devicetracker.datatypes;

import org.json.JSONException;
import org.json.JSONObject;

public class JobTags {
    // fields
    public static final String JS_PASSENGERS = "passengers";
    public static final String JS_BAGS = "bags";
    public static final String JS_PROVIDERID = "pid";
    public static final String JS_PROVIDERNAME = "pname";

    public int mPassengers = 1;
    public int mBags = 0;
    public int mProviderId = 0;
    public String mProviderName = null;

    public JobTags() {
    }

    /**
     * Passengers and bags are required. A missing provider id reads as 0, and a missing name reads
     * as an empty string from optString, not null.
     */
    public void fromJSON(JSONObject data) throws JSONException {
        mPassengers = data.getInt(JS_PASSENGERS);
        mBags = data.getInt(JS_BAGS);
        mProviderId = data.optInt(JS_PROVIDERID);
        mProviderName = data.optString(JS_PROVIDERNAME);
    }

    /**
     * Provider fields are left out while still 0 or null, so a name read as an empty string is
     * written back as "".
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject jo = new JSONObject();
        jo.put(JS_PASSENGERS, mPassengers);
        jo.put(JS_BAGS, mBags);
        if (mProviderId != 0) {
            jo.put(JS_PROVIDERID, mProviderId);
        }
        if (mProviderName != null) {
            jo.put(JS_PROVIDERNAME, mProviderName);
        }
        return jo;
    }
}
