/*
 * Wraps a Map and republishes its raw MapEvents as typed Event objects through the inherited
 * SubjectEventManager. The constructor registers a listener on the map and then starts map
 * initialization. When the map reports MAP_INITIALIZED, the controller applies its fixed gesture
 * and UI settings and only then emits InitializedEvent. Camera, marker-tap and touch events are
 * translated one to one. The public methods forward camera, marker and polyline calls to the map,
 * and moveToCoords filters out redundant moves.
 */
package com.cyridor.passenger.app.map;

import com.cyridor.app.base.activity.map.RoutePolyline;
import com.cyridor.devicetracker.datatypes.Coords;
import com.cyridor.devicetracker.datatypes.FixBounds;
import com.cyridor.passenger.app.map.marker.MapMarker;
import com.cyridor.passenger.core.event.SubjectEventManager;

import java.util.ArrayList;
import java.util.HashMap;

public class MapController extends SubjectEventManager<MapController.Event> {

    private Map map;

    public MapController(Map map) {
        this.map = map;
        // This call must come after the map field is set, because initMap registers the listener
        // on that map and starts its initialization.
        initMap();
    }

    private void initMap() {
        // The listener is attached before map.initMap() is called, so the MAP_INITIALIZED event
        // that initialization produces has a receiver.
        map.setListener(new Map.MapListener() {

            @Override
            public void onMapEvent(MapEvent mapEvent, HashMap<String, Object> eventData) {

                switch (mapEvent) {
                    case MAP_INITIALIZED:
                        // setup runs before InitializedEvent is sent, so subscribers that react to
                        // initialization already see tilt and rotate gestures off and the padding
                        // applied.
                        setup();
                        notifyEvent(new InitializedEvent());
                        break;
                    case CAMERA_CHANGED:
                        // The event carries the camera position read when the change is handled,
                        // not a value from eventData.
                        notifyEvent(new CameraChangeEvent(map.getCameraCoords()));
                        break;
                    case MARKER_CLICKED:
                        // This case needs a non-null eventData. A missing key gives a null id, and
                        // a non-String value fails the cast.
                        String markerId = (String) eventData.get("marker_id");
                        notifyEvent(new MarkerTapEvent(markerId));
                        break;
                    case TOUCH_MOVED:
                        notifyEvent(new TouchEvent(TouchEvent.Type.MOVE));
                        break;
                    case TOUCH_START:
                        notifyEvent(new TouchEvent(TouchEvent.Type.START));
                        break;
                    case TOUCH_STOP:
                        notifyEvent(new TouchEvent(TouchEvent.Type.STOP));
                        break;
                    case CAMERA_MOVED:
                        notifyEvent(new CameraMoveEvent());
                        break;
                }
            }
        });
        map.initMap();
    }

    /**
     * Applies the fixed configuration once the map is ready, with equal top and bottom padding and
     * no left or right padding.
     */
    private void setup() {
        map.setTiltGesturesEnabled(false);
        map.setRotateGesturesEnabled(false);
        map.setMyLocationEnabled(true);
        map.setCompassEnabled(false);
        map.setZoomControlsEnabled(false);
        map.setMyLocationButtonEnabled(false);
        map.setPadding(0, 57, 0, 57);
    }

    public MapMarker addMarker(double latitude, double longitude) {
        return map.addMarker(latitude, longitude);
    }

    public Coords getCameraCoords() {
        return map.getCameraCoords();
    }

    public FixBounds getFixBounds() {
        return map.getFixBounds();
    }

    public void moveToBounds(double south, double west, double north, double east) {
        map.moveCameraToBounds(south, west, north, east);
    }

    /**
     * Moves the camera only when needed. Invalid coordinates are ignored, and coordinates equalTo
     * the current camera position cause no move, so repeated calls with the same position do not
     * restart a camera animation.
     */
    public void moveToCoords(Coords coords) {
        if (!coords.isValid()) {
            return;
        }
        // The null check covers a map with no camera position yet; in that case any valid
        // coordinates trigger the move.
        if ((map.getCameraCoords() != null) && coords.equalTo(map.getCameraCoords())) {
            return;
        }
        map.moveCamera(coords.lat, coords.lon);
    }

    public void setTargetPolyline(RoutePolyline routePolyline) {
        map.setTargetPolyline(routePolyline);
    }

    public void setTargetPolylinePoints(ArrayList<Coords> allPoints) {
        map.setTargetPolylinePoints(allPoints);
    }

    /**
     * Base type for every event this controller publishes; subscribers tell events apart by
     * subclass.
     */
    public static abstract class Event {

    }

    public static class CameraChangeEvent extends Event {
        private Coords coords;

        public CameraChangeEvent(Coords coords) {
            this.coords = coords;
        }

        public Coords getCoords() {
            return coords;
        }
    }

    public static class CameraMoveEvent extends Event {

    }

    public static class InitializedEvent extends Event {

    }

    public static class MarkerTapEvent extends Event {
        private String markerId;

        public MarkerTapEvent(String markerId) {
            this.markerId = markerId;
        }

        public String getMarkerId() {
            return markerId;
        }
    }

    public static class TouchEvent extends Event {
        private Type type;

        public TouchEvent(Type type) {
            this.type = type;
        }

        public Type getType() {
            return type;
        }

        /**
         * START, MOVE and STOP come from the TOUCH_START, TOUCH_MOVED and TOUCH_STOP map events
         * respectively.
         */
        public enum Type { START,
                           MOVE,
                           STOP }
    }

}
