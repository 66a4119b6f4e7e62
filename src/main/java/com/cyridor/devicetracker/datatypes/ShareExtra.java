/*
 * Collects the ride-share details of one job: share criteria, fare savings, a newly added client
 * and the co-passengers. The JSON constructor looks in four places in a job object and calls the
 * matching reader for each one it finds, marking the job as shared when any is present. Passengers
 * come from the clients of every route node and are kept once per id, in both an ordered list and
 * an id map.
 */
package com.cyridor.devicetracker.datatypes;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareExtra {
    public static final String JS_MAX_COMPANIONS = "max_companions";
    public static final String JS_VERIFY_CHANGES = "verify_changes";
    public static final String JS_RS_CRITERIAS = "share_criteria";
    public static final String JS_GENDER = "gender";
    public static final String JS_EARLIEST_PICKUP = "earliest_pickup";
    public static final String JS_LATEST_DROPOFF = "latest_dropoff";
    public static final String JS_EARLIST_PICKUP_TEXT = "earliest_pickup_text";
    public static final String JS_LATEST_DROPOFF_TEXT = "latest_dropoff_text";


    public static final String JS_CO2 = "co2";
    public static final String JS_FARE = "fare";
    public static final String JS_AMOUNT = "amount";
    public static final String JS_NON_SHARED_AMOUNT = "non_shared_amount";
    public static final String JS_SAVINGS = "savings";
    public static final String JS_CLIENTS = "clients";

    public static final String JS_NAME = "name";
    public static final String JS_PHONE = "phone";
    public static final String JS_URL = "picture_url";

    public static final String JS_ADDED_CLIENT = "added_client";


    public String mOnlyWomen;
    public boolean mVeriyCompanions;
    public int mMaxCompanions;
    public long mEarliestPickup;
    public long mLatestArrival;
    public String mEarliestPickupText;
    public String mLatestArrivalText;
    public double mCO2;
    public double mNonShareAmount;

    public double mAmount;

    public boolean mIsShared;

    public ArrayList<SharePerson> mPassengers;
    public HashMap<Long, SharePerson> mPassengerMap;
    public String addedName;
    public String addedPhone;
    public String addedAvatar;

    boolean isSharedJob;

    public ShareExtra() {
    }

    /**
     * A missing name, phone or picture_url becomes an empty string.
     */
    public void addedFromJson(JSONObject js) {
        try {
            addedName = js.optString(JS_NAME);
            addedPhone = js.optString(JS_PHONE);
            addedAvatar = js.optString(JS_URL);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the share_criteria object, using an empty string, false or 0 for each missing key;
     * toJSON writes the same keys back.
     */
    public void fromJSON(JSONObject js) {
        mOnlyWomen = js.optString(JS_GENDER, "");
        mVeriyCompanions = js.optBoolean(JS_VERIFY_CHANGES, false);
        mMaxCompanions = js.optInt(JS_MAX_COMPANIONS, 0);
        mEarliestPickup = js.optLong(JS_EARLIEST_PICKUP, 0);
        mLatestArrival = js.optLong(JS_LATEST_DROPOFF, 0);
        mEarliestPickupText = js.optString(JS_EARLIST_PICKUP_TEXT, "");
        mLatestArrivalText = js.optString(JS_LATEST_DROPOFF_TEXT, "");
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject ret = new JSONObject();
        ret.put(JS_GENDER, mOnlyWomen);
        ret.put(JS_VERIFY_CHANGES, mVeriyCompanions);
        ret.put(JS_MAX_COMPANIONS, mMaxCompanions);

        ret.put(JS_EARLIEST_PICKUP, mEarliestPickup);
        ret.put(JS_LATEST_DROPOFF, mLatestArrival);

        ret.put(JS_EARLIST_PICKUP_TEXT, mEarliestPickupText);
        ret.put(JS_LATEST_DROPOFF_TEXT, mLatestArrivalText);
        return ret;
    }

    /**
     * Reads co2 and the nested fare object; when fare is absent, the two amounts keep their
     * previous values.
     */
    public void savingsFromJson(JSONObject js) {
        try {
            mCO2 = js.optDouble(JS_CO2, 0);
            JSONObject fare = js.optJSONObject(JS_FARE);
            if (fare != null) {
                mNonShareAmount = fare.optDouble(JS_NON_SHARED_AMOUNT, 0);
                mAmount = fare.optDouble(JS_AMOUNT, 0);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Searches by id and updates only the first match. mPassengers must exist, which happens only
     * when the constructor found a non-empty nodes array.
     */
    public boolean setPassengerAvatarURL(long id, String url) {
        for (int i = 0; i < mPassengers.size(); i++) {
            if (mPassengers.get(i).mId == id) {
                mPassengers.get(i).avatar = url;
                return true;
            }
        }
        return false;
    }

    /**
     * Each source is optional. isSharedJob stays false only when none of share_criteria,
     * extra.tags.savings, added_client or any node's clients is present.
     */
    public ShareExtra(JSONObject js) {
        JSONObject jsCriteria = js.optJSONObject(JS_RS_CRITERIAS);

        if (jsCriteria != null) {
            isSharedJob = true;
            fromJSON(jsCriteria);
        }

        JSONObject savings = null;
        if (js.optJSONObject("extra") != null && js.optJSONObject("extra").optJSONObject("tags") != null) {
            savings = js.optJSONObject("extra").optJSONObject("tags").optJSONObject("savings");
        }


        if (savings != null) {
            isSharedJob = true;
            savingsFromJson(savings);
        }

        JSONObject addedClient = js.optJSONObject(JS_ADDED_CLIENT);
        if (addedClient != null) {
            isSharedJob = true;
            addedFromJson(addedClient);
        }

        try {
            if (js.optJSONObject("route") != null && js.optJSONObject("route").optJSONObject("ext") != null && js.optJSONObject("route").optJSONObject("ext").optJSONArray("nodes") != null) {
                JSONArray nodes = js.optJSONObject("route").optJSONObject("ext").optJSONArray("nodes");
                // The passenger list and map are created only for a non-empty nodes array;
                // otherwise they stay null.
                if (nodes.length() > 0) {
                    mPassengers = new ArrayList<>();
                    mPassengerMap = new HashMap<>();
                }

                for (int i = 0; i < nodes.length(); i++) {
                    JSONObject client = nodes.getJSONObject(i);
                    JSONArray clients = client.optJSONArray("clients");

                    if (clients != null) {
                        isSharedJob = true;
                        for (int a = 0; a < clients.length(); a++) {
                            JSONObject person = clients.getJSONObject(a);
                            if (person != null) {
                                String name = person.optString("name", null);
                                // A client with no id gets 0, so all id-less clients collapse into
                                // one entry; clients without a name are skipped.
                                Long id = person.optLong("id", 0);

                                // The map check stops a client who appears at several nodes from
                                // being listed twice.
                                if (id != null && name != null && mPassengerMap.containsKey(id) == false) {
                                    SharePerson sharedPerson = new SharePerson();
                                    sharedPerson.mName = name;
                                    sharedPerson.mId = id;
                                    mPassengers.add(sharedPerson);
                                    mPassengerMap.put(id, sharedPerson);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A malformed node or client ends the loop, but passengers added before it are kept.
            e.printStackTrace();
        }
    }

}
