/*
 * Connects a LiveSource to the marker layer. Each VEHICLES_LOCATIONS_UPDATE event refreshes the
 * VehicleItemMap with the latest locations and hands the resulting items to the wrapped
 * MarkerUpdater. startUpdating, stopUpdating and addUpdate are delegated unchanged to that
 * updater. Events are observed on the RxJava computation scheduler, so updates run off the
 * caller's thread, and VehicleItemMap's locking guards its state against concurrent reads.
 */
package com.cyridor.passenger.app.map.live;

import com.cyridor.passenger.app.map.MapController;
import com.cyridor.passenger.core.map.marker.Markable;
import com.cyridor.passenger.core.map.marker.MarkerUpdater;

import io.reactivex.annotations.NonNull;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.Collection;

public class LiveMarkers implements MarkerUpdater {

    private LiveSource liveSource;
    private VehicleItemMap vehicleItemMap;
    private MapController mapController;
    private DisposableObserver<LiveSource.LiveSourceEvent> liveSourceEventObserver;
    private MarkerUpdater markerUpdater;

    public LiveMarkers(VehicleItemMap vehicleItemMap, MapController mapController, LiveSource liveSource, MarkerUpdater markerUpdater) {
        this.vehicleItemMap = vehicleItemMap;
        this.mapController = mapController;
        this.markerUpdater = markerUpdater;
        setLiveSource(liveSource);
    }

    private void update() {
        // The map is refreshed first so that getVehicles returns a snapshot that already includes
        // this update's additions and removals.
        vehicleItemMap.updateVehicles(liveSource.getVehicleLocations());
        addUpdate(vehicleItemMap.getVehicles());
    }

    @Override
    public void addUpdate(Collection<? extends Markable> markables) {
        markerUpdater.addUpdate(markables);
    }

    public void setLiveSource(LiveSource liveSource) {

        // Disposing the previous observer first stops the old source from triggering updates after
        // a switch.
        if (liveSourceEventObserver != null) {
            liveSourceEventObserver.dispose();
            liveSourceEventObserver = null;
        }

        this.liveSource = liveSource;
        // The observer is kept in a field so that the next setLiveSource call can dispose it.
        this.liveSource.getLiveSourceEventManager().getSubject()
            .observeOn(Schedulers.computation())
            .subscribe(liveSourceEventObserver = new DisposableObserver<LiveSource.LiveSourceEvent>() {
                @Override
                public void onNext(@NonNull LiveSource.LiveSourceEvent liveSourceEvent) {
                    if (liveSourceEvent == LiveSource.LiveSourceEvent.VEHICLES_LOCATIONS_UPDATE) {
                        LiveMarkers.this.update();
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

    @Override
    public void startUpdating() {
        markerUpdater.startUpdating();
    }

    @Override
    public void stopUpdating() {
        markerUpdater.stopUpdating();
    }
}
