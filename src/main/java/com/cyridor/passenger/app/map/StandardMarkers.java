/*
 * Keeps at most one map marker per MarkerType. The marker is created through MapController on the
 * first setMarker call for that type and is moved on later calls. The EnumMap is the only record
 * of which markers exist, so hasMarker and removeMarker depend on setMarker having stored them.
 * Each new marker gets the drawable from getDrawableRes, scaled to 65 percent and anchored at its
 * bottom center.
 */
package com.cyridor.passenger.app.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.support.annotation.DrawableRes;

import com.cyridor.app.R;
import com.cyridor.devicetracker.datatypes.Coords;
import com.cyridor.passenger.app.map.marker.MapMarker;

import java.util.EnumMap;

public class StandardMarkers {

    private Context context;
    private MapController mapController;

    public StandardMarkers(Context context, MapController mapController) {
        this.context = context;
        this.mapController = mapController;
    }

    /**
     * Holds the live marker for each type; an entry exists only between a successful setMarker and
     * a removeMarker.
     */
    private EnumMap<MarkerType, MapMarker> mapMarkerEnumMap = new EnumMap<>(MarkerType.class);

    @DrawableRes
    public Integer getDrawableRes(MarkerType markerType) {
        switch (markerType) {
            case PICKUP:
                return R.drawable.marker_pickup;
            case DROP_OFF:
                return R.drawable.marker_dropoff;
            case MY_LOCATION:
                return R.drawable.marker_my_location;
            case VEHICLE_MARKER:
                return R.drawable.marker_track_ride;
        }
        return null;
    }

    public boolean hasMarker(MarkerType markerType) {
        return mapMarkerEnumMap.get(markerType) != null;
    }

    public void removeMarker(MarkerType markerType) {
        MapMarker marker = mapMarkerEnumMap.get(markerType);
        if (marker != null) {
            marker.remove();
            // Dropping the entry after marker.remove() makes the next setMarker create a fresh
            // marker rather than moving the removed one.
            mapMarkerEnumMap.remove(markerType);
        }
    }

    public void setMarker(MarkerType markerType, Coords coords) {

        // MY_LOCATION markers are never created here; calls for that type do nothing.
        if (markerType == MarkerType.MY_LOCATION) {
            return;
        }

        MapMarker marker = mapMarkerEnumMap.get(markerType);
        if (marker == null) {
            marker = mapController.addMarker(coords.lat, coords.lon);
            // If the map returns no marker, nothing is cached, so a later call tries again.
            if (marker == null) {
                return;
            }

            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), getDrawableRes(markerType));
            float scale = 0.65f;
            android.graphics.Matrix matrix = new android.graphics.Matrix();
            matrix.postScale(scale, scale);
            // The matrix scales both axes by 0.65, so a 100x200 px drawable becomes about 65x130
            // px; the filter flag smooths the resampling.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

            marker.setIcon(bitmap);
            marker.setVisible(true);
            // Anchor (0.5, 1) places the bottom center of the icon on the coordinates.
            marker.setAnchor(0.5f, 1f);
            mapMarkerEnumMap.put(markerType, marker);
        }
        // This runs for both new and cached markers, so every call moves the marker to the latest
        // coords.
        marker.setPosition(coords);
    }

    public enum MarkerType {
        PICKUP,
        DROP_OFF,
        MY_LOCATION,
        VEHICLE_MARKER
    }
}
