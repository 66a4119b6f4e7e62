package com.cyridor.passenger.core.map.marker;

import java.util.Collection;

/**
 * Keeps one marker per markable and moves it as updates come in.
 */
public interface MarkerUpdater {
    /**
     * The markables to show now; a marker whose markable is missing from the batch is removed.
     */
    void addUpdate(Collection<? extends Markable> markables);

    void startUpdating();

    void stopUpdating();
}
