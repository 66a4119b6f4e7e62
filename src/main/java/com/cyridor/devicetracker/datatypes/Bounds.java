/*
 * Axis-aligned longitude/latitude rectangle defined by two Coords corners, with containment,
 * centre and JSON conversion.
 */
package com.cyridor.devicetracker.datatypes;

import org.json.JSONException;
import org.json.JSONObject;

public class Bounds {
    public Coords mMin;
    public Coords mMax;

    public static final String JS_MIN = "min";
    public static final String JS_MAX = "max";
    public static final Bounds INIT_BOUNDS = new Bounds();

    public Bounds() {
        mMin = new Coords();
        mMax = new Coords();
    }

    /**
     * Stores the given corners by reference, so later changes to those objects move the bounds.
     */
    public Bounds(Coords min, Coords max) {
        mMin = min;
        mMax = max;
    }

    public Bounds(JSONObject js) throws JSONException {
        this();
        fromJSON(js);
    }

    public boolean contains(Coords c) {
        // Inclusive on all four edges and tests each axis separately, so it assumes mMin is not
        // greater than mMax on either axis.
        return ((c.lon >= mMin.lon) && (c.lon <= mMax.lon) && (c.lat >= mMin.lat) && (c.lat <= mMax.lat));
    }

    public void fromJSON(JSONObject js) throws JSONException {
        mMin.fromJSON(js.getJSONObject(JS_MIN));
        mMax.fromJSON(js.getJSONObject(JS_MAX));
    }

    public Coords getCenter() {
        // Midpoint of each axis, e.g. min (10, 20) and max (12, 24) give (11, 22).
        return new Coords((mMax.lon + mMin.lon) * 0.5, (mMax.lat + mMin.lat) * 0.5);
    }

    public boolean isValid() {
        // A corner at exactly (0, 0) counts as unset, following Coords.isValid.
        return mMin.isValid() && mMax.isValid();
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject js = new JSONObject();
        js.put(JS_MIN, mMin.toJSON());
        js.put(JS_MAX, mMax.toJSON());

        return js;
    }
}
