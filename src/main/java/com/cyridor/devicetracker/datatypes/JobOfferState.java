/*
 * Tracks one job offer: its state, id, job id and the replies received from vehicles, each keyed
 * by company id and vehicle id. applyDelta merges incoming JobOfferDelta objects, and setOfferId
 * resets the state when a new offer id arrives. getFullDelta turns the current state into a delta
 * that can be sent on. The OFFERSTATE constants come from JobOfferDefs.
 */
package com.cyridor.devicetracker.datatypes;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class JobOfferState implements JobOfferDefs {

    public int mState = OFFERSTATE_FRESH;
    public int mOfferId = 0;
    public long mJobId = 0;
    public ArrayList<VehicleReply> mReplies = new ArrayList<VehicleReply>();

    /**
     * State and job id are taken from the delta even when the delta is for another offer.
     */
    public void applyDelta(JobOfferDelta jod) {
        mState = jod.mState;
        mJobId = jod.mJobId;
        if (mOfferId == jod.mOfferId) {
            // Only the replies held before this delta are searched, so two replies for the same
            // vehicle within one delta are both appended.
            int n = mReplies.size();
            for (VehicleReply vr : jod.mReplies) {
                applyReply(vr, n);
            }
        } else {
            // a different offer replaces the whole reply list
            mOfferId = jod.mOfferId;
            // The delta's own list object is adopted, so later changes to either list show in
            // both.
            mReplies = jod.mReplies;
        }
    }

    // updates a matching reply among the first n entries, otherwise appends it
    void applyReply(VehicleReply vrr, int n) {
        for (int i = 0; i < n; i++) {
            VehicleReply vr = mReplies.get(i);
            if ((vr.mCompanyId == vrr.mCompanyId) && (vr.mVehicleId == vrr.mVehicleId)) {
                vr.mReply = vrr.mReply;
                return;
            }
        }
        mReplies.add(vrr);
    }

    /**
     * Returns the first reply for the pair, or null if that vehicle has not replied.
     */
    public VehicleReply getVehicleReply(int companyId, int vehicleId) {
        for (VehicleReply vr : mReplies) {
            if ((vehicleId == vr.mVehicleId) && (companyId == vr.mCompanyId)) {
                return vr;
            }
        }
        return null;
    }

    /**
     * Resets state and job id only when the id changes; the reply list is kept as it is.
     */
    public void setOfferId(int offerId) {
        if (offerId != mOfferId) {
            mState = OFFERSTATE_FRESH;
            mOfferId = offerId;
            mJobId = 0;
        }
    }

    public boolean isPending() {
        return (mState == OFFERSTATE_PENDING);
    }

    /**
     * The new delta gets its own list but holds the same VehicleReply objects, so a change to a
     * reply's mReply shows in both.
     */
    public JobOfferDelta getFullDelta() {
        JobOfferDelta jod = new JobOfferDelta(mOfferId, mJobId, mState);
        for (VehicleReply vr : mReplies) {
            jod.mReplies.add(vr);
        }
        return jod;
    }

    /**
     * One vehicle's reply to the offer. The company id and vehicle id together identify it, and
     * mReply holds the reply code.
     */
    static public class VehicleReply {
        public static final String JS_COMPANYID = "cid";
        public static final String JS_VEHICLEID = "vid";
        public static final String JS_REPLY = "reply";


        public int mCompanyId = 0;
        public int mVehicleId = 0;
        public int mReply = 0;

        public VehicleReply(int companyId, int vehicleId, int reply) {
            mCompanyId = companyId;
            mVehicleId = vehicleId;
            mReply = reply;
        }

        public VehicleReply(JSONObject jsonObject) throws JSONException {
            fromJSON(jsonObject);
        }

        public void fromJSON(JSONObject jsonObject) throws JSONException {
            mCompanyId = jsonObject.getInt(JS_COMPANYID);
            mVehicleId = jsonObject.getInt(JS_VEHICLEID);
            mReply = jsonObject.getInt(JS_REPLY);
        }

        public JSONObject toJSON() throws JSONException {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put(JS_COMPANYID, mCompanyId);
            jsonObject.put(JS_VEHICLEID, mVehicleId);
            jsonObject.put(JS_REPLY, mReply);
            return jsonObject;
        }
    }
}
