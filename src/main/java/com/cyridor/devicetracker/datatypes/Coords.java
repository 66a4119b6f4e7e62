/*
 * Point stored as longitude and latitude doubles, with simple vector arithmetic and JSON
 * conversion. (0, 0) serves as the unset value: invalidate sets it, isValid rejects it and
 * fromJSON falls back to it.
 */
package com.cyridor.devicetracker.datatypes;

import com.fasterxml.jackson.annotation.JsonIgnore;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.LoggerFactory;

public class Coords {
    public double lat;
    public double lon;

    public Coords() {
        lon = 0;
        lat = 0;
    }

    public Coords(Coords other) {
        if (other != null) {
            lon = other.lon;
            lat = other.lat;
        } else {
            lon = 0;
            lat = 0;
        }
    }

    /**
     * Arguments are longitude then latitude, the reverse of the JSON key order.
     */
    public Coords(double lon, double lat) {
        this.lon = lon;
        this.lat = lat;
    }

    public Coords(JSONObject js) {
        fromJSON(js);
    }

    public Coords add(Coords other) {
        return new Coords(lon + other.lon, lat + other.lat);
    }

    /**
     * Compares doubles exactly, so values that differ only by rounding are unequal.
     */
    public boolean equalTo(Coords other) {
        return (lon == other.lon) && (lat == other.lat);
    }

    /**
     * If either key is missing or unreadable as a number, both fields end up 0, including a lat
     * that was already read.
     */
    public void fromJSON(JSONObject js) {
        if (js != null) {
            try {
                lat = js.getDouble("lat");
                lon = js.getDouble("lon");
                return;
            } catch (JSONException e) {
            }
        }
        lon = lat = 0;
    }

    public void invalidate() {
        lon = lat = 0;
    }

    @JsonIgnore
    public boolean isValid() {
        return (lon != 0 || lat != 0);
    }

    /**
     * Squared distance from the origin in degree units, without the square root, e.g. (3, 4) gives
     * 25.
     */
    public double lengthSq() {
        return lon * lon + lat * lat;
    }

    public Coords sub(Coords other) {
        return new Coords(lon - other.lon, lat - other.lat);
    }

    public JSONObject toJSON() {
        JSONObject js = new JSONObject();
        try {
            js.put("lat", lat);
            js.put("lon", lon);
        } catch (JSONException e) {
            // Only non-finite values make put throw; the error is logged and the returned object
            // may lack keys.
            LoggerFactory.getLogger(Coords.class).error("JSONException: " + e.toString());
        }

        return js;
    }
}
