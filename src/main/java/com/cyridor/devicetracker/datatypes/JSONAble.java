package com.cyridor.devicetracker.datatypes;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A type that reads and writes itself as an org.json object.
 */
public interface JSONAble {

	void fromJSON(JSONObject jsonObject) throws JSONException;

	JSONObject toJSON() throws JSONException;
}
