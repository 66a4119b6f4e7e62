/*
 * Declares a map marker, addressed by id, that is positioned through a Transform of bearing and
 * location and can be flagged for removal; the updaters read and replace transforms through it.
 */
package com.cyridor.passenger.core.map.marker;

import com.cyridor.devicetracker.datatypes.FixCoords;

public interface Marker {
    public static class Transform {
        public int bearing;
        public FixCoords location;

        /**
         * The location is rebuilt as a new FixCoords, so changing the copy's location fields
         * leaves the source untouched.
         */
        public Transform(Transform transform) {
            this.bearing = transform.bearing;
            this.location = new FixCoords(transform.location.mLon, transform.location.mLat);
        }

        @Override
        public boolean equals(Object o) {
            // Equal when bearing and exact latitude and longitude match; otherwise falls back to
            // identity.
            if(o instanceof Transform) {
                Transform transform = (Transform)o;

                if (bearing == transform.bearing)
                    if (location.mLat == transform.location.mLat && location.mLon == transform.location.mLon)
                        return true;
            }

            return super.equals(o);
        }

        public Transform(int bearing, FixCoords location) {
            this.bearing = bearing;
            this.location = location;
        }
    }

    public void setTransform(Transform transform);

    public Transform getTransform();

    public String getId();

    public boolean isMarkedForRemoval();

    public void markForRemoval();
}
