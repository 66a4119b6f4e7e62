/*
 * Carries a change to a job offer: its id, state, optional job id and the vehicle replies, read
 * from and written to JSON. JobOfferState.applyDelta merges it into a held state, and getFullDelta
 * builds one that holds the whole state.
 */
package com.cyridor.devicetracker.datatypes;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JobOfferDelta extends JobOfferState {
    public static final String JS_OFFERID = "offerid";
    public static final String JS_STATE = "state";
    public static final String JS_JOBID = "jid";
    public static final String JS_REPLIES = "replies"; //vehicle replies

    public JobOfferDelta(int offerId, long jobId, int state) {
        mOfferId = offerId;
        mJobId = jobId;
        mState = state;
    }

    public JobOfferDelta(JSONObject jsonObject) throws JSONException {
        fromJSON(jsonObject);
    }


    public void fromJSON(JSONObject jsonObject) throws JSONException {
        mOfferId = jsonObject.getInt(JS_OFFERID);
        mState = jsonObject.getInt(JS_STATE);
        // The job id is optional and reads as 0 when missing; toJSON omits it when it is 0, so the
        // two methods match.
        mJobId = jsonObject.optLong(JS_JOBID);

        // The "replies" key is required, and its replies are appended to whatever mReplies already
        // holds.
        JSONArray ja = jsonObject.getJSONArray(JS_REPLIES);
        for (int i = 0; i < ja.length(); i++) {
            mReplies.add(new VehicleReply(ja.getJSONObject(i)));
        }
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(JS_OFFERID, mOfferId);
        jsonObject.put(JS_STATE, mState);
        if (mJobId != 0) {
            jsonObject.put(JS_JOBID, mJobId);
        }
        JSONArray ja = new JSONArray();
        for (VehicleReply vr : mReplies) {
            ja.put(vr.toJSON());
        }
        jsonObject.put(JS_REPLIES, ja);
        return jsonObject;
    }


}
