/*
 * Holds an account record and converts it to and from JSON. Tags, extra tags and assignment are
 * kept as JSON text and are parsed again only when getTags or toJSON reads them. Discounts and
 * requirements are converted through their own types. The created time is stored in milliseconds
 * but exchanged in seconds.
 */
package com.cyridor.devicetracker.datatypes;

import com.cyridor.job.requirement.Requirement;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseAccount {
    public static final String JS_ID = "id";
    public static final String JS_TYPE = "t";
    public static final String JS_COMPANYID = "cid";
    public static final String JS_NAME = "name";
    public static final String JS_CNAME = "cname";
    public static final String JS_FNAME = "fname";
    public static final String JS_LNAME = "lname";
    public static final String JS_PHONE = "phone";
    public static final String JS_TAGS = "tags";
    public static final String JS_ETAGS = "etags";
    public static final String JS_DISCOUNTS = "discounts";
    public static final String JS_TARIFF_GROUP_TYPE = "tariff_group_type";
    public static final String JS_PARENT_ID = "parent_id";
    public static final String JS_ASSIGN = "assign";
    public static final String JS_REQUIREMENTS = "reqs";
    public static final String JS_FLAGS = "flags";
    public static final String JS_PAYWHEN = "payw";
    public static final String JS_TIMESTAMP = "ts";
    public static final String JS_COSTCODE = "cost_code";
    public static final String JS_CREATED = "cts";
    public static final String JS_NOTIFIES = "notifies";
    public static final String JS_PRIO = "prio";

    public static final int PAYWHEN_INVALID = -1;
    public static final int PAYWHEN_INCAR = 0;
    public static final int PAYWHEN_BILLED = 10;
    public static final int PAYWHEN_CARDPAY = 20;

    public enum SignatureMode {
        inherit,
        on,
        off
    }

    public static final int TARIFF_GROUP_TYPE_NONE = 0;
    public static final int TARIFF_GROUP_TYPE_PARENT = 1;
    public static final int TARIFF_GROUP_TYPE_CUSTOM = 2;


    public static final int TYPE_BUSINESS = 0;
    public static final int TYPE_PASSENGER = 1;

    //Flags
    public static final int FLAG_ACTIVE = 1;

    public int mId = 0;
    public int mType = TYPE_BUSINESS;
    public int mCompanyId = 0;
    public String mName = "";
    public String mCName = ""; // Company name
    public String mFirstName = "";
    public String mLastName = "";
    public String mPhone = "";
    /**
     * JSON text that starts as an empty object, so getTags works on a new account.
     */
    public String mTags = "{}";
    /**
     * null means absent, and toJSON then omits the key. The same holds for mAssign.
     */
    public String mExtraTags = null;
    public String mAssign = null;
    /**
     * Bit set in which FLAG_ACTIVE is the value 1.
     */
    public int mFlags = 0;
    public int mPayWhen = PAYWHEN_INCAR;
    public String mCostCode = "";
    public Discounts mDiscounts = null;
    public ArrayList<Requirement> mReqs;

    public long mCreated = 0;
    public int mParentId = 0;
    public int mTariffGroupType = TARIFF_GROUP_TYPE_NONE;
    public int mTariffGroup = 0;
    public String mNotifies;
    public int mPrio = 0;


    public BaseAccount() {

    }

    public BaseAccount(JSONObject jsonObject) throws JSONException {
        fromJSON(jsonObject);
    }

    /**
     * Final, so the constructor always runs this version, even in subclasses. Only id and cid use
     * getInt and throw JSONException when missing. The other keys fall back to defaults.
     */
    public final void fromJSON(JSONObject jsonObject) throws JSONException {
        mId = jsonObject.getInt(JS_ID);
        mCompanyId = jsonObject.getInt(JS_COMPANYID);
        // A missing type gives 0, which is TYPE_BUSINESS.
        mType = jsonObject.optInt(JS_TYPE);
        mName = jsonObject.optString(JS_NAME);
        mCName = jsonObject.optString(JS_CNAME,"");
        mFirstName = jsonObject.optString(JS_FNAME, "");
        mLastName = jsonObject.optString(JS_LNAME, "");
        mPhone = jsonObject.optString(JS_PHONE, "");

        mParentId = jsonObject.optInt(JS_PARENT_ID, 0);
        mPayWhen = jsonObject.optInt(JS_PAYWHEN, PAYWHEN_INCAR);
        mCostCode = jsonObject.optString(JS_COSTCODE, "");

        // Seconds come in and milliseconds are stored, so 12 becomes 12000. toJSON divides by 1000
        // to convert back.
        mCreated = jsonObject.optLong(JS_CREATED) * 1000;
        mPrio = jsonObject.optInt(JS_PRIO, 0);
        mTariffGroupType = jsonObject.optInt(JS_TARIFF_GROUP_TYPE);
        mTariffGroup = jsonObject.optInt("tariff_group");
        mNotifies = jsonObject.optString(JS_NOTIFIES);
        mFlags = jsonObject.optInt(JS_FLAGS);

        // When tags, etags or assign is absent or not an object, the field keeps its previous
        // value, so calling fromJSON again on an instance does not clear it.
        JSONObject tagsObject = jsonObject.optJSONObject(JS_TAGS);
        if(tagsObject != null) {
            mTags = tagsObject.toString();
        }

        JSONObject extraTagsObject = jsonObject.optJSONObject(JS_ETAGS);
        if (extraTagsObject != null) {
            mExtraTags = extraTagsObject.toString();
        }
        JSONObject assignObject = jsonObject.optJSONObject(JS_ASSIGN);
        if (assignObject != null) {
            mAssign = assignObject.toString();
        }

        // The parsed discounts are kept only when hasDiscount() is true. Otherwise mDiscounts is
        // null and toJSON omits the key.
        JSONObject discountObject = jsonObject.optJSONObject(JS_DISCOUNTS);
        if (discountObject != null) {
            mDiscounts = new Discounts(discountObject);
            if (!mDiscounts.hasDiscount()) {
                mDiscounts = null;
            }
        }

        mReqs = Requirement.listFromJSON(jsonObject.optJSONArray(JS_REQUIREMENTS));

    }

    /**
     * Parses mTags on each call, so edits to the returned object do not change the account.
     */
    public JSONObject getTags() throws JSONException {
        return new JSONObject(mTags);

    }

    /**
     * Writes every scalar field each time. etags, assign and discounts are written only when set.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(JS_ID, mId);
        jsonObject.put(JS_TYPE, mType);
        jsonObject.put(JS_COMPANYID, mCompanyId);
        jsonObject.put(JS_NAME, mName);
        jsonObject.put(JS_CNAME, mCName);
        jsonObject.put(JS_FNAME, mFirstName);
        jsonObject.put(JS_LNAME, mLastName);
        jsonObject.put(JS_PHONE, mPhone);

        jsonObject.put(JS_PARENT_ID, mParentId);
        jsonObject.put(JS_FLAGS, mFlags);
        jsonObject.put(JS_PAYWHEN, mPayWhen);
        jsonObject.put(JS_COSTCODE, mCostCode);

        jsonObject.put(JS_CREATED, mCreated/1000);
        jsonObject.put(JS_TARIFF_GROUP_TYPE, mTariffGroupType);
        jsonObject.put("tariff_group", mTariffGroup);
        jsonObject.put(JS_PRIO, mPrio);
        // When mNotifies is null, org.json's put removes the key instead of writing it.
        jsonObject.put(JS_NOTIFIES, mNotifies);

        // Unparseable tag text falls back to an empty object instead of failing the whole export.
        // etags and assign have no such fallback, so bad text there throws JSONException.
        JSONObject tagsObject;
        try {
            tagsObject = new JSONObject(mTags);
        } catch (Throwable tr) {
            tagsObject = new JSONObject();
        }
        jsonObject.put(JS_TAGS, tagsObject);

        if (mExtraTags != null) {
            jsonObject.put(JS_ETAGS, new JSONObject(mExtraTags));
        }

        if (mAssign != null) {
            jsonObject.put(JS_ASSIGN, new JSONObject(mAssign));
        }

        if (mDiscounts != null) {
            jsonObject.put(JS_DISCOUNTS, mDiscounts.toJSON());
        }

        // putOpt skips the key when the list converts to null.
        jsonObject.putOpt(JS_REQUIREMENTS, Requirement.listToJson(mReqs));


        return jsonObject;
    }

}
