/*
 * Describes a provider of live vehicle data: current vehicle locations, per-vehicle and
 * per-company info lookups, an image source, and an event manager. That manager's subject
 * announces VEHICLES_LOCATIONS_UPDATE when new locations are ready, and LiveMarkers subscribes to
 * it.
 */
package com.cyridor.passenger.app.map.live;

import com.cyridor.app.managers.VehicleInfoMap;
import com.cyridor.devicetracker.datatypes.VehicleInfo;
import com.cyridor.devicetracker.datatypes.VehicleLocation;
import com.cyridor.live.LiveImageSource;
import com.cyridor.passenger.core.event.SubjectEventManager;

import java.util.List;

public interface LiveSource {
    enum LiveSourceEvent {
        VEHICLES_LOCATIONS_UPDATE
    }

    LiveImageSource getImageSource();

    List<VehicleLocation> getVehicleLocations();

    VehicleInfo getVehicleInfo(int companyId, int vehicleId);

    VehicleInfoMap.CompanyInfo getCompanyInfo(int companyId);

    LiveSourceEventManager getLiveSourceEventManager();

    /**
     * Exists to fix the event type of SubjectEventManager to LiveSourceEvent.
     */
    class LiveSourceEventManager extends SubjectEventManager<LiveSourceEvent> {
    }
}
