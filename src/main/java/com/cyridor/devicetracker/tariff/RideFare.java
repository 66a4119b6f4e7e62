/*
 * Carries one ride fare and converts it to and from a JSON object with short keys. createFromJSON
 * and the JSON constructor fill the fields through fromJSON, and toJSONObject writes them back,
 * leaving out a zero provider id, a NaN price and a null wait formula.
 */
package com.cyridor.devicetracker.tariff;

import org.json.JSONException;
import org.json.JSONObject;

public class RideFare {

    public static String JS_PROVIDERID = "pid";
    public static String JS_TYPE = "type";
    public static String JS_CAT = "cat";
    public static String JS_PRICE = "price";
    public static String JS_CURRENCY = "currency";
    public static String JS_WAITFORMULA = "wf";

    public long mProviderId = 0;
    public int mType = 0;
    public int mCategory = 0;
    public float mPrice = 0f;
    public String mCurrency = "";
    public JSONObject mWaitFormula = null;

    /**
     * Codes meant for mType; fromJSON copies whatever integer arrives without checking it against
     * them.
     */
    public static final int FARETYPE_INVALID = -1;
    public static final int FARETYPE_APPROXIMATE = 0;
    public static final int FARETYPE_FIXED = 1;

    /**
     * A null object gives null here, while the JSON constructor given null keeps a fare with
     * default fields.
     */
    public static RideFare createFromJSON(JSONObject from) {
        if (from != null) {
            RideFare rv = new RideFare();
            rv.fromJSON(from);
            return rv;
        } else {
            return null;
        }
    }

    public RideFare() {

    }

    public RideFare(JSONObject obj) {
        fromJSON(obj);
    }

    /**
     * Missing keys take the opt defaults: 0 for id, type and category, NaN for price, an empty
     * string for currency and null for the wait formula. A null object leaves every field
     * unchanged.
     */
    public void fromJSON(JSONObject obj) {
        if (obj != null) {

            mProviderId = obj.optLong(JS_PROVIDERID);
            mPrice = (float) obj.optDouble(JS_PRICE);
            mCurrency = obj.optString(JS_CURRENCY);
            mType = obj.optInt(JS_TYPE);
            mCategory = obj.optInt(JS_CAT);
            mWaitFormula = obj.optJSONObject(JS_WAITFORMULA);
        }
    }

    public JSONObject toJSONObject() {
        JSONObject rv = new JSONObject();

        try {

            // A zero id counts as no provider, so the key is left out.
            if (mProviderId != 0) {
                rv.putOpt(JS_PROVIDERID, mProviderId);
            }

            // A NaN price (missing in the source JSON) is left out rather than sent.
            if (!Float.isNaN(mPrice)) {
                rv.putOpt(JS_PRICE, mPrice);
            }
            rv.putOpt(JS_CURRENCY, mCurrency);
            rv.putOpt(JS_TYPE, mType);
            rv.putOpt(JS_CAT, mCategory);
            // putOpt drops the key when mWaitFormula is null.
            rv.putOpt(JS_WAITFORMULA, mWaitFormula);

        } catch (JSONException e) {
            System.out.println("JSONException: " + e.toString());
        }

        return rv;
    }
}
