/*
 * Carries a place search as a location and a tag string and converts it to and from JSON.
 */
package com.cyridor.datatypes;

import com.cyridor.devicetracker.datatypes.Coords;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaceQuery {
	public static String JS_LOCATION = "location";
	public static String JS_TAGS = "tags";

	public Coords mLocation = new Coords(0, 0);
	public String mTags = "";

	public PlaceQuery() {
	}

	public PlaceQuery(Coords location, String tags) {
		mLocation = location;
		mTags = tags;
	}

	public PlaceQuery(JSONObject json) {
		fromJSON(json);
	}

	public void fromJSON(JSONObject json) {
		if (json != null) {
			// Fills the existing Coords in place. After the two-argument constructor that is the
			// caller's object, so the caller's Coords changes too.
			mLocation.fromJSON(json.optJSONObject(JS_LOCATION));
			mTags = json.optString(JS_TAGS, "");
		}
	}

	public JSONObject toJSONObject() {
		JSONObject lJSON = new JSONObject();
		try {
			lJSON.put(JS_LOCATION, mLocation.toJSON());
			lJSON.put(JS_TAGS, mTags);
		} catch (JSONException e) {
			System.out.println("JSONException: " + e.toString());
		}

		return lJSON;
	}
}
