/*
 * Holds a session id and token and converts them to and from JSON.
 */
package com.cyridor.devicetracker.datatypes;

import org.json.JSONException;
import org.json.JSONObject;

public class UserSessionCookie {
	
	public static final String JS_ID = "id";
	public static final String JS_TOKEN = "token";
	
	public int mId = 0;
	public long mToken = 0;

	public UserSessionCookie(int id, long token)
	{
		mId = id;
		mToken = token;
	}

	public void fromJSON(JSONObject jo) throws JSONException {
		mId = jo.getInt(JS_ID);
		// The token is sent as a decimal string, so a token of 42 is written as "42"; a
		// non-numeric string throws NumberFormatException.
		mToken = Long.parseLong(jo.getString(JS_TOKEN));
	}
	
	public JSONObject toJSON() throws JSONException {
		JSONObject ret = new JSONObject();
		ret.put(JS_ID, mId);
		ret.put(JS_TOKEN, Long.toString(mToken));
		return ret;
	}
	
	public UserSessionCookie(JSONObject jo) throws JSONException {
		fromJSON(jo);
	}
	
}
