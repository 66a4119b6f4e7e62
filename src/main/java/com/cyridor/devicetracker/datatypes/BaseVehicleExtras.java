/*
 * Carries a vehicle's capacity counts. addToJSON adds its three keys to an object the caller
 * supplies instead of building its own, so they sit alongside other keys in the same JSON.
 */
package com.cyridor.devicetracker.datatypes;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseVehicleExtras {
    public static final String JS_CAPACITY  = "capacity";
    public static final String JS_CAPACITYBAGS = "capacity_bags";
    public static final String JS_CAPACITY_WHEELCHAIR = "cap_wc";

    public int mCapacity;         // Public accessible columns.
    public int mCapacityBags;
    public int mCapacityWheelChair;

    public BaseVehicleExtras() {
        mCapacity = 4;
        mCapacityBags = 4;
        mCapacityWheelChair = 0;
    }

    /**
     * Absent keys reset to the constructor defaults (4, 4, 0) rather than keeping the current
     * values.
     */
    public void fromJSON(JSONObject js) {
        mCapacity = js.optInt(JS_CAPACITY, 4);
        mCapacityBags = js.optInt(JS_CAPACITYBAGS, 4);
        mCapacityWheelChair = js.optInt(JS_CAPACITY_WHEELCHAIR, 0);
    }

    public void addToJSON(JSONObject js) throws JSONException {
        js.put(JS_CAPACITY, mCapacity);
        js.put(JS_CAPACITYBAGS, mCapacityBags);
        js.put(JS_CAPACITY_WHEELCHAIR, mCapacityWheelChair);
    }
}
