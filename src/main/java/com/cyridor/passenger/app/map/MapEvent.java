package com.cyridor.passenger.app.map;

/**
 * Raw events a Map hands to its MapListener.
 */
public enum MapEvent {
    MAP_INITIALIZED,
    CAMERA_MOVED,
    CAMERA_CHANGED,
    MARKER_CLICKED,
    TOUCH_START,
    TOUCH_MOVED,
    TOUCH_STOP
}
