/*
 * Holds a driver's public profile with a category bit mask, maps it to and from a JSON object, and
 * builds short and full display names from the first and last name.
 */
package com.cyridor.devicetracker.datatypes;

import org.json.JSONException;
import org.json.JSONObject;

public class PubDriverInfo {
    // fields
    public static final String JS_ID = "id";
    public static final String JS_CAT = "cat";
    public static final String JS_COMPANYID = "cid";
    public static final String JS_FIRSTNAME = "first_name";
    public static final String JS_LASTNAME = "last_name";
    public static final String JS_PHONENUMBER = "phone_number";
    public static final String JS_AVATAR = "avatar";

    // verbosity categories
    public static final int CAT_FIRSTNAME = 0x0001;
    public static final int CAT_LASTNAMEINITIAL = 0x0002;
    public static final int CAT_LASTNAME = 0x0004;
    public static final int CAT_PHONENUMBER = 0x0008;

    /**
     * The four category bits OR-ed together: 1 + 2 + 4 + 8 = 15.
     */
    public static final int CAT_ALL = 0x0000000F;

    public long mId;
    public int mCat = CAT_ALL;
    public long mCompanyId;
    public String mFirstName;
    public String mLastName;
    public String mPhoneNumber;
    public String mAvatar;

    public PubDriverInfo() {
    }

    public PubDriverInfo(JSONObject jData) throws JSONException {
        fromJSON(jData);
    }

    /**
     * True only when every bit in flags is set: with mCat 0x3, flagsSet(0x3) is true and
     * flagsSet(0x5) is false, while flagsSet(0) is always true.
     */
    public boolean flagsSet(int flags) {
        return (mCat & flags) == flags;
    }

    /**
     * A missing cat reads as 0, so no flag is set, unlike the CAT_ALL default of the no-argument
     * constructor. A missing avatar becomes an empty string, while id, company id and the three
     * name and phone keys are required.
     */
    public void fromJSON(JSONObject jData) throws JSONException {
        mId = jData.getLong(JS_ID);
        mCat = jData.optInt(JS_CAT);
        mCompanyId = jData.getLong(JS_COMPANYID);
        mFirstName = jData.getString(JS_FIRSTNAME);
        mLastName = jData.getString(JS_LASTNAME);
        mPhoneNumber = jData.getString(JS_PHONENUMBER);
        mAvatar = jData.optString(JS_AVATAR);
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject jData = new JSONObject();
        jData.put(JS_ID, mId);
        jData.put(JS_CAT, mCat);
        jData.put(JS_COMPANYID, mCompanyId);
        jData.put(JS_FIRSTNAME, mFirstName);
        jData.put(JS_LASTNAME, mLastName);
        jData.put(JS_PHONENUMBER, mPhoneNumber);
        // putOpt omits the avatar key when mAvatar is null.
        jData.putOpt(JS_AVATAR, mAvatar);
        return jData;
    }

    public String getShortDriverName() {
        // Appends the last name's initial, e.g. a last name of "Xyz" adds " X.". An empty last
        // name leaves just the first name, and a null one throws NullPointerException.
        return mFirstName + (mLastName.length() > 0 ? " " + mLastName.charAt(0) + "." : "");
    }

    public String getFullDriverName() {
        return mFirstName + (mLastName.length() > 0 ? " " + mLastName : "");
    }
}
