package com.cyridor.passenger.core.map.marker;

/**
 * Something shown on the map as a marker, such as a live vehicle.
 */
public interface Markable {
    /**
     * Stable across updates; the updater keeps one marker per id.
     */
    String getId();

    double getLatitude();

    double getLongitude();

    int getBearing();

    /**
     * Tells the markable the id of the marker made for it.
     */
    void assignMarkerId(String markerId);
}
