/*
 * Supplies Google Maps info windows by inflating the vehicle selection layout as the whole window.
 * getInfoContents returns null because getInfoWindow already provides the full view.
 */
package com.cyridor.passenger.app.map;

import android.view.LayoutInflater;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.cyridor.app.R;

public class MapInfoAdapter implements GoogleMap.InfoWindowAdapter {
    LayoutInflater inflater = null;

    public MapInfoAdapter(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    @Override
    public View getInfoWindow(Marker marker) {

        // A new view is inflated on every request and the marker is ignored, so every marker shows
        // the same layout.
        return inflater.inflate(R.layout.view_vehicle_selection, null);
    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }
}
