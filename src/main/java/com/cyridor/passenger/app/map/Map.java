/*
 * Abstracts a map view behind one interface covering camera movement and bounds, marker creation,
 * UI and gesture toggles, zoom, a target route polyline and the user's location. Events leave
 * through a single MapListener, which receives a MapEvent and a string-keyed data map.
 * MapController is one such listener, and it registers itself before calling initMap.
 */
package com.cyridor.passenger.app.map;

import com.cyridor.app.base.activity.map.RoutePolyline;
import com.cyridor.devicetracker.datatypes.Coords;
import com.cyridor.devicetracker.datatypes.FixBounds;
import com.cyridor.passenger.app.map.marker.MapMarker;

import java.util.ArrayList;
import java.util.HashMap;

public interface Map {

    void initMap();

    FixBounds getFixBounds();

    void setRotateGesturesEnabled(boolean enabled);

    MapMarker addMarker(double lat, double lon);

    void moveCamera(double latitude, double longitude);

    void moveCameraToBounds(double south, double west, double north, double east);

    void setGesturesEnabled(boolean enabled);

    Coords getCameraCoords();

    void setMyLocationEnabled(boolean enabled);

    void setCompassEnabled(boolean enabled);

    void setZoomControlsEnabled(boolean enabled);

    void setMyLocationButtonEnabled(boolean enabled);

    void setPadding(int left, int top, int right, int bottom);

    void setTiltGesturesEnabled(boolean enabled);

    void setInfoWindowAdapter(MapInfoAdapter mapInfoAdapter);

    void setListener(MapListener listener);

    /**
     * Hands an event and its data to the listener set by setListener. MapController expects a
     * MARKER_CLICKED event to carry the marker id as a String under "marker_id".
     */
    void notifyListener(MapEvent mapEvent, HashMap<String, Object> eventData);

    void clearSelection();

    void zoomIn();

    void zoomOut();

    float getZoom();

    void setTargetPolyline(RoutePolyline routePolyline);

    void setTargetPolylinePoints(ArrayList<Coords> allPoints);

    Coords getUserLocation();

    interface MapListener {
        void onMapEvent(MapEvent mapEvent, HashMap<String, Object> eventData);
    }
}
