/*
 * Stores latitude and longitude as two top-level numbers, lat and lon, instead of a nested
 * location object, so both JSON methods set the Coords fields directly.
 */
package com.cyridor.datatypes;

import com.cyridor.devicetracker.datatypes.Coords;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class: ProviderSuggestion
 *
 * Holds provider suggestion and export/import to/from JSON. 
 *
 */
public class ProviderSuggestion {
	public static final String JS_NAME = "name";
	public static final String JS_NUMBER = "number";
	public static final String JS_LAT = "lat";
	public static final String JS_LON = "lon";
	public static final String JS_ID = "id";
	public static final String JS_PROVIDERS = "providers";
	
	public long mId = 0;
	public String mName = "";
	public String mNumber = "";
	public Coords mLocation = new Coords();
	public int mProviders = 0;
	
	/**
	 * obj must be non-null, as it is dereferenced without a check. Missing strings read as "" and
	 * a missing count reads as 0.
	 */
	public void fromJSON(JSONObject obj) {
		mId = obj.optLong(JS_ID, 0);
		mName = obj.optString(JS_NAME);
		mNumber = obj.optString(JS_NUMBER);
		// A missing lat or lon becomes NaN, the default of org.json's optDouble.
		mLocation.lat = obj.optDouble(JS_LAT);
		mLocation.lon = obj.optDouble(JS_LON);
		mProviders = obj.optInt(JS_PROVIDERS);
	}
	
	public JSONObject toJSONObject() {
		JSONObject obj = new JSONObject();
		try {
			obj.put(JS_ID, mId);
			obj.put(JS_NAME, mName);
			obj.put(JS_NUMBER, mNumber);
			obj.put(JS_LAT, mLocation.lat);
			obj.put(JS_LON, mLocation.lon);
			obj.put(JS_PROVIDERS, mProviders);
		} catch (JSONException e) {
			System.out.println("JSONException: "+e.toString());
		}
		return obj;
	}
}
