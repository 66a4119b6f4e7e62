/*
 * Maintains the set of vehicles to draw, keyed by the combined company/vehicle id. Each
 * updateVehicles call refreshes positions and bearings, fetches vehicle info lazily through the
 * supplier, keeps only vehicles that pass the app brand filter, and drops any stored vehicle
 * missing from that call. Every access to the map is synchronized on it, and readers receive a
 * copied list.
 */
package com.cyridor.passenger.app.map.live;

import android.support.annotation.Nullable;

import com.cyridor.app.base.CyriDorAppSettings;
import com.cyridor.devicetracker.datatypes.FixCoords;
import com.cyridor.devicetracker.datatypes.VehicleInfo;
import com.cyridor.devicetracker.datatypes.VehicleLocation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class VehicleItemMap {

    public interface VehicleInfoSupplier {
        VehicleInfo getVehicleInfo(VehicleLocation vehicleLocation);
    }

    private VehicleInfoSupplier vehicleInfoSupplier;

    public VehicleItemMap(VehicleInfoSupplier vehicleInfoSupplier) {
        this.vehicleInfoSupplier = vehicleInfoSupplier;
    }

    private HashMap<Long, VehicleItem> vehicles = new HashMap<>();

    /**
     * Unbranded builds accept every vehicle. Branded builds require a matching company, and a
     * matching provider only when brandedProviderIdx is positive. For example, company 7 with
     * index 0 accepts any provider of company 7 but nothing from company 8.
     */
    private boolean validForAppBrand(VehicleInfo vehicleInfo) {
        if (!CyriDorAppSettings.isBranded) {
            return true;
        }
        if (CyriDorAppSettings.brandedCompanyId != vehicleInfo.mCompanyId) {
            return false;
        }
        if (CyriDorAppSettings.brandedProviderIdx > 0) {
            if (CyriDorAppSettings.brandedProviderIdx != vehicleInfo.getProviderId()) {
                return false;
            }
        }
        return true;
    }

    @Nullable
    public VehicleItem getVehicleItem(String markerId) {
        // Linear search over a snapshot; returns null when no item holds this marker id.
        for (VehicleItem vehicleItem : getVehicles()) {
            if (vehicleItem.markerId != null && vehicleItem.markerId.equals(markerId)) {
                return vehicleItem;
            }
        }
        return null;
    }

    public Collection<VehicleItem> getVehicles() {
        synchronized (vehicles) {
            // Copying under the lock lets callers iterate while updateVehicles runs on another
            // thread.
            return new ArrayList<>(vehicles.values());
        }
    }

    public void updateVehicles(List<VehicleLocation> vehicleLocations) {

        synchronized (vehicles) {
            List<Long> updatedVehicleIds = new ArrayList<>();
            for (VehicleLocation location : vehicleLocations) {
                Long unId = VehicleInfo.toUniId(location.mCompanyId, location.mVehicleId);
                // Every input id is recorded, even when its item is not kept, so the cleanup below
                // removes only vehicles absent from this call.
                updatedVehicleIds.add(unId);
                VehicleItem vi = vehicles.get(unId);
                if (vi == null) {
                    // A new item is stored only after its info arrives and passes the brand
                    // filter; until then it is rebuilt on every update.
                    vi = new VehicleItem();
                }
                vi.location = new FixCoords(location.mLocation.mLon, location.mLocation.mLat);
                vi.bearing = location.mBearing;
                // Info is requested only while an item has none; stored items keep their info and
                // get only a new position and bearing.
                if (vi.vehicleInfo == null) {
                    VehicleInfo vehicleInfo = vehicleInfoSupplier.getVehicleInfo(location);
                    if (vehicleInfo != null) {
                        vi.vehicleInfo = vehicleInfo;
                        if (validForAppBrand(vi.vehicleInfo)) {
                            vehicles.put(unId, vi);
                        } else {
                            vehicles.remove(vi);
                        }
                    }
                }
            }

            // drop vehicles that were not part of this update
            List<Long> removeList = new ArrayList<>(vehicles.keySet());
            // Iterating a copy of the keys allows removal during the loop. For example, after an
            // update that lists vehicles A and B, a stored vehicle C is removed here.
            for (Long unId : removeList) {
                if (!updatedVehicleIds.contains(unId)) {
                    vehicles.remove(unId);
                }
            }
        }
    }
}
