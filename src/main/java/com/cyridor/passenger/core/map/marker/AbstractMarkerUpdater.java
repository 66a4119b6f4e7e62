/*
 * Keeps one MarkerState per markable id and feeds snapshots of all states to a subclass's
 * onUpdate. addUpdate queues each markable's new position, skips near-duplicates, and drops states
 * whose markable is absent from the batch, marking their markers for removal. Snapshots go through
 * a serialized subject and are handled on the computation scheduler once startUpdating subscribes;
 * with a rate of zero or less each addUpdate publishes one, otherwise a thread publishes at that
 * rate until stopUpdating. The markerStateMap monitor guards the map and every state's queue.
 */
package com.cyridor.passenger.core.map.marker;

import android.location.Location;

import com.cyridor.devicetracker.datatypes.Coords;
import com.cyridor.devicetracker.datatypes.FixCoords;

import io.reactivex.annotations.NonNull;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public abstract class AbstractMarkerUpdater implements MarkerUpdater {

    public final static int INSTANT_UPDATES = 0;

    /**
     * A queued target pose; two updates are equal when their transforms are, and the timestamp
     * records when the update was created.
     */
    public class MarkerUpdate {

        public MarkerUpdate(Marker.Transform transform) {
            this.transform = transform;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof MarkerUpdate)
                if (((MarkerUpdate) o).transform.equals(transform))
                    return true;

            return super.equals(o);
        }

        public Marker.Transform transform;
        public long timestamp;

        {
            timestamp = System.currentTimeMillis();
        }
    }

    /**
     * Per-markable bookkeeping; markerUpdates holds poses in arrival order, and the smooth updater
     * keeps currentUpdate and targetUpdate as its first two entries while animating.
     */
    public class MarkerState {
        public String id;

        public Marker marker;
        public Markable markable;

        public List<MarkerUpdate> markerUpdates = new ArrayList<>();

        public MarkerUpdate currentUpdate;
        public MarkerUpdate targetUpdate;
        public long timeLastTargetUpdate;

        public boolean hasMarker() {
            return marker != null;
        }

        /**
         * A new pose within 10 metres of the last queued one counts as the same, so addUpdate does
         * not queue it.
         */
        public boolean hasSimilarLastUpdate(MarkerUpdate markerUpdate) {
            if (markerUpdates.size() > 0) {
                MarkerUpdate lastMarkerUpdate = markerUpdates.get(markerUpdates.size() - 1);

                if (distanceBetween(markerUpdate.transform.location.toCoords(), lastMarkerUpdate.transform.location.toCoords()) < 10f) {
                    // If the marker is at rest and its current pose is over 15 seconds older than
                    // this repeat, the current timestamp moves up: current at 0 ms and a repeat at
                    // 20000 ms make it 20000, so a real move at 23000 ms animates over 3000 ms
                    // rather than 23000.
                    if (targetUpdate == null && currentUpdate != null && markerUpdate.timestamp - currentUpdate.timestamp > 15000) {
                        currentUpdate.timestamp = markerUpdate.timestamp;
                    }

                    return true;
                }
            }

            return false;
        }
    }

    protected MarkerFactory markerFactory;

    private Map<String, MarkerState> markerStateMap = new HashMap<>();
    private Subject publishSubject;
    private DisposableObserver<Collection<MarkerState>> markerStatesObserver;

    private boolean updating;

    private int updatesPerSecond;
    private Thread updateThread;

    public AbstractMarkerUpdater(MarkerFactory markerFactory, int updatesPerSecond) {
        this.markerFactory = markerFactory;
        // Serialized because onNext is called from both the addUpdate caller and the update
        // thread.
        this.publishSubject = PublishSubject.create().toSerialized();
        this.updatesPerSecond = updatesPerSecond;
    }

    /**
     * Bearings are negated before reaching the marker, here and in createMarkerUpdate, and the new
     * marker's id is stored back on the markable.
     */
    private Marker createMarker(Markable markable) {
        Marker marker = markerFactory.getMarker(-markable.getBearing(),
                markable.getLatitude(),
                markable.getLongitude());

        markable.assignMarkerId(marker.getId());

        return marker;
    }

    private MarkerUpdate createMarkerUpdate(Markable markable) {
        FixCoords location = new FixCoords(markable.getLongitude(), markable.getLatitude());
        Marker.Transform transformTarget = new Marker.Transform(-markable.getBearing(), location);
        return new MarkerUpdate(transformTarget);
    }

    /**
     * Creates the state and its marker on the first sighting of a markable id; each call replaces
     * the markable reference with the latest instance.
     */
    private MarkerState getMarkerState(Markable markable) {
        MarkerState markerState = null;
        String markableId;

        synchronized (markerStateMap) {
            markableId = markable.getId();
            markerState = markerStateMap.get(markableId);

            if (markerState == null) {
                markerState = new MarkerState();
                markerState.id = UUID.randomUUID().toString();
                markerState.marker = createMarker(markable);
                markerStateMap.put(markableId, markerState);
            }

            markerState.markable = markable;
        }

        return markerState;
    }

    @Override
    public void addUpdate(Collection<? extends Markable> markables) {
        synchronized (markerStateMap) {
            List<String> updatedMarkerIds = new ArrayList<>();

            for (Markable markable : markables) {
                MarkerState markerState = getMarkerState(markable);

                MarkerUpdate markerUpdate = createMarkerUpdate(markable);

                if (!markerState.hasSimilarLastUpdate(markerUpdate))
                    markerState.markerUpdates.add(markerUpdate);

                updatedMarkerIds.add(markerState.id);
            }

            // Any state not touched in this batch is dropped, so each call must carry every
            // markable still to be shown: a batch of A and B, then one of only B, marks A's marker
            // for removal and forgets A's state.
            Iterator<MarkerState> iterator = markerStateMap.values().iterator();

            while (iterator.hasNext()) {
                MarkerState markerState = iterator.next();

                if (!updatedMarkerIds.contains(markerState.id)) {
                    markerState.marker.markForRemoval();

                    iterator.remove();
                }
            }

            // A PublishSubject reaches only current subscribers, so snapshots published before
            // startUpdating are not seen.
            if (updatesPerSecond <= 0)
                publishSubject.onNext(new ArrayList(markerStateMap.values()));
        }
    }

    /**
     * Distance in metres, read from the first slot of the array Location.distanceBetween fills.
     */
    public float distanceBetween(Coords start, Coords end) {
        float[] distance = {0f};
        Location.distanceBetween(start.lat, start.lon, end.lat, end.lon, distance);
        return distance[0];
    }

    protected abstract void onUpdate(Collection<MarkerState> markerStates);

    @Override
    public void startUpdating() {
        if (!updating) {
            updating = true;

            if (updateThread == null && updatesPerSecond > 0) {
                updateThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            while (true) {
                                synchronized (markerStateMap) {
                                    // Each snapshot is a new list copied under the lock, so later
                                    // map changes don't alter it, though the states inside are
                                    // shared.
                                    publishSubject.onNext(new ArrayList(markerStateMap.values()));
                                }

                                // Period in whole milliseconds; 30 updates per second gives 33 ms.
                                // The loop exits only through the InterruptedException that
                                // stopUpdating's interrupt raises in sleep.
                                Thread.sleep((int) (1000 / updatesPerSecond));
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                });
                updateThread.start();
            }

            publishSubject
                    .observeOn(Schedulers.computation())
                    .subscribe(markerStatesObserver = new DisposableObserver<Collection<MarkerState>>() {
                        @Override
                        public void onNext(@NonNull Collection<MarkerState> markerStates) {
                            // Under the lock addUpdate holds, as both change the states' queues.
                            synchronized (markerStateMap) {
                                onUpdate(markerStates);
                            }
                        }

                        @Override
                        public void onError(@NonNull Throwable e) {

                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        }
    }

    @Override
    public void stopUpdating() {
        if (updating) {
            updating = false;

            if (updateThread != null) {
                updateThread.interrupt();

                updateThread = null;
            }

            // Disposing stops onUpdate calls; a later startUpdating makes a new thread and
            // observer.
            markerStatesObserver.dispose();
        }
    }
}
