/*
 * Describes a rectangle by its minimum and maximum corners, each a FixCoords, and maps it to a
 * JSON object whose "min" and "max" keys hold the corners' [lon, lat] arrays.
 */
package com.cyridor.devicetracker.datatypes;

import org.json.JSONException;
import org.json.JSONObject;

public class FixBounds {
    public static final String JS_MIN = "min";
    public static final String JS_MAX = "max";

    public FixCoords mMin = new FixCoords();
    public FixCoords mMax = new FixCoords();

    public FixBounds() {
    }

    public FixBounds(JSONObject jsonObject) throws JSONException {
        fromJSON(jsonObject);
    }

    /**
     * Both keys are required, and a missing one throws JSONException; min may already be
     * overwritten when max fails.
     */
    public void fromJSON(JSONObject jsonObject) throws JSONException {
        mMin.fromJSON(jsonObject.getJSONArray(JS_MIN));
        mMax.fromJSON(jsonObject.getJSONArray(JS_MAX));
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(JS_MIN, mMin.toJSON());
        jsonObject.put(JS_MAX, mMax.toJSON());
        return jsonObject;
    }
}
