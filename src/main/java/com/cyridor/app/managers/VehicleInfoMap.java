/*
 * Caches vehicle and company details keyed by a combined company-and-vehicle id and fetches
 * missing vehicles in batches. getVehicleInfo returns null on a miss and queues the id. The first
 * queued id schedules a run 500 ms later on mHandler, which groups every pending id by company and
 * hands the map to the subclass's doGetVehicleInfos. updateVehicleInfos parses a response into the
 * caches, drops the ids it answered from the pending set and tells subscribed listeners, after
 * which callers can look the vehicle up again.
 */
package com.cyridor.app.managers;

import android.os.Handler;

import com.cyridor.devicetracker.datatypes.VehicleInfo;
import com.cyridor.web.JSONResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class VehicleInfoMap implements JSONResponseListener {

    public interface VehicleInfoListener {
        void onVehicleInfoEvent(int type, int argument);
    }

    /**
     * The only event type sent, always with argument 0.
     */
    public final static int VEHCILEINFO_EVENT_UPDATED = 1;

    /**
     * Holds the company name from the first response that mentions the company; later responses do
     * not replace it.
     */
    public class CompanyInfo {
        public String mDisplayName;
    }

    /**
     * Handler() binds to the Looper of the thread that constructs the map, so the batch request
     * runs on that thread.
     */
    Handler mHandler = new Handler();
    HashMap<Long, VehicleInfo> mVehicleInfos = new HashMap<>();
    HashMap<Integer, CompanyInfo> mCompanyInfos = new HashMap<>();
    /**
     * Ids requested but not yet answered. An id leaves only when a response contains it, so one
     * missing from a response is asked for again in the next batch.
     */
    protected HashSet<Long> mPendingVehicleInfos = new HashSet<>();
    /**
     * True while a delayed run is scheduled; it stops further misses from rescheduling, so they
     * join the same batch.
     */
    protected boolean mPendingDirty = false;

    ArrayList<VehicleInfoListener> mListeners = new ArrayList<>();

    private void addPending(Long uniId) {
        // A miss for an id that is already queued changes nothing. For example, ids first missed
        // at 0 ms and 300 ms are both sent by the run at 500 ms.
        if (!mPendingVehicleInfos.contains(uniId)) {
            mPendingVehicleInfos.add(uniId);
            if (!mPendingDirty) {
                mPendingDirty = true;
                // Removing any earlier posting first keeps at most one run queued.
                mHandler.removeCallbacks(mDelayedUpdater);
                mHandler.postDelayed(mDelayedUpdater, 500);
            }
        }
    }

    private void doGetPendingVehicleInfos() {
        if (!mPendingVehicleInfos.isEmpty()) {
            // Example: pending ids for company 7 vehicles 1 and 2 and for company 9 vehicle 4
            // become {7: [1, 2], 9: [4]}, one list per company.
            HashMap<Integer, ArrayList<Integer>> companyVehicles = new HashMap<>();
            for (Long v : mPendingVehicleInfos) {
                Integer companyId = VehicleInfo.companyIdFromUniId(v);
                Integer vehicleId = VehicleInfo.vehicleIdFromUniId(v);
                ArrayList<Integer> vehicleIds = companyVehicles.get(companyId);
                if (vehicleIds == null) {
                    vehicleIds = new ArrayList<>();
                    companyVehicles.put(companyId, vehicleIds);
                }
                vehicleIds.add(vehicleId);
            }
            doGetVehicleInfos(companyVehicles);
            // The flag is cleared only after the subclass call returns; the pending set itself is
            // kept until responses remove its ids.
            mPendingDirty = false;
        }
    }

    /**
     * Receives each company id mapped to its pending vehicle ids, in a map built fresh for each
     * run.
     */
    protected abstract void doGetVehicleInfos(HashMap<Integer, ArrayList<Integer>> companyVehicles);

    private Runnable mDelayedUpdater = new Runnable() {
        @Override
        public void run() {
            doGetPendingVehicleInfos();
        }
    };

    private void notifyVehicleInfoEvent(int type, int arg) {
        for (VehicleInfoListener l : mListeners) {
            l.onVehicleInfoEvent(type, arg);
        }
    }

    /**
     * Picks the first non-empty source: the vehicle's "coname" tag, then orderCompanyName, then
     * the company's display name, else null. optString yields "" for a missing tag, so the
     * fallbacks apply; for example, no tag and an order name of "Metro" returns "Metro".
     */
    public static String getCompanyName(VehicleInfo vehicleInfo, String orderCompanyName, CompanyInfo companyInfo) {
        String companyName;
        if (vehicleInfo != null) {
            companyName = vehicleInfo.mTags.optString("coname");
            if (companyName != null && companyName.length() > 0) {
                return companyName;
            }
        }
        if (orderCompanyName != null && orderCompanyName.length() > 0) {
            return orderCompanyName;
        } else if (companyInfo != null) {
            return companyInfo.mDisplayName;
        }
        return null;
    }

    public CompanyInfo getCompanyInfo(int companyId) {
        return mCompanyInfos.get(companyId);
    }

    public String getCompanyName(int companyId, int vehicleId) {
        CompanyInfo companyInfo = mCompanyInfos.get(companyId);
        VehicleInfo vehicleInfo = null;
        // A vehicle id of 0 skips the vehicle lookup, and unlike getVehicleInfo a miss here queues
        // nothing.
        if (vehicleId != 0) {
            long uniId = VehicleInfo.toUniId(companyId, vehicleId);
            vehicleInfo = mVehicleInfos.get(uniId);
        }
        return getCompanyName(vehicleInfo, null, companyInfo);
    }

    public int getVehicleCount() {
        return mVehicleInfos.size();
    }

    public VehicleInfo getVehicleInfo(int companyId, int vehicleId) {
        long uniId = VehicleInfo.toUniId(companyId, vehicleId);
        VehicleInfo vi = mVehicleInfos.get(uniId);
        if (vi != null) {
            return vi;
        }
        // Vehicle id 0 is never queued, so such lookups simply return null. Callers that get null
        // can wait for VEHCILEINFO_EVENT_UPDATED and ask again.
        if (vehicleId != 0) {
            addPending(uniId);
        }
        return null;
    }

    public void subscribe(VehicleInfoListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void unsubscribe(VehicleInfoListener listener) {
        mListeners.remove(listener);
    }

    protected void updateVehicleInfos(JSONObject jResponse) {
        try {
            // Expects {"co": [{"cid": ..., "vs": [...], "name": ...}]}; each vehicle replaces any
            // cached entry with the same combined id.
            JSONArray jCompanyVehicles = jResponse.getJSONArray("co");
            for (int i = 0; i < jCompanyVehicles.length(); ++i) {
                JSONObject cv = jCompanyVehicles.getJSONObject(i);
                int cid = cv.getInt("cid");
                JSONArray jVehicles = cv.getJSONArray("vs");
                for (int j = 0; j < jVehicles.length(); ++j) {
                    JSONObject jVehicle = jVehicles.getJSONObject(j);
                    VehicleInfo v = new VehicleInfo();
                    v.fromJSON(jVehicle);
                    Long uniId = VehicleInfo.toUniId(cid, v.mVehicleId);
                    mVehicleInfos.put(uniId, v);
                    mPendingVehicleInfos.remove(uniId);
                }
                // Only the first name seen for a company is kept.
                if (mCompanyInfos.get(cid) == null) {
                    CompanyInfo ci = new CompanyInfo();
                    ci.mDisplayName = cv.getString("name");
                    mCompanyInfos.put(cid, ci);
                }
            }
            notifyVehicleInfoEvent(VEHCILEINFO_EVENT_UPDATED, 0);
        } catch (JSONException e) {
            // A JSONException stops parsing partway; entries already stored stay, and listeners
            // are not notified.
            e.printStackTrace();
        }
    }

}
