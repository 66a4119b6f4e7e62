/*
 * Reads and writes a timetable's validity range as a JSON object with "start" and "end" keys.
 */
package com.cyridor.devicetracker.bus;

import com.cyridor.devicetracker.datatypes.JSONAble;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The dates a bus timetable is valid, as yyyyMMdd numbers, both inclusive.
 */
public class BaseBusTimetable implements JSONAble {
	public static final String JS_START = "start";
	public static final String JS_END = "end";

	public int mStart = 0;
	public int mEnd = 0;

	@Override
	public void fromJSON(JSONObject jo) throws JSONException {
		// getInt throws JSONException when a key is missing or not a number, and mStart may
		// already be set by then.
		mStart = jo.getInt(JS_START);
		mEnd = jo.getInt(JS_END);
	}

	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject jo = new JSONObject();
		jo.put(JS_START, mStart);
		jo.put(JS_END, mEnd);
		return jo;
	}
}
