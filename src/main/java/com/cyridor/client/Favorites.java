/*
 * Holds the client's saved places and converts them to and from JSON: fromJSON rebuilds the list
 * from the "locations" array, and toJSON writes it back in the same order.
 */
package com.cyridor.client;

import com.cyridor.devicetracker.datatypes.JSONAble;
import com.cyridor.geo.Location;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The client's saved places, as {"locations":[{"name":…,"coords":[lon,lat]},…]}.
 */
public class Favorites implements JSONAble {
	public static final String JS_LOCATIONS = "locations";

	public ArrayList<Location> mLocations = new ArrayList<Location>();

	/**
	 * Replaces the list. A missing "locations" leaves it empty.
	 */
	@Override
	public void fromJSON(JSONObject js) throws JSONException {
		// Clearing first means a repeated call replaces the list rather than appending to it.
		mLocations.clear();
		JSONArray ja = js.optJSONArray(JS_LOCATIONS);
		if (ja != null) {
			for (int i = 0; i < ja.length(); i++) {
				Location location = new Location();
				// Each array element must be an object; getJSONObject throws JSONException
				// otherwise.
				location.fromJSON(ja.getJSONObject(i));
				mLocations.add(location);
			}
		}
	}

	@Override
	public JSONObject toJSON() throws JSONException {
		JSONArray ja = new JSONArray();
		for (Location location : mLocations) {
			ja.put(location.toJSON());
		}
		JSONObject js = new JSONObject();
		js.put(JS_LOCATIONS, ja);
		return js;
	}
}
