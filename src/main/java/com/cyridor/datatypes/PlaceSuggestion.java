/*
 * Holds one suggested place with flat lat and lon keys rather than a nested location object, plus
 * a count of places, and reads and writes it as JSON.
 */
package com.cyridor.datatypes;

import com.cyridor.devicetracker.datatypes.Coords;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaceSuggestion {
	public static final String JS_ID = "id";
	public static final String JS_NAME = "name";
	public static final String JS_LAT = "lat";
	public static final String JS_LON = "lon";
	public static final String JS_TAGS = "tags";
	public static final String JS_PLACES = "places";

	public long mId = 0;
	public String mName = "";
	public Coords mLocation = new Coords();
	public String mTags = "";
	public int mPlaces= 0;
	
	public PlaceSuggestion() {
	}
	
	/**
	 * There is no null check, so a null object throws. A missing lat or lon becomes NaN because
	 * optDouble has no default here, and a missing count becomes 0.
	 */
	public void fromJSON(JSONObject json) {
		mId = json.optLong(JS_ID, 0);
		mName = json.optString(JS_NAME);
		mLocation.lat = json.optDouble(JS_LAT);
		mLocation.lon = json.optDouble(JS_LON);
		mTags = json.optString(JS_TAGS);
		mPlaces = json.optInt(JS_PLACES);
	}
	
	public JSONObject toJSONObject() {
		JSONObject lJSON = new JSONObject();
		try {
			lJSON.put(JS_ID, mId);
			lJSON.put(JS_NAME, mName);
			lJSON.put(JS_LAT, mLocation.lat);
			lJSON.put(JS_LON, mLocation.lon);
			lJSON.put(JS_TAGS, mTags);
			lJSON.put(JS_PLACES, mPlaces);
		} catch (JSONException e) {
			System.out.println("JSONException: " + e.toString());
		}

		return lJSON;
	}
}
