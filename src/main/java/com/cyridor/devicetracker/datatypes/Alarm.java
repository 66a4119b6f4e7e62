/*
 * Holds one alarm record and converts it to and from a JSON object, storing each field under one
 * of the short key constants.
 */
package com.cyridor.devicetracker.datatypes;

import org.json.JSONException;
import org.json.JSONObject;

public class Alarm {
	public static final String JS_ID = "id";
	public static final String JS_USERID = "uid";
	public static final String JS_VEHICLEID = "vid";
	public static final String JS_STATE = "s";
	public static final String JS_USERNAME = "uname";
	public static final String JS_LOCATION = "loc";
	public static final String JS_ADDRESS = "addr";
	public static final String JS_TIMESTAMP = "ts";
	public static final String JS_CREATED = "cr";
	
	public static final int STATE_OPEN = 1;
	public static final int STATE_CLOSED = 2;
	
	public long mId;
	public int mVehicleId;
	public int mUserId;
	public int mState;
	public String mUserName;
	public FixCoords mLocation;
	public String mAddress;
	public int mCreated;
	public long mTimestamp;
	
	public Alarm(JSONObject object) throws JSONException {	
		fromJSON(object);
	}

	/**
	 * Leaves mVehicleId, mState and mCreated at 0. An mState of 0 is neither STATE_OPEN nor
	 * STATE_CLOSED.
	 */
	public Alarm(long id, int userId, String userName, FixCoords location, String address, long timestamp) {
		mId = id;
		mUserId = userId;
		mUserName = userName;
		mLocation = location;
		mAddress = address;
		mTimestamp = timestamp;
	}

	/**
	 * uid, vid, s, uname, loc and addr are required and throw JSONException when missing. id, cr
	 * and ts default to 0.
	 */
	public void fromJSON(JSONObject object) throws JSONException {
		mId = object.optLong(JS_ID);	
		mUserId = object.getInt(JS_USERID);
		mVehicleId = object.getInt(JS_VEHICLEID);
		mState = object.getInt(JS_STATE);
		mUserName = object.getString(JS_USERNAME);	
		mLocation = new FixCoords(object.getJSONArray(JS_LOCATION));			
		mAddress = object.getString(JS_ADDRESS);
		mCreated = object.optInt(JS_CREATED);
		mTimestamp = object.optLong(JS_TIMESTAMP);
	}

	public JSONObject toJSON() throws JSONException {
		JSONObject object = new JSONObject();
		object.put(JS_ID, mId);		
		object.put(JS_USERID, mUserId);
		object.put(JS_VEHICLEID, mVehicleId);
		object.put(JS_STATE, mState);
		object.put(JS_USERNAME, mUserName);			
		// Needs mLocation to be set, because a null location throws NullPointerException here.
		object.put(JS_LOCATION, mLocation.toJSON());
		object.put(JS_ADDRESS, mAddress);			
		object.put(JS_CREATED, mCreated);			
		object.put(JS_TIMESTAMP, mTimestamp);			
		return object;
	}
}
