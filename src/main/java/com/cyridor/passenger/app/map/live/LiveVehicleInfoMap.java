/*
 * Loads vehicle info from LiveService and feeds the JSON reply into the inherited VehicleInfoMap
 * state. This object is registered as the response listener, and GET_VEHICLEINFOS is the only
 * method it handles in handleSuccess and handleFailure.
 */
package com.cyridor.passenger.app.map.live;

import android.os.Handler;

import com.cyridor.app.managers.VehicleInfoMap;
import com.cyridor.devicetracker.protocol.json.JSONLiveInterface;
import com.cyridor.services.LiveService;
import com.cyridor.web.JSONResponseListener;
import com.cyridor.web.NetErrorHandler;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class LiveVehicleInfoMap extends VehicleInfoMap implements JSONResponseListener {

    LiveService mLiveService;

    Handler mHandler = new Handler();

    public LiveVehicleInfoMap(NetErrorHandler pNetErrorHandler) {
        mLiveService = new LiveService(pNetErrorHandler);
    }

    @Override
    protected void doGetVehicleInfos(HashMap<Integer, ArrayList<Integer>> vehicles) {
        mLiveService.doGetVehicleInfos(vehicles, this);
    }

    @Override
    public int handleFailure(String method, Object xtra, int err_code) {
        switch (JSONLiveInterface.Method.getFromName(method)) {
            case GET_VEHICLEINFOS: {
                // A failed request discards the pending batch and clears the dirty flag; the error
                // code passes through unchanged.
                mPendingVehicleInfos.clear();
                mPendingDirty = false;
            }
            break;
        }
        return err_code;
    }

    @Override
    public void handleSuccess(String method, Object xtra, JSONObject obj) {
        switch (JSONLiveInterface.Method.getFromName(method)) {
            case GET_VEHICLEINFOS: {
                // Only a GET_VEHICLEINFOS reply updates the inherited vehicle info; other method
                // names are ignored.
                updateVehicleInfos(obj);

            }
            break;
        }
    }
}
