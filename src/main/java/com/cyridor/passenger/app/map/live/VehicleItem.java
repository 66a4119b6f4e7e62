/*
 * Per-vehicle state shown as a map marker: the latest position and bearing from location updates,
 * the vehicle info once known, and the marker id assigned by the marker updater. The Markable
 * methods read these fields directly.
 */
package com.cyridor.passenger.app.map.live;

import com.cyridor.devicetracker.datatypes.FixCoords;
import com.cyridor.devicetracker.datatypes.VehicleInfo;
import com.cyridor.passenger.core.map.marker.Markable;

import org.json.JSONObject;

public class VehicleItem implements Markable {
    public FixCoords location;
    public VehicleInfo vehicleInfo;
    public String markerId;
    public int bearing;

    @Override
    public String getId() {
        // The id combines company and vehicle ids through VehicleInfo.toUniId, the same key
        // VehicleItemMap uses, so vehicleInfo must be set.
        return Long.toString(VehicleInfo.toUniId(vehicleInfo.mCompanyId, vehicleInfo.mVehicleId));
    }

    @Override
    public double getLatitude() {
        return location.toCoords().lat;
    }

    @Override
    public double getLongitude() {
        return location.toCoords().lon;
    }

    public String getDisplayId() {
        if (vehicleInfo != null) {
            JSONObject tags = vehicleInfo.mTags;
            if (tags != null) {
                // optString returns an empty string when the tag is absent; null comes back only
                // when the info or its tags are missing.
                return tags.optString("display_id");
            }
        }
        return null;
    }

    @Override
    public int getBearing() {
        return bearing;
    }

    @Override
    public void assignMarkerId(String markerId) {
        this.markerId = markerId;
    }
}
