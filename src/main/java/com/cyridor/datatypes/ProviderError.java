/*
 * Describes an error report about a provider, made of a code, a message and the reporting user,
 * and maps it to and from an org.json object. createFromJSONObject builds a fresh instance and
 * fills it through fromJSON.
 */
package com.cyridor.datatypes;

import org.json.JSONException;
import org.json.JSONObject;

public class ProviderError {
	public static final int ERROR_NONE 				= 0;
	public static final int ERROR_WRONGNUMBER 		= 1;
	public static final int ERROR_OUTOFBUSINESS		= 2;
	/**
	 * Evaluates to 16, so the codes are 0, 1, 2 and 16.
	 */
	public static final int ERROR_OTHER 			= 4 * 4;
	
	public static final String JS_PROVIDERID = "provider_id";
	public static final String JS_ERROR = "error";
	public static final String JS_MESSAGE = "message";
	public static final String JS_USERID = "userid";
	public static final String JS_USERDIGEST = "udigest";

	public long mId = 0;
	public long mProviderId = 0;
	public int mError = ERROR_NONE;
	public String mMessage = "";
	public long mUserId = 0;
	public String mUserDigest = "";

	public static ProviderError createFromJSONObject(JSONObject obj) {
		ProviderError error = new ProviderError();
		error.fromJSON(obj);
		return error;
	}
	
	/**
	 * obj must be non-null: there is no null check, so null throws NullPointerException. Missing
	 * keys fall back to ERROR_NONE, zero or the empty string.
	 */
	public void fromJSON(JSONObject obj) {
		mProviderId = obj.optLong(JS_PROVIDERID, 0);
		mError = obj.optInt(JS_ERROR, ERROR_NONE);
		mMessage = obj.optString(JS_MESSAGE, "");
		mUserId = obj.optLong(JS_USERID);
		mUserDigest = obj.optString(JS_USERDIGEST, "");
	}
	
	/**
	 * Writes the provider id, error code, message and user digest.
	 */
	public JSONObject toJSONObject() {
		JSONObject obj = new JSONObject();
		try {
			obj.put(JS_PROVIDERID, mProviderId);
			obj.put(JS_ERROR, mError);
			obj.put(JS_MESSAGE, mMessage);
			obj.put(JS_USERDIGEST, mUserDigest);
		} catch (JSONException e) {
			
		}
		return obj;
	}
}
