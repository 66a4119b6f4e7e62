/*
 * Carries one call made to a provider: the caller's ids, start and destination coordinates with
 * their types, a list index, a call type and both a server and a local timestamp. The object is
 * copied to and from an org.json object through the JS_ keys. The JSON constructor and fromJSON
 * share one path, and toJSONObject writes each field back under the same key it is read from.
 */
package com.cyridor.datatypes;

import com.cyridor.devicetracker.datatypes.Coords;

import org.json.JSONException;
import org.json.JSONObject;

public class ProviderCall {
	public static String JS_ID = "id";
	public static String JS_PROVIDERID = "providerid";
	public static String JS_USERID = "userid";
	public static String JS_USERDIGEST = "token";
	public static String JS_FROMLOCATION = "location";
	public static String JS_FROMTYPE = "fromtype";
	public static String JS_TOLOCATION = "tolocation";
	public static String JS_TOTYPE = "totype";
	public static String JS_LISTINDEX = "index";
	public static String JS_CALLTYPE = "calltype";
	public static String JS_TIMESTAMP = "timestamp";
	public static String JS_LOCALTIMESTAMP = "localtimestamp";
	public static String JS_HISTORY = "store";
	
	public long id = 0;
	public long providerId = 0;
	public long userId = 0;
	public String userDigest = "";
	public Coords fromLocation = new Coords(0.0, 0.0);
	/**
	 * -1 marks an unset type or index; fromJSON uses the same -1 as its fallback, so an absent key
	 * and an unset field look alike.
	 */
	public int fromType = -1;
	public Coords toLocation = new Coords(0.0, 0.0);
	public int toType = -1;
	public int listIndex = -1;
	public int callType = -1;
	public long timestamp = 0;
	public long localTimestamp = 0;
	public int history = 0;

	public ProviderCall() {
		
	}

	public void fromJSON(JSONObject jobj) {
		// A null object leaves every field at its current value instead of clearing it.
		if (jobj != null) {
			id = jobj.optLong(JS_ID, 0);
			providerId = jobj.optLong(JS_PROVIDERID, 0);
			userId = jobj.optLong(JS_USERID, 0);
			// A missing token reads as the empty string.
			userDigest = jobj.optString(JS_USERDIGEST);
			fromLocation.fromJSON(jobj.optJSONObject(JS_FROMLOCATION));
			fromType = jobj.optInt(JS_FROMTYPE, -1);
			toLocation.fromJSON(jobj.optJSONObject(JS_TOLOCATION));
			toType = jobj.optInt(JS_TOTYPE, -1);
			listIndex = jobj.optInt(JS_LISTINDEX, -1);
			callType = jobj.optInt(JS_CALLTYPE, -1);
			timestamp = jobj.optLong(JS_TIMESTAMP, 0);
			localTimestamp = jobj.optLong(JS_LOCALTIMESTAMP, 0);
			history = jobj.optInt(JS_HISTORY, 0);
		}
	}
	
	public JSONObject toJSONObject() {
		JSONObject jobj = new JSONObject();
		try {
			jobj.put(JS_ID, id);
			jobj.put(JS_PROVIDERID, providerId);
			jobj.put(JS_USERID, userId);
			jobj.put(JS_USERDIGEST, userDigest);
			jobj.put(JS_FROMLOCATION, fromLocation.toJSON());
			jobj.put(JS_FROMTYPE, fromType);
			jobj.put(JS_TOLOCATION, toLocation.toJSON());
			jobj.put(JS_TOTYPE, toType);
			jobj.put(JS_LISTINDEX, listIndex);
			jobj.put(JS_CALLTYPE, callType);
			jobj.put(JS_TIMESTAMP, timestamp);
			jobj.put(JS_LOCALTIMESTAMP, localTimestamp);
			jobj.put(JS_HISTORY, history);
		} catch (JSONException e) {
			System.out.println("JSONException: "+e.toString());
		}
		return jobj;
	}
	
	/**
	 * Behaves like the empty constructor when jobj is null, since fromJSON skips null.
	 */
	public ProviderCall(JSONObject jobj) {
		fromJSON(jobj);
	}
	
}
