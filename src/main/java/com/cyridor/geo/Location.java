package com.cyridor.geo;

import com.cyridor.devicetracker.datatypes.FixCoords;
import com.cyridor.devicetracker.datatypes.JSONAble;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A named place, as kept in favourites and recents.
 */
public class Location implements JSONAble {
	public static final String JS_NAME = "name";
	public static final String JS_COORDS = "coords";

	public String mName;
	public FixCoords mCoords = new FixCoords();

	public Location() {
	}

	/**
	 * "coords" is required, as [lon, lat] in fixed point (see FixCoords).
	 */
	@Override
	public void fromJSON(JSONObject js) throws JSONException {
		mName = js.optString(JS_NAME, null);
		mCoords = new FixCoords(js.getJSONArray(JS_COORDS));
	}

	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject js = new JSONObject();
		js.putOpt(JS_NAME, mName);
		js.put(JS_COORDS, mCoords.toJSON());
		return js;
	}
}
