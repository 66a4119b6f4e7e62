/*
 * Animates each marker between queued poses: the first queued pose becomes current, the second
 * becomes the target, and the marker travels between them over the time that separated their
 * arrival. Position moves linearly, bearing with ease-in-out along the shorter turn. When the time
 * is up the target becomes current, the old queue head is removed, and a later pass starts the
 * next leg.
 */
package com.cyridor.passenger.core.map.marker;

import com.cyridor.devicetracker.datatypes.Coords;
import com.cyridor.devicetracker.datatypes.FixCoords;

import java.util.Collection;
import java.util.List;

public class SmoothMarkerUpdater extends AbstractMarkerUpdater {

    private interface LatLngInterpolator {
        Coords interpolate(float fraction, Coords from, Coords to);

        public static class LinearFixed implements SmoothMarkerUpdater.LatLngInterpolator {
            public LinearFixed() {
            }

            public Coords interpolate(float fraction, Coords a, Coords b) {
                double lat = (b.lat - a.lat) * (double) fraction + a.lat;
                double lngDelta = b.lon - a.lon;
                // Take the shortest path across the 180th meridian.
                if (Math.abs(lngDelta) > 180) {
                    // From longitude 179 to -179 the delta of -358 becomes 2, so halfway the
                    // longitude is 180 rather than 0.
                    lngDelta -= Math.signum(lngDelta) * 360;
                }
                double lng = lngDelta * (double) fraction + a.lon;
                return new Coords(lng, lat);
            }
        }
    }

    private LatLngInterpolator latLngInterpolator = new LatLngInterpolator.LinearFixed();

    public SmoothMarkerUpdater(MarkerFactory markerFactory, int updatesPerSecond) {
        super(markerFactory, updatesPerSecond);
    }

    /**
     * Initial great-circle bearing from the first point to the second, in degrees from north in
     * [0, 360); from (0, 0) to (0, 1), y is sin 1° and x is 0, giving 90, due east.
     */
    protected static double bearing(double currentLat, double currentLong, double previousLat, double previousLong) {
        double longDiff = previousLong - currentLong;
        double y = Math.sin(Math.toRadians(longDiff)) * Math.cos(Math.toRadians(previousLat));
        double x = Math.cos(Math.toRadians(currentLat)) * Math.sin(Math.toRadians(previousLat)) - Math.sin(Math.toRadians(currentLat))
                * Math.cos(Math.toRadians(previousLat)) * Math.cos(Math.toRadians(longDiff));
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    /**
     * Quadratic ease-in-out on [0, 1]: 0.25 maps to 0.125 and 0.75 to 0.875, slow at both ends.
     */
    public float easeInOutQuad(double t) {
        return (float) (t < 0.5 ? 2 * t * t : 1 - Math.pow(-2 * t + 2, 2) / 2);
    }

    @Override
    public void onUpdate(Collection<AbstractMarkerUpdater.MarkerState> markerStates) {
        for (AbstractMarkerUpdater.MarkerState markerState : markerStates) {
            List<MarkerUpdate> markerUpdates = markerState.markerUpdates;

            if (markerUpdates.size() > 0) {
                // The first pose is where the marker was created, so it only becomes current and
                // nothing moves.
                if (markerState.currentUpdate == null) {
                    markerState.currentUpdate = markerUpdates.get(0);

                    continue;
                } else {
                    if (markerState.targetUpdate == null && markerUpdates.size() > 1) {
                        markerState.targetUpdate = markerUpdates.get(1);
                        Coords currentLocation = markerState.currentUpdate.transform.location.toCoords();
                        Coords newLocation = markerState.targetUpdate.transform.location.toCoords();
                        // The target's bearing is replaced by the direction of travel from current
                        // to target, and this leg's clock starts now.
                        markerState.targetUpdate.transform.bearing = (int) bearing(currentLocation.lat, currentLocation.lon, newLocation.lat, newLocation.lon);
                        markerState.timeLastTargetUpdate = System.currentTimeMillis();
                    }
                }


            }

            if (markerState.currentUpdate != null && markerState.targetUpdate != null) {
                // The leg lasts as long as the gap between the two poses' timestamps; a zero gap
                // ends it on the first pass, so the division below never divides by zero.
                long duration = (markerState.targetUpdate.timestamp - markerState.currentUpdate.timestamp);
                long deltaSinceLastTarget = System.currentTimeMillis() - markerState.timeLastTargetUpdate;

                if (deltaSinceLastTarget >= duration) {
                    markerState.currentUpdate = markerState.targetUpdate;
                    // Drops the old current pose, leaving the reached target at the head of the
                    // queue.
                    markerUpdates.remove(0);
                    markerState.targetUpdate = null;
                    continue;
                }

                float completedPercentage = (float) deltaSinceLastTarget / (float) duration;
                float easingPercentage = easeInOutQuad(completedPercentage);

                Marker.Transform nextTransform = new Marker.Transform(markerState.marker.getTransform());

                nextTransform.bearing = (int) computeRotation(
                        easingPercentage,
                        markerState.currentUpdate.transform.bearing,
                        markerState.targetUpdate.transform.bearing);

                // Location follows the linear fraction while bearing follows the eased one.
                Coords nextLocation = latLngInterpolator.interpolate(completedPercentage, markerState.currentUpdate.transform.location.toCoords(), markerState.targetUpdate.transform.location.toCoords());

                nextTransform.location = new FixCoords(nextLocation.lon, nextLocation.lat);

                markerState.marker.setTransform(nextTransform);
            }
        }
    }

    /**
     * Turns from start toward end the shorter way and wraps the result by adding 360 and taking
     * the remainder. Start 350, end 10 gives 20 clockwise, so 0.5 yields 0; start 10, end 350
     * gives -20, so 0.5 also yields 0.
     */
    private static float computeRotation(float fraction, float start, float end) {
        float normalizeEnd = end - start; // rotate start to 0
        float normalizedEndAbs = (normalizeEnd + 360) % 360;

        float direction = (normalizedEndAbs > 180) ? -1 : 1; // -1 = anticlockwise, 1 = clockwise

        float rotation;
        if (direction > 0) {
            rotation = normalizedEndAbs;
        } else {
            rotation = normalizedEndAbs - 360;
        }

        float result = fraction * rotation + start;
        return (result + 360) % 360;
    }
}
