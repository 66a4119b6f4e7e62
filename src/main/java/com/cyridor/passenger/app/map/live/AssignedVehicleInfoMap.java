/*
 * Fetches assigned-vehicle info through BookerService and feeds the JSON reply into the inherited
 * VehicleInfoMap state. doGetVehicleInfos registers this object as the response listener, so the
 * result comes back through handleSuccess or handleFailure, each switching on the method name.
 */
package com.cyridor.passenger.app.map.live;

import android.os.Handler;

import com.cyridor.app.managers.VehicleInfoMap;
import com.cyridor.devicetracker.protocol.json.JSONBookerInterface;
import com.cyridor.services.BookerService;
import com.cyridor.web.JSONResponseListener;
import com.cyridor.web.NetErrorHandler;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class AssignedVehicleInfoMap extends VehicleInfoMap implements JSONResponseListener {

    BookerService mBookerService;

    Handler mHandler = new Handler();

    public AssignedVehicleInfoMap(NetErrorHandler pNetErrorHandler) {
        mBookerService = new BookerService(pNetErrorHandler);
    }

    /**
     * Holds only a display name.
     */
    public class CompanyInfo {
        public String mDisplayName;
    }

    @Override
    protected void doGetVehicleInfos(HashMap<Integer, ArrayList<Integer>> vehicles) {
        mBookerService.getAssignedVehicleInfos(vehicles, this);
    }

    @Override
    public int handleFailure(String method, Object xtra, int err_code) {
        switch (JSONBookerInterface.Method.getFromName(method)) {
            case GET_ASSIGNEDVEHICLEINFOS: {
                // On failure the pending set is emptied and the dirty flag is reset, so the failed
                // batch is discarded.
                mPendingVehicleInfos.clear();
                mPendingDirty = false;
            }
            break;
        }
        // The error code is handed back unchanged.
        return err_code;
    }

    @Override
    public void handleSuccess(String method, Object xtra, JSONObject obj) {
        switch (JSONBookerInterface.Method.getFromName(method)) {
            case GET_ASSIGNEDVEHICLEINFOS: {
                // The whole reply object goes to the inherited updateVehicleInfos; other method
                // names are ignored.
                updateVehicleInfos(obj);

            }
            break;
        }
    }
}
