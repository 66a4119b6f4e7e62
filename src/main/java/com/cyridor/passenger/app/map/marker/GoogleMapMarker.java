/*
 * Adapts a Google Maps marker to the MapMarker interface by forwarding each call to the wrapped
 * marker. It converts between the app's Coords type and Google's LatLng on the way in and out.
 */
package com.cyridor.passenger.app.map.marker;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.cyridor.devicetracker.datatypes.Coords;

public class GoogleMapMarker implements MapMarker
{
    private com.google.android.gms.maps.model.Marker marker;


    public GoogleMapMarker(Marker googleMapMarker)
    {
        marker = googleMapMarker;
    }

    public Coords getCoords()
    {
        // The Coords constructor gets longitude first and latitude second, the reverse of the
        // LatLng order used in setPosition.
        return new Coords(marker.getPosition().longitude, marker.getPosition().latitude);
    }

    @Override
    public String getId()
    {
        return marker.getId();
    }

    public boolean isVisible()
    {
        return marker.isVisible();
    }

    public void remove()
    {
        marker.remove();
    }

    public void setAnchor(float anchorU, float anchorV)
    {
        marker.setAnchor(anchorU, anchorV);
    }

    public void setBearing(float bearing)
    {
        // The map has no separate bearing property, so the bearing is applied as the marker's
        // rotation.
        marker.setRotation(bearing);
    }

    public void setIcon(Bitmap bitmap)
    {
        marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
    }

    public void setPosition(Coords coords)
    {
        marker.setPosition(new LatLng(coords.lat, coords.lon));
    }

    public void setTitle(String title)
    {
        marker.setTitle(title);
    }

    public void setVisible(boolean visible)
    {
        marker.setVisible(visible);
    }
}
