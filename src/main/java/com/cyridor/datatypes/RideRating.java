/*
 * Records one user's rating of a finished ride: service and value scores, fare and currency,
 * distance, duration, late and wait times, plus ids linking it to the provider, call and user.
 * fromJSON and toJSONObject map each field to the same JS_ key.
 */
package com.cyridor.datatypes;

import org.json.JSONException;
import org.json.JSONObject;

public class RideRating {
	public static String JS_ID = "id";
	public static String JS_PROVIDERID = "providerid";
	public static String JS_CALLID = "callid";
	public static String JS_USERID = "userid";
	public static String JS_USERDIGEST = "digest";
	public static String JS_SERVICE = "service";
	public static String JS_VALUE = "value";
	public static String JS_FARE = "fare";
	public static String JS_FARECURRENCY = "currency";
	public static String JS_DISTANCE = "distance";
	public static String JS_DURATION = "duration";
	public static String JS_LATETIME = "late";
	public static String JS_WAITTIME = "wait";
	public static String JS_TIMESTAMP = "timestamp";
	public static String JS_LOCALTIMESTAMP = "localtime";

	public long mId = 0;
	public long mProviderId = 0;
	public long mCallId = 0;
	public long mUserId = 0;
	public String mUserDigest = "";
	/**
	 * Both scores default to 0.5 on a new object, but fromJSON replaces them with NaN when their
	 * keys are missing, since optDouble without a fallback returns NaN.
	 */
	public float mService = 0.5f;
	public float mValue = 0.5f;
	public float mFare = 0;
	public String mFareCurrency = "";
	public float mDistance = 0;
	public int mDuration = 0;
	public int mLateTime = 0;
	public int mWaitTime = 0;
	public long mTimestamp = 0;
	public long mLocalTimestamp = 0;

	public void fromJSON(final JSONObject obj) {
		// A null object leaves every field unchanged.
		if (obj != null) {
			mId = obj.optLong(JS_ID);
			mProviderId = obj.optLong(JS_PROVIDERID);
			mCallId = obj.optLong(JS_CALLID);
			mUserId = obj.optLong(JS_USERID);
			mUserDigest = obj.optString(JS_USERDIGEST);
			// Each float is read as a double and narrowed; a missing fare or distance also becomes
			// NaN rather than 0.
			mService = (float) obj.optDouble(JS_SERVICE);
			mValue = (float) obj.optDouble(JS_VALUE);
			mFare = (float) obj.optDouble(JS_FARE);
			mFareCurrency = obj.optString(JS_FARECURRENCY);
			mDistance = (float) obj.optDouble(JS_DISTANCE);
			mDuration = obj.optInt(JS_DURATION);
			mLateTime = obj.optInt(JS_LATETIME);
			mWaitTime = obj.optInt(JS_WAITTIME);
			// Missing ids, times and timestamps read as 0, and a missing digest or currency reads
			// as the empty string.
			mTimestamp = obj.optLong(JS_TIMESTAMP);
			mLocalTimestamp = obj.optLong(JS_LOCALTIMESTAMP);
		}
	}

	public JSONObject toJSONObject() {
		JSONObject obj = new JSONObject();
		try {
			obj.put(JS_ID, mId);
			obj.put(JS_PROVIDERID, mProviderId);
			obj.put(JS_CALLID, mCallId);
			obj.put(JS_USERID, mUserId);
			obj.put(JS_USERDIGEST, mUserDigest);
			obj.put(JS_SERVICE, mService);
			obj.put(JS_VALUE, mValue);
			obj.put(JS_FARE, mFare);
			obj.put(JS_FARECURRENCY, mFareCurrency);
			obj.put(JS_DISTANCE, mDistance);
			obj.put(JS_DURATION, mDuration);
			obj.put(JS_LATETIME, mLateTime);
			obj.put(JS_WAITTIME, mWaitTime);
			obj.put(JS_TIMESTAMP, mTimestamp);
			obj.put(JS_LOCALTIMESTAMP, mLocalTimestamp);
		} catch (JSONException e) {
			System.out.println("JSONException: " + e.toString());
		}
		return obj;
	}
}
