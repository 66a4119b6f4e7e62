/*
 * Holds a route between two points, with text labels, an estimated duration, a distance, an
 * optional list of route points and an extra JSON object, and converts it to and from JSON. Route
 * points are stored as integers scaled by FixCoords.CONVERSION_FACTOR and are handled in
 * consecutive pairs, which reduceRoutePoints thins pair by pair.
 */
package com.cyridor.devicetracker.datatypes;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Route {
    public static final String JS_EXTRA = "ext";
    public static final String JS_EST_DURATION = "edur";
    public static final String JS_DISTANCE = "dist";
    public static final String JS_FROM = "from";
    public static final String JS_TO = "to";
    public static final String JS_ROUTEPOINTS = "route_points";
    public static final String JS_FROMTEXT = "from_text";
    public static final String JS_TOTEXT = "to_text";
    public Coords mFrom = new Coords();
    public String mFromText;
    public Coords mTo = new Coords();
    public String mToText;
    public ArrayList<Integer> mRoutePoints = null;
    public int mEstDuration = 0;
    public float mDistance = 0;
    public JSONObject mExtra = null;

    public Route() {
    }

    /**
     * Fills this route in place. A missing "from" object throws JSONException, while a missing
     * "to" resets the destination to a fresh Coords and empty text.
     */
    public void fromJSON(JSONObject js) throws JSONException {
        mFrom.fromJSON(js.getJSONObject(JS_FROM));
        mFromText = js.optString(JS_FROMTEXT);

        JSONObject toJson = js.optJSONObject(JS_TO);
        if (toJson != null) {
            mTo.fromJSON(toJson);
            mToText = js.optString(JS_TOTEXT);
        } else {
            mTo = new Coords();
            mToText = "";
        }

        // duration
        mEstDuration = js.optInt(JS_EST_DURATION);
        mDistance = (float) js.optDouble(JS_DISTANCE, 0.0);

        //dont replace routepoints unless there are actually points in the reply
        JSONArray jsonRoutePoints = js.optJSONArray(JS_ROUTEPOINTS);
        // If the array is absent, the previous points are kept; if it is present but empty, the
        // list ends up empty.
        if (jsonRoutePoints != null) {
            if (mRoutePoints != null)
                mRoutePoints.clear();
            else
                mRoutePoints = new ArrayList<Integer>();

            for (int i = 0; i < jsonRoutePoints.length(); i++) {
                // Each value is scaled and truncated to an int, so toJSON gives it back only to
                // within 1/CONVERSION_FACTOR.
                mRoutePoints.add((int) (jsonRoutePoints.getDouble(i) * FixCoords.CONVERSION_FACTOR));
            }
        }
        mExtra = js.optJSONObject(JS_EXTRA);
    }

    /**
     * Keeps a pair while the ratio of kept pairs to pairs seen stays below maxPoints/size, and
     * always keeps the final pair. For example, maxPoints 4 with 10 values gives a threshold of
     * 0.4; pairs 0, 2 and 4 are kept, so 6 values remain and the result can exceed maxPoints. An
     * odd trailing value is never copied, and lists of 4 or fewer values are left alone.
     */
    public void reduceRoutePoints(int maxPoints) {
        if (mRoutePoints != null && mRoutePoints.size() > maxPoints && mRoutePoints.size() > 4) {
            float threshold = (float) maxPoints / (float) mRoutePoints.size();
            ArrayList<Integer> rps2 = new ArrayList<Integer>();
            float removed = 0;
            float total = 1.0f;
            for (int i = 1; i < mRoutePoints.size(); i += 2) {
                if (removed / total < threshold || (i == mRoutePoints.size() - 1)) {
                    rps2.add(mRoutePoints.get(i - 1));
                    rps2.add(mRoutePoints.get(i - 0));
                    removed++;
                }
                total++;
            }
            mRoutePoints = rps2;
        }
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject ret = new JSONObject();

        ret.put(JS_FROM, mFrom.toJSON());
        ret.put(JS_FROMTEXT, mFromText);

        ret.put(JS_TO, mTo.toJSON());
        ret.put(JS_TOTEXT, mToText);

        ret.put(JS_EST_DURATION, mEstDuration);
        ret.put(JS_DISTANCE, mDistance);

        if (mRoutePoints != null) {
            JSONArray jarray = new JSONArray();
            for (Integer i : mRoutePoints) {
                jarray.put((double) i.intValue() / FixCoords.CONVERSION_FACTOR);
            }
            ret.put(JS_ROUTEPOINTS, jarray);
        }
        if (mExtra != null)
            ret.put(JS_EXTRA, mExtra);
        return ret;
    }

    /**
     * Copies references, not objects: both routes share the same Coords, point list and extra, so
     * fromJSON refilling mFrom, or clearing the points, on one route also changes the other.
     */
    public Route(Route source) {
        mFrom = source.mFrom;
        mFromText = source.mFromText;
        mTo = source.mTo;
        mToText = source.mToText;
        mRoutePoints = source.mRoutePoints;
        mEstDuration = source.mEstDuration;
        mDistance = source.mDistance;
        mExtra = source.mExtra;
    }

    public Route(JSONObject js) throws JSONException {
        fromJSON(js);
    }
}
