/*
 * Holds one vehicle's company id, vehicle id, position and bearing, and converts it to and from
 * two JSON forms: a keyed object with the position nested through FixCoords, and a compact
 * positional array whose coordinates are offsets from a shared base FixCoords. Both array methods
 * need the same base, since the stored position is base plus offset. make builds an instance from
 * a DeviceState snapshot.
 */
package com.cyridor.devicetracker.datatypes;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VehicleLocation {

    public static final String JS_COMPANYID = "c";
    public static final String JS_VEHICLEID = "v";
    public static final String JS_LATLON = "ll";
    public static final String JS_BEARING = "b";

    public int mCompanyId = 0;
    public int mVehicleId = 0;
    public FixCoords mLocation = new FixCoords();
    public int mBearing = 0;

    public VehicleLocation() {
    }

    public VehicleLocation(JSONObject data) throws JSONException {
        fromJSON(data);
    }

    public VehicleLocation(JSONArray data, FixCoords base) throws JSONException {
        fromJSONArray(data, base);
    }

    public void fromJSON(JSONObject data) throws JSONException {
        mCompanyId = data.getInt(JS_COMPANYID);
        mVehicleId = data.getInt(JS_VEHICLEID);
        mLocation.fromJSON(data.getJSONArray(JS_LATLON));
        mBearing = data.getInt(JS_BEARING);
    }

    /**
     * Reads [company, vehicle, lonOffset, latOffset, bearing?], with longitude before latitude;
     * with base lon 1000 and element 2 equal to 25, mLon becomes 1025.
     */
    public void fromJSONArray(JSONArray data, FixCoords base) throws JSONException {
        mCompanyId = data.getInt(0);
        mVehicleId = data.getInt(1);
        mLocation.mLon = base.mLon + data.getInt(2);
        mLocation.mLat = base.mLat + data.getInt(3);
        // Bearing is optional: with only four elements the current mBearing is kept, which is 0
        // for a new instance.
        if ( 4 < data.length()) {
            mBearing = data.getInt(4);
        }
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put(JS_COMPANYID, mCompanyId);
        obj.put(JS_VEHICLEID, mVehicleId);
        obj.put(JS_LATLON, mLocation.toJSON());
        obj.put(JS_BEARING, mBearing);
        return obj;
    }

    /**
     * Writes the order fromJSONArray reads and always includes the bearing.
     */
    public JSONArray toJSONArray(FixCoords base) {
        JSONArray data = new JSONArray();
        data.put(mCompanyId);
        data.put(mVehicleId);
        data.put(mLocation.mLon - base.mLon);
        data.put(mLocation.mLat - base.mLat);
        data.put(mBearing);
        return data;
    }

    public static VehicleLocation make(int companyId, int vehicleId, DeviceState state) {
        VehicleLocation vl = new VehicleLocation();
        vl.mCompanyId = companyId;
        vl.mVehicleId = vehicleId;
        vl.mLocation.mLat = state.mLocation.mLat;
        vl.mLocation.mLon = state.mLocation.mLon;
        // The cast to int drops any fractional part of the bearing.
        vl.mBearing = (int)state.getBearing();
        return vl;
    }
}
