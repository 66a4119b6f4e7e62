/*
 * Moves each marker straight to its newest queued pose; the rate of zero means a snapshot, and so
 * a jump, follows every addUpdate once startUpdating has subscribed.
 */
package com.cyridor.passenger.core.map.marker;

import java.util.Collection;
import java.util.List;

public class InstantMarkerUpdater extends AbstractMarkerUpdater {

    public InstantMarkerUpdater(MarkerFactory markerFactory) {
        super(markerFactory, INSTANT_UPDATES);
    }

    @Override
    public void onUpdate(Collection<MarkerState> markerStates) {
        for (MarkerState markerState : markerStates) {
            List<MarkerUpdate> markerUpdates = markerState.markerUpdates;

            if (markerUpdates.size() > 0) {
                MarkerUpdate lastMarkerUpdate = markerUpdates.get(markerUpdates.size() - 1);

                markerState.marker.setTransform(lastMarkerUpdate.transform);
            }
        }
    }
}
