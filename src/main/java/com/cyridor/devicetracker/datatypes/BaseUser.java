/*
 * Holds a user record and converts it to and from org.json objects under the short keys in the
 * JS_* constants. fromJSON and toJSON use the same keys, so a record written by toJSON can be read
 * back by fromJSON. On read the options object must be present, while a missing free-form data
 * object is replaced by an empty one. getContactInfo reads a "contact_info" entry nested inside
 * that data object and maps it into a ContactInfo through the shared mapper.
 */
package com.cyridor.devicetracker.datatypes;

import com.cyridor.common.data.CommonJSONMapper;
import com.cyridor.common.data.user.ContactInfo;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseUser {
    public static final String JS_ID = "id";
    public static final String JS_RES_ID = "res_id";
    public static final String JS_COMPANYID = "cid";
    public static final String JS_VEHICLEID = "vid";
    public static final String JS_ROLES = "roles";
    public static final String JS_EMAIL = "email";
    public static final String JS_USERNAME = "username";
    public static final String JS_PHONENUMBER = "phone_number";
    public static final String JS_FIRSTNAME = "first_name";
    public static final String JS_LASTNAME = "last_name";
    public static final String JS_AVATAR = "avatar";
    public static final String JS_PASSWORD = "pwd";
    public static final String JS_OPTIONS = "options";
    public static final String JS_DATA = "data";
    public static final String JS_VERSION = "version";
    public static final String JS_CREATED = "created";

    public long mId;
    public String res_id;
    public String mUsername;
    public String mFirstName;
    public String mLastName;
    public String mPhoneNumber;
    public String mAvatar;
    public int mCompanyId;
    public int mVehicleId;
    public int mRoles;
    public String mEmail;
    public JSONObject mJSONOptions;
    public JSONObject mData;
    public int version;
    public long created;

    /**
     * Both JSON objects start empty rather than null, so toJSON and getContactInfo work on a user
     * that was never parsed.
     */
    public BaseUser() {
        mVehicleId = 0;
        mRoles = 0;
        mJSONOptions = new JSONObject();
        mData = new JSONObject();
    }

    /**
     * Keys read with get* (cid, roles, first_name, last_name, phone_number, options) are required
     * and throw JSONException when missing. The opt* keys fall back to 0 or "" instead. Fields are
     * assigned in order, so a failure part-way leaves the earlier fields already overwritten.
     */
    public void fromJSON(JSONObject js) throws JSONException {
        mId = js.optLong(JS_ID);
        res_id = js.optString(JS_RES_ID);
        mCompanyId = js.getInt(JS_COMPANYID);
        mVehicleId = js.optInt(JS_VEHICLEID);
        mRoles = js.getInt(JS_ROLES);
        mUsername = js.optString(JS_USERNAME);
        mEmail = js.optString(JS_EMAIL);
        mFirstName = js.getString(JS_FIRSTNAME);
        mLastName = js.getString(JS_LASTNAME);
        mPhoneNumber = js.getString(JS_PHONENUMBER);
        mAvatar = js.optString(JS_AVATAR);
        mJSONOptions = js.getJSONObject(JS_OPTIONS);
        // A missing or non-object data entry becomes an empty object, which keeps mData non-null
        // for getContactInfo.
        mData = js.optJSONObject(JS_DATA);
        if (mData == null)
            mData = new JSONObject();
        version = js.optInt(JS_VERSION);
        created = js.optLong(JS_CREATED);
    }

    /**
     * Returns an empty ContactInfo both when data has no "contact_info" object and when the mapper
     * fails with IOException, so callers get a fallback rather than an exception.
     */
    public ContactInfo getContactInfo() {
        JSONObject ci = mData.optJSONObject("contact_info");
        try {
            if (ci != null) {
                // The org.json object is turned back into text so the mapper can parse it into the
                // ContactInfo type.
                return CommonJSONMapper.get().readValue(ci.toString(), ContactInfo.class);
            }
        }
        catch(IOException e) {
            // unparsable contact info falls back to an empty one
        }
        return new ContactInfo();
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject js = new JSONObject();
        js.put(JS_ID, mId);
        js.put(JS_RES_ID, res_id);
        js.put(JS_COMPANYID, mCompanyId);
        js.put(JS_VEHICLEID, mVehicleId);
        js.put(JS_ROLES, mRoles);
        js.put(JS_EMAIL, mEmail);
        js.put(JS_USERNAME, mUsername);
        js.put(JS_FIRSTNAME, mFirstName);
        js.put(JS_LASTNAME, mLastName);
        js.put(JS_PHONENUMBER, mPhoneNumber);
        // putOpt leaves the avatar key out entirely when mAvatar is null.
        js.putOpt(JS_AVATAR, mAvatar);
        js.put(JS_OPTIONS, mJSONOptions);
        js.put(JS_DATA, mData);
        js.put(JS_VERSION, version);
        js.put(JS_CREATED, created);

        return js;
    }
}
