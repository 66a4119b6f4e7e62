/*
 * Requests live vehicle data: details for chosen vehicles grouped by company, and vehicle
 * positions inside map bounds. Each method builds a JSONObject and passes it, with a
 * JSONLiveInterface.Method name, to the inherited doGet. A JSONException is only printed, and no
 * request is made.
 */
package com.cyridor.services;

import com.cyridor.devicetracker.datatypes.FixBounds;
import com.cyridor.devicetracker.protocol.json.JSONLiveInterface;
import com.cyridor.web.JSONResponseListener;
import com.cyridor.web.JSONTCService;
import com.cyridor.web.NetErrorHandler;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveService extends JSONTCService implements JSONLiveInterface {

    public LiveService(NetErrorHandler errorHandler) {
        super(errorHandler);
    }

    /**
     * Same body shape as BookerService.getAssignedVehicleInfos: {"co":[{"cid":..,"vids":[..]}]},
     * with one entry per map key. userData is always null.
     */
    public void doGetVehicleInfos(Map<Integer, ArrayList<Integer>> companyVids, JSONResponseListener jsonResponseListener) {
        try {
            JSONArray jsonCid = new JSONArray();
            for (Map.Entry<Integer, ArrayList<Integer>> entry : companyVids.entrySet()) {
                JSONObject jsonCidReq = new JSONObject();
                JSONArray jsonVids = new JSONArray();
                jsonCidReq.put("cid", entry.getKey());
                jsonCidReq.put("vids", jsonVids);
                for (Integer vid : entry.getValue()) {
                    jsonVids.put(vid);
                }
                jsonCid.put(jsonCidReq);
            }
            JSONObject jsonRoot = new JSONObject();
            jsonRoot.put("co", jsonCid);
            doGet(JSONLiveInterface.Method.GET_VEHICLEINFOS.name, jsonRoot, jsonResponseListener, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void doGetVehicleLocations(FixBounds bounds, int companyId, JSONResponseListener jsonResponseListener, Object userData) {
        try {
            JSONObject jsonRoot = new JSONObject();
            jsonRoot.put("bounds", bounds.toJSON());
            // A company id of 0 or less leaves "cid" out. For example, companyId 0 sends only
            // "bounds", while 42 adds "cid":42. bounds must not be null.
            if (companyId > 0) {
                jsonRoot.put("cid", companyId);
            }
            doGet(JSONLiveInterface.Method.GET_VEHICLELOCATIONS.name, jsonRoot, jsonResponseListener, userData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String getServiceURL() {
        return ServiceSetup.getURL("/TaxiServer/live");
    }
}
