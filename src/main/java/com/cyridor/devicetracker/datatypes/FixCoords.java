/*
 * Stores a longitude/latitude pair as integers in millionths of a degree. It converts these to and
 * from doubles, Coords and a two-element JSON array that puts longitude first.
 */
package com.cyridor.devicetracker.datatypes;

import org.json.JSONArray;
import org.json.JSONException;

public class FixCoords {
    public static double CONVERSION_FACTOR = 1000000.0; // 6 decimal places
    /**
     * Computed once when the class loads, from the initial factor. It is not recomputed if
     * CONVERSION_FACTOR is reassigned.
     */
    public static double INV_CONVERSION_FACTOR = 1.0 / CONVERSION_FACTOR;

    public int mLat = 0;
    public int mLon = 0;

    public FixCoords() {
    }

    public FixCoords(double longitude, double latitude) {
        set(longitude, latitude);
    }

    /**
     * Integer arguments are taken as already fixed-point and stored unchanged, longitude first
     * like the double overload.
     */
    public FixCoords(int longitude, int latitude) {
        mLat = latitude;
        mLon = longitude;
    }

    public FixCoords(Coords coords) {
        set(coords.lon, coords.lat);
    }

    public FixCoords(JSONArray ja) throws JSONException {
        fromJSON(ja);
    }

    /**
     * Example: 59300000 becomes 59.3.
     */
    public static double fromFixed(int fixed) {
        return ((double) fixed) / CONVERSION_FACTOR;
    }

    public static int toFixed(double floating) {
        // Rounds to the nearest unit: 59.3 becomes 59300000. An int holds about
        // ±2147 degrees at this scale.
        return (int) Math.floor(CONVERSION_FACTOR * floating + 0.5);
    }

    /**
     * Index 0 is longitude and index 1 latitude, matching toJSON.
     */
    public void fromJSON(JSONArray ja) throws JSONException {
        mLon = ja.getInt(0);
        mLat = ja.getInt(1);
    }

    /**
     * The point (0, 0) counts as unset, since that is what a new instance holds.
     */
    public boolean isValid() {
        return ((mLat != 0) || (mLon != 0));
    }

    public void set(double longitude, double latitude) {
        mLon = toFixed(longitude);
        mLat = toFixed(latitude);
    }

    public Coords toCoords() {
        return new Coords(((double) mLon) / CONVERSION_FACTOR, ((double) mLat) / CONVERSION_FACTOR);
    }

    public JSONArray toJSON() throws JSONException {
        JSONArray ja = new JSONArray();
        ja.put(0, mLon);
        ja.put(1, mLat);
        return ja;
    }


}
