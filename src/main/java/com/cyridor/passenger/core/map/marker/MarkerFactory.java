/*
 * Builds a Marker for the given bearing, latitude and longitude.
 */
package com.cyridor.passenger.core.map.marker;

public interface MarkerFactory {
    Marker getMarker(int bearing, double latitude, double longitude);
}
