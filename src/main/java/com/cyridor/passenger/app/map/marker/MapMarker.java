package com.cyridor.passenger.app.map.marker;

import android.graphics.Bitmap;

import com.cyridor.devicetracker.datatypes.Coords;

/**
 * A marker placed on a Map, independent of the map implementation.
 */
public interface MapMarker
{
    String getId();

    Coords getCoords();

    boolean isVisible();

    void remove();

    /**
     * The point of the icon, as fractions of its width and height, that sits on the position.
     */
    void setAnchor(float anchorU, float anchorV);

    /**
     * Rotation of the icon in degrees clockwise, about the anchor.
     */
    void setBearing(float bearing);

    void setIcon(Bitmap bitmap);

    void setPosition(Coords coords);

    void setTitle(String title);

    void setVisible(boolean visible);
}
