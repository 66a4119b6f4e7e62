/*
 * Holds a node's id, company, name, number, coordinates, zone, category, flags and tags, and maps
 * them to and from org.json. Between the two calls the tags are kept as a JSON string: fromJSON
 * stores the object's text and toJSON parses it back, so toJSON throws if mTags holds invalid
 * JSON.
 */
package com.cyridor.devicetracker.datatypes;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseNode {
    public static int FLAG_CUSTOM_ZONEID = 256;
    public static final String JS_CATEGORY = "cat";
    public static final String JS_COMPANYID = "cid";
    public static final String JS_COORDS = "coords";
    public static final String JS_FLAGS = "flags";
    public static final String JS_ID = "id";
    public static final String JS_NAME = "name";
    public static final String JS_NUM = "num";
    public static final String JS_TAGS = "tags";
    public static final String JS_TIMESTAMP = "ts";
    public static final String JS_ZONEID = "zid";
    public static int TYPE_POI = 1;
    public int mCategory = 0;
    public int mCompanyId = 0;
    public FixCoords mCoords = null;
    public int mFlags;
    public long mId = 0;
    public String mName = "";
    public String mNum;
    public String mTags;
    public int mZoneId = 0;
    public BaseNode() {
        this.mTags = "{}";
        this.mFlags = 0;
        this.mNum = null;
    }
    public BaseNode(JSONObject baseNodeJson) throws JSONException {
        this.mTags = "{}";
        this.mFlags = 0;
        this.mNum = null;
        fromJSON(baseNodeJson);
    }

    /**
     * cid, name and coords are required and throw JSONException when missing; the other keys
     * default to 0. optString returns an empty string for an absent num, so mNum is null only on a
     * node made with the no-argument constructor.
     */
    public void fromJSON(JSONObject sJson) throws JSONException {
        this.mId = sJson.optLong("id");
        this.mCompanyId = sJson.getInt("cid");
        this.mName = sJson.getString("name");
        this.mNum = sJson.optString("num");
        this.mCoords = new FixCoords(sJson.getJSONArray("coords"));
        this.mZoneId = sJson.optInt("zid");
        this.mCategory = sJson.optInt("cat");
        this.mFlags = sJson.optInt("flags");
        JSONObject tagsJson = sJson.optJSONObject("tags");
        this.mTags = tagsJson != null ? tagsJson.toString() : "{}";
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", this.mId);
        json.put("cid", this.mCompanyId);
        json.put("name", this.mName);
        // putOpt skips a null number, so the key is left out only in that case.
        json.putOpt("num", this.mNum);
        // Throws NullPointerException when mCoords was never set.
        json.put("coords", this.mCoords.toJSON());
        json.put("flags", this.mFlags);
        json.put("zid", this.mZoneId);
        json.put("cat", this.mCategory);
        json.put("tags", new JSONObject(this.mTags));
        return json;
    }
}
