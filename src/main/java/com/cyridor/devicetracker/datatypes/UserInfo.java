/*
 * Holds a user's ids, name, username, phone number and avatar, converts them to and from JSON, and
 * builds a short display name.
 */
package com.cyridor.devicetracker.datatypes;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
	public static final String JS_ID = "id";
	public static final String JS_COMPANYID = "cid";
	public static final String JS_USERNAME = "username";
	public static final String JS_FIRSTNAME = "first_name";
	public static final String JS_LASTNAME = "last_name";
	public static final String JS_PHONENUMBER = "phone_number";
    public static final String JS_AVATAR = "avatar";
    public long mId;
	public long mCompanyId;
	public String mUsername;
	public String mFirstName;
	public String mLastName;
	public String mPhoneNumber;
    public String mAvatar;
	
	public UserInfo() {
	}
	
	/**
	 * Every field except avatar is required; a missing one throws JSONException, leaving the
	 * fields read before it already set. A missing avatar becomes an empty string.
	 */
	public void fromJSON(JSONObject jo) throws JSONException {
		mId = jo.getLong(JS_ID);
		mCompanyId = jo.getLong(JS_COMPANYID);
		mUsername = jo.getString(JS_USERNAME);
		mFirstName = jo.getString(JS_FIRSTNAME);
		mLastName = jo.getString(JS_LASTNAME);
		mPhoneNumber = jo.getString(JS_PHONENUMBER);
        mAvatar = jo.optString(JS_AVATAR);
	}

	/**
	 * Appends the last name's initial, so first name "Anna" and last name "Berg" give "Anna B.";
	 * an empty last name returns the first name alone.
	 */
	public String getShortDriverName() {
		String ret = mFirstName;
		if(mLastName.length()>0) {
			ret += " "+mLastName.charAt(0)+".";
		}
		return ret;
	}
	
	public JSONObject toJSON() throws JSONException {
		JSONObject ret = new JSONObject();
		ret.put(JS_ID, mId);
		ret.put(JS_COMPANYID, mCompanyId);
		ret.put(JS_USERNAME, mUsername);
		ret.put(JS_FIRSTNAME, mFirstName);
		ret.put(JS_LASTNAME, mLastName);
		ret.put(JS_PHONENUMBER, mPhoneNumber);
        // putOpt leaves the key out when mAvatar is null.
        ret.putOpt(JS_AVATAR, mAvatar);
		return ret;
	}
	
	public UserInfo(JSONObject jo) throws JSONException {
		fromJSON(jo);
	}
	
}
