/*
 * Keeps the ride-provider list and the vehicle-capacity summaries for the current booking, and
 * tells registered listeners when either changes. The update and updateCaps methods compare the
 * booking's inputs with a stored snapshot and only send a request when something differs;
 * otherwise they re-notify listeners with cached data. Responses come back through
 * onResponseReceived, keyed by request name. Provider-query responses are parsed into
 * ProviderList, and caps responses into ProviderCapacities, each of which fires its own listener
 * callbacks. ProviderList also reads the last query's location for distances, so a provider query
 * must be recorded before its response is parsed.
 */
package com.cyridor.app.managers;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.cyridor.app.R;
import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.base.CyriDorAppSettings;
import com.cyridor.app.base.fragment.adapter.VehicleTypesRecyclerAdapter;
import com.cyridor.app.util.JSONMapper;
import com.cyridor.common.data.provider.ProviderCaps;
import com.cyridor.common.data.vehicle.VehicleType;
import com.cyridor.common.data.vehicle.VehicleVersion;
import com.cyridor.datatypes.Provider;
import com.cyridor.datatypes.ProviderCall;
import com.cyridor.datatypes.ProviderQuery;
import com.cyridor.datatypes.ProviderSuggestion;
import com.cyridor.datatypes.RideFare;
import com.cyridor.datatypes.RideRating;
import com.cyridor.datatypes.RideSlot;
import com.cyridor.datatypes.ridepoint.Location;
import com.cyridor.datatypes.ridepoint.RidePoint;
import com.cyridor.devicetracker.datatypes.ClientJob;
import com.cyridor.devicetracker.datatypes.Coords;
import com.cyridor.geo.GeoPoint;
import com.cyridor.geo.LocationTracker;
import com.cyridor.geo.RouteUpdater;
import com.cyridor.job.requirement.Requirement;
import com.cyridor.services.ProviderService;
import com.cyridor.services.ResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProviderManager implements ResponseListener
{
    public static final String TAG = "ProviderManager";
    private ProviderList mProviderList;
    private ProviderCapacities mProviderCapacities;
    private Context mContext = null;
    private ProviderService mProviderService = null;
    private List<ProviderListener> mProviderProviderListeners;
    private List<VehicleTypesListener> mVehicleTypeListeners;
    private BookingManager mBookingManager;
    private ClientSessionManager mSessionManager;
    private CyriDorAppBase mApp;
    private ProviderQuery mLastQuery = null;
    private LocationTracker mLocationTracker = null;
    private int mDebugQueryCount = 0;

    /**
     * Both filters are compared against the "did" and "idx" fields of each provider in
     * setProvidersFromJSONResponse; zero or below disables the filter.
     */
    private int mCompanyId = 0; // if set then we will filter providers by companyid
    private int mProviderIdx = 0; // if set then we will filter providers by providerIdx

    /**
     * Snapshot of the inputs used for the last provider query; update compares the current booking
     * against these to decide whether a new request is needed.
     */
    private Location lastFromProviders;
    private Location lastToProviders;
    private int lastPassengersProviders;
    private int lastBagsProviders;
    private ProviderCapacities.ProviderCapSummary lastVehicleTypeProviders;
    private String lastWhenText;
    private float lastDistance;

    /**
     * Pickup used for the last caps query; only this field decides whether updateCaps resends.
     */
    private Location lastFrom;

    /**
     * System.nanoTime value before which canSplash stays false.
     */
    private long mNextSplashTime = 0;

    /**
     * Converts seconds to nanoseconds, so 30 seconds becomes 30,000,000,000 ns past now. Resetting
     * the splash index also keeps canSplash false until a later query response sets a new index
     * from its "splash" field.
     */
    public void blockSplash(long seconds) {
        mNextSplashTime = System.nanoTime() + seconds * 1000000000L;
        mProviderList.mSplashIndex = -1;
    }

    /**
     * All three conditions must hold: at least one listed provider, a splash index of zero or more
     * from the last response, and the block time set by blockSplash already passed.
     */
    public boolean canSplash() {
        return mProviderList.getItems().size() > 0 && mProviderList.getSplashIndex() >= 0 && mNextSplashTime < System.nanoTime();
    }

    public ProviderCapacities getProviderCapacities() { return mProviderCapacities; }

    /**
     * Holds the result of the last caps request. It keeps the raw per-provider caps, the
     * providers, and one summary per distinct vehicle type, plus UI wrappers built from those
     * summaries in the same order.
     */
    public class ProviderCapacities {
        public long timestamp = 0;
        public ArrayList<ProviderCaps> allProviderCaps = new ArrayList<>();
        public ArrayList<Provider> allProviders = new ArrayList<>();
        public ArrayList<ProviderCapSummary> providerCapSummaries = new ArrayList<>();
        public ArrayList<VehicleTypesRecyclerAdapter.VehicleTypeWrapper> vehicleTypeWrappers = new ArrayList<>();
        /**
         * Set by doProviderCapsQuery and cleared when a caps response or any failure arrives, so
         * listeners can show a loading state in between.
         */
        public boolean loading = false;

        public void clearProviderCaps() {
            allProviderCaps.clear();
            allProviders.clear();
            providerCapSummaries.clear();
            vehicleTypeWrappers.clear();
        }

        /**
         * Each of the three maximum getters scans the summaries and returns 0 when the list is
         * empty, because the running maximum starts at 0.
         */
        public int getMaximumBags() {
            int maxBags = 0;
            for (ProviderCapSummary capSummary : providerCapSummaries) {
                if (maxBags < capSummary.luggage) {
                    maxBags = capSummary.luggage;
                }
            }
            return maxBags;
        }

        public int getMaximumPassengers() {
            int maxPassengers = 0;
            for (ProviderCapSummary capSummary : providerCapSummaries) {
                if (maxPassengers < capSummary.seats) {
                    maxPassengers = capSummary.seats;
                }
            }
            return maxPassengers;
        }

        public int getMaximumWheelchairs() {
            int maxWheelchairs = 0;
            for (ProviderCapSummary capSummary : providerCapSummaries) {
                if (maxWheelchairs < capSummary.wc) {
                    maxWheelchairs = capSummary.wc;
                }
            }
            return maxWheelchairs;
        }

        /**
         * Uses the raw caps, not the summaries, so branded filtering does not apply here. A type
         * of 0 matches every vehicle version. Returns true on the first version whose seats and
         * luggage both fit; wheelchairs are not checked, and an empty caps list gives false.
         */
        public boolean hasValidVehicleType(int type, int paxCount, int bagCount) {
            for (ProviderCaps providerCaps : allProviderCaps) {
                for (VehicleVersion vehicleVersion : providerCaps.vehicle_versions) {
                    if (type == 0 || vehicleVersion.type == type) {
                        if (paxCount <= vehicleVersion.seats && bagCount <= vehicleVersion.luggage) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        /**
         * Summaries compare equal by type alone, so a summary with a different name but the same
         * type still counts as present.
         */
        public boolean hasVehicleType(ProviderCapSummary capSummary) {
            return providerCapSummaries.contains(capSummary);
        }

        public boolean isLoading() {
            return loading;
        }

        /**
         * Returns null when the booking has no vehicle type or no caps entry has this provider
         * index. Otherwise the first caps entry with a matching pidx decides the message.
         */
        public String getVehicleTypeUnsupportedMessage(long providerIdx) {
            BookingManager bookingManager = mApp.getBookingManager();
            if (bookingManager.getVehicleType() == null) {
                return null;
            }
            for (ProviderCaps providerCaps : allProviderCaps) {
                if (providerCaps.pidx == providerIdx) {
                    return bookingManager.getVehicleType().getProviderCapsMismatchMessage(providerCaps, bookingManager.getPassengers(), bookingManager.getBags(), bookingManager.getWheelchairs());
                }
            }
            return null;
        }

        /**
         * Rebuilds everything from a caps response; the "pcaps" and "providers" arrays are both
         * read. Branded settings filter only the summaries, so allProviderCaps and allProviders
         * keep every provider.
         */
        public void updateProviderCaps(JSONObject jsonCaps) {
            timestamp = jsonCaps.optLong("ts", 0L);
            // Clearing comes after reading the timestamp and before adding, so the lists hold only
            // this response's data.
            clearProviderCaps();
            JSONArray jsonPcaps = jsonCaps.optJSONArray("pcaps");
            try {
                Log.d("TES", "Received " + jsonPcaps.toString(4));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            for (int i = 0; i < jsonPcaps.length(); ++i) {
                ProviderCaps providerCaps = JSONMapper.fromJSON(jsonPcaps.optJSONObject(i), ProviderCaps.class);
                allProviderCaps.add(providerCaps);
            }
            JSONArray jsonProviders = jsonCaps.optJSONArray("providers");
            for (int i = 0; i < jsonProviders.length(); ++i) {
                Provider provider = new Provider();
                provider.fromJSON(jsonProviders.optJSONObject(i));
                allProviders.add(provider);
            }
            // One shared summary stands for vehicle type 0. Its maxima grow over every vehicle
            // version of each provider that passes the brand filter and lists at least one vehicle
            // type. It only enters the list when some provider lists type 0.
            ProviderCapSummary unspecifiedCapSummary = new ProviderCapSummary();
            unspecifiedCapSummary.name = mContext.getResources().getString(R.string.vehicle_type_unspecified);

            for (ProviderCaps providerCaps : allProviderCaps) {
                if (CyriDorAppSettings.isBranded) {
                    // When branded, a positive provider index or company id keeps only matching
                    // providers; a value of 0 or below leaves that filter off.
                    if (CyriDorAppSettings.brandedProviderIdx > 0 && CyriDorAppSettings.brandedProviderIdx != providerCaps.pidx) {
                        continue;
                    }

                    if (CyriDorAppSettings.brandedCompanyId > 0 && CyriDorAppSettings.brandedCompanyId != providerCaps.company_id) {
                        continue;
                    }
                }

                for (VehicleType vehicleType : providerCaps.vehicle_types) {
                    ProviderCapSummary capSummary = new ProviderCapSummary();
                    capSummary.type = vehicleType.id;
                    capSummary.name = vehicleType.name;
                    // A type-0 entry is swapped for the shared unspecified summary, so all
                    // providers' type-0 entries add to one object.
                    if (capSummary.type == 0) {
                        capSummary = unspecifiedCapSummary;
                    }
                    // On a duplicate type the existing instance is reused, so maxima add up across
                    // providers. For example, provider A with a type-2 version of 4 seats and
                    // provider B with 7 seats leave one type-2 summary with 7 seats.
                    if (!providerCapSummaries.contains(capSummary)) {
                        providerCapSummaries.add(capSummary);
                    } else {
                        for (ProviderCapSummary existingCapSummary : providerCapSummaries) {
                            if (capSummary.equals(existingCapSummary)) {
                                capSummary = existingCapSummary;
                            }
                        }
                    }
                    // Only versions of this summary's type raise its maxima, while every version
                    // raises the unspecified summary's. Repeating this for each vehicle type of a
                    // provider is harmless because taking a maximum gives the same result twice.
                    for (VehicleVersion vehicleVersion : providerCaps.vehicle_versions) {
                        if (vehicleVersion.type == capSummary.type) {
                            if (capSummary.seats < vehicleVersion.seats) {
                                capSummary.seats = vehicleVersion.seats;
                            }
                            if (capSummary.luggage < vehicleVersion.luggage) {
                                capSummary.luggage = vehicleVersion.luggage;
                            }
                            if (capSummary.wc < vehicleVersion.wc) {
                                capSummary.wc = vehicleVersion.wc;
                            }
                        }
                        if (unspecifiedCapSummary.seats < vehicleVersion.seats) {
                            unspecifiedCapSummary.seats = vehicleVersion.seats;
                        }
                        if (unspecifiedCapSummary.luggage < vehicleVersion.luggage) {
                            unspecifiedCapSummary.luggage = vehicleVersion.luggage;
                        }
                        if (unspecifiedCapSummary.wc < vehicleVersion.wc) {
                            unspecifiedCapSummary.wc = vehicleVersion.wc;
                        }
                    }
                }
            }
            // Wrappers are built after all summaries are final, so each one holds the completed
            // maxima in list order.
            for (ProviderCapSummary providerCapSummary : providerCapSummaries) {
                vehicleTypeWrappers.add(new VehicleTypesRecyclerAdapter.VehicleTypeWrapper(providerCapSummary));
            }
        }

        /**
         * Capacity summary for one vehicle type: the largest seats, luggage and wheelchair counts
         * seen for that type. It is an inner class, so it reads mApp from the enclosing manager.
         */
        public class ProviderCapSummary {
            public String name;
            public int type;
            public int seats;
            public int luggage;
            public int wc;

            public ProviderCapSummary() { }

            public ProviderCapSummary(String name, int type, int seats, int luggage, int wc) {
                this.name = name;
                this.type = type;
                this.seats = seats;
                this.luggage = luggage;
                this.wc = wc;
            }

            /**
             * Equality uses type only; name and capacities are ignored, which is what lets the
             * contains checks above merge entries by type.
             */
            @Override
            public boolean equals(Object other) {
                if (other instanceof ProviderCapSummary) {
                    if (this.type == ((ProviderCapSummary) other).type) {
                        return true;
                    } else {
                        return false;
                    }
                }
                return false;
            }

            /**
             * Walks this provider's versions of the summary's type (all versions when the type is
             * 0). The first version that fits passengers, bags and wheelchairs returns null.
             * Otherwise the message describes the last version checked, naming only the first
             * limit exceeded, in the order passengers, bags, wheelchairs. For example, 5
             * passengers against a 4-seat version gives the too-many-passengers text with 4. With
             * no matching versions, the generic unsupported text is returned.
             */
            public String getProviderCapsMismatchMessage(ProviderCaps providerCaps, int pax, int bags, int wheelchairs) {
                String errorMessage = mApp.getResources().getString(R.string.vehicle_type_unsupported);
                for (VehicleVersion vehicleVersion : providerCaps.vehicle_versions) {
                    if (type != vehicleVersion.type && type != 0) {
                        continue;
                    }
                    if (pax > vehicleVersion.seats) {
                        errorMessage = mApp.getResources().getString(R.string.vehicle_type_too_many_passengers, vehicleVersion.seats);
                    } else if (bags > vehicleVersion.luggage) {
                        errorMessage = mApp.getResources().getString(R.string.vehicle_type_too_many_bags, vehicleVersion.luggage);
                    } else if (wheelchairs > vehicleVersion.wc) {
                        errorMessage = mApp.getResources().getString(R.string.vehicle_type_too_many_wheelchairs, vehicleVersion.wc);
                    } else {
                        return null;
                    }
                }
                return errorMessage;
            }
        }
    }

    /**
     * The context must be a CyriDorAppBase, or the cast throws.
     */
    public ProviderManager(Context context, BookingManager bookingManager, ClientSessionManager sessionManager, LocationTracker locationTracker) {
        mProviderList = new ProviderList();
        mProviderCapacities = new ProviderCapacities();
        mProviderProviderListeners = new ArrayList<ProviderListener>();
        mVehicleTypeListeners = new ArrayList<>();
        mProviderService = new ProviderService();
        // mApp and mContext end up as the same object; mApp is the typed reference used to reach
        // the booking manager and resources.
        mApp = (CyriDorAppBase) context;
        mBookingManager = bookingManager;
        mSessionManager = sessionManager;
        mContext = context;
        mLocationTracker = locationTracker;
    }

    /**
     * Silently does nothing without a valid pickup. Otherwise it empties the old caps and sets the
     * loading flag, and listeners are notified before the request so the UI shows that state while
     * waiting.
     */
    private void doProviderCapsQuery(RidePoint from, RidePoint to) {
        if (from == null || !from.getLocation().getGeoPoint().getCoords().isValid()) {
            return;
        }
        mProviderCapacities.clearProviderCaps();
        mProviderCapacities.loading = true;
        notifyVehicleTypesUpdate();
        // The search radius is the distance from the pickup to the device's last known location.
        final float maximumSearchRadius = from.getLocation().getGeoPoint().distanceTo(new
                GeoPoint(mLocationTracker.getLastKnownLocation()));
        ProviderQuery q = new ProviderQuery(mSessionManager.getClientId(), mSessionManager
                .getDeviceToken(), from, to, maximumSearchRadius);
        mProviderService.queryProviderCaps(q, 3, this);
    }

    /**
     * Same pickup precondition as the caps query. Setting the LOADING status notifies status
     * listeners right away.
     */
    private void doProviderQuery(RidePoint from, RidePoint to, final ClientJob job, final String when) {
        if (from == null || !from.getLocation().getGeoPoint().getCoords().isValid()) {
            return;
        }
        mProviderList.setStatus(ProviderList.STATUS_LOADING);
        final float maximumSearchRadius = from.getLocation().getGeoPoint().distanceTo(new
                GeoPoint(mLocationTracker.getLastKnownLocation()));
        ProviderQuery q = new ProviderQuery(mSessionManager.getClientId(), mSessionManager
                .getDeviceToken(), from, to, maximumSearchRadius);
        mProviderService.queryProviders(q, job, when, 3, this);
        // mLastQuery is stored before the response arrives because setProvidersFromJSONResponse
        // uses its location to work out each provider's distance.
        mLastQuery = q;
        mLastQuery.timestamp = System.nanoTime();
        try {
            // Reads back the tags that updateProviders writes. If "passengers" is missing, getInt
            // throws, so bags and vehicle type stay unset on the query and the exception is only
            // logged.
            mLastQuery.mPassengers = job.getExtra().getJsonTags().getInt("passengers");
            mLastQuery.mBags = job.getExtra().getJsonTags().getInt("bags");
            mLastQuery.mVehicleType = job.getExtra().mVehicleType;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mDebugQueryCount ++;
    }

    /**
     * Listeners are iterated directly, so a listener must not add or remove listeners from inside
     * a callback, or the iteration throws ConcurrentModificationException.
     */
    private void notifyProvidersUpdated() {
        for (ProviderListener p : mProviderProviderListeners) {
            p.onProvidersListUpdated(mProviderList);
        }
    }

    private void notifyStatusUpdate() {
        for (ProviderListener p : mProviderProviderListeners) {
            p.onListStatusUpdate(mProviderList.getStatus());
        }
    }

    private void notifyStoredProvidersUpdated() {
        for (ProviderListener p : mProviderProviderListeners) {
            p.onStoredProviderUpdate();
        }
    }

    private void notifyVehicleTypesUpdate() {
        for (VehicleTypesListener vt : mVehicleTypeListeners) {
            vt.onVehicleTypesUpdate();
        }
    }

    /**
     * An empty id list sends no request; a reply comes back under the "multiple" request name.
     */
    private void refreshStoredProvidersByIds(List<Long> providerIds) {
        if (providerIds.size() > 0) {
            try {
                mProviderService.getMultiple(providerIds,
                        this);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adding the same listener twice has no effect, so each listener gets one callback per event.
     */
    public void addProviderListener(ProviderListener pl) {
        if (!mProviderProviderListeners.contains(pl)) {
            mProviderProviderListeners.add(pl);
        }
    }

    public void addVehicleTypeListener(VehicleTypesListener vehicleTypesListener) {
        if (!mVehicleTypeListeners.contains(vehicleTypesListener)) {
            mVehicleTypeListeners.add(vehicleTypesListener);
        }
    }

    /**
     * Two passes: first an item whose provider matches both the dispatch id and the index, then
     * any item with the same dispatch id. Items without a provider are skipped, and null means no
     * dispatch id matched.
     */
    public ProviderListItem getProviderItemByCompanyIdAndPidx(long did,
                                                              long pidx) {
        for (ProviderListItem candidate : mProviderList.mListItems) {
            if (candidate.mProvider == null) {
                continue;
            }
            if (candidate.mProvider.mDispatchId == did
                    && candidate.mProvider.mIdx == pidx) {
                return candidate;
            }
        }
        for (ProviderListItem candidate : mProviderList.mListItems) {
            if (candidate.mProvider == null) {
                continue;
            }
            if (candidate.mProvider.mDispatchId == did) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Returns the first listed item whose provider id matches, or null.
     */
    public ProviderListItem getProviderItemById(long providerId) {
        for (ProviderListItem candidate : mProviderList.mListItems) {
            if (candidate.mProvider == null) {
                continue;
            }
            if (candidate.mProvider.mId == providerId) {
                return candidate;
            }
        }
        return null;
    }

    public ProviderList getProviderList() {
        return mProviderList;
    }

    public int getQueryCount() {
        return mDebugQueryCount;
    }

    /**
     * Runs for any failed request, caps and posts included. It empties the provider list, reports
     * a connection error through status listeners, and ends the caps loading state so vehicle-type
     * listeners stop waiting.
     */
    @Override
    public void onRequestFailed(String requestName, Object requestData,
                                int errorStatus) {
        mProviderList.clearProviders();
        mProviderList.setStatus(ProviderList.STATUS_CONNECTION_ERROR);
        Toast.makeText(mContext, R.string.connection_error, Toast.LENGTH_SHORT)
                .show();
        mProviderCapacities.loading = false;
        notifyVehicleTypesUpdate();
    }

    @Override
    public void onResponseReceived(String requestName, Object requestData,
                                   JSONObject response) {
        // "query" responses replace the list; setProvidersFromJSONResponse already fires the
        // list-updated callback, and setting OK afterwards fires the status callback. If parsing
        // throws, the status stays LOADING.
        if (requestName.equals("query")) {
            if (response != null) {
                JSONObject data;
                try {
                    data = response.getJSONObject("data");
                    mProviderList.setProvidersFromJSONResponse(data);
                    mProviderList.setStatus(ProviderList.STATUS_OK);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (requestName.equals("multiple")) {
            if (response != null) {
                try {
                    JSONArray jsonProvidersArray = response
                            .getJSONObject("data").getJSONArray("providers");
                    updateStoredProvidersFromJSONArray(jsonProvidersArray);
                    notifyStoredProvidersUpdated();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (requestName.equals("caps")) {
            try {
                mProviderCapacities.loading = false;
                if (response != null) {
                    JSONObject data = response.getJSONObject("data");
                    mProviderCapacities.updateProviderCaps(data);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            notifyVehicleTypesUpdate();
        }
    }

    /**
     * The pickup must be non-null with a location; the destination is sent only when it has a
     * location with valid coordinates.
     */
    public void postProviderCall(RidePoint from, RidePoint to, Provider provider,
                                 int listIndex, int callType) {
        ProviderCall call = new ProviderCall();
        call.providerId = provider.mId;
        call.userDigest = mSessionManager.getDeviceToken();
        call.fromLocation = from.getLocation().getGeoPoint().getCoords();
        call.fromType = from.getLocation().getType();
        call.callType = callType;
        call.listIndex = listIndex;
        if (to != null && to.getLocation() != null && to.getLocation().getGeoPoint().getCoords().isValid()) {
            call.toLocation = to.getLocation().getGeoPoint().getCoords();
            call.toType = to.getLocation().getType();
        }
        call.localTimestamp = System.currentTimeMillis();
        mProviderService.postProviderCall(call, this);
    }

    public void postProviderSuggestion(ProviderSuggestion suggestion) {
        mProviderService.postProviderSuggestion(suggestion, this);
    }

    /**
     * Stamps the device token onto the caller's rating object before posting it.
     */
    public void postRideRating(RideRating ride_rating) {
        ride_rating.mUserDigest = mSessionManager.getDeviceToken();
        mProviderService.postRideRating(ride_rating, this);
    }

    private void refreshStoredProviders(List<ProviderListItem> liveProviders) {

    }

    public void refreshStoredProvider(long providerId) {
        List<Long> ids = new ArrayList<Long>();
        ids.add(providerId);
        refreshStoredProvidersByIds(ids);
    }

    public void removeProviderListener(ProviderListener pl) {
        mProviderProviderListeners.remove(pl);
    }

    public void removeVehicleTypeListener(VehicleTypesListener vehicleTypesListener) {
        mVehicleTypeListeners.remove(vehicleTypesListener);
    }

    public interface ProviderListener {
        void onProvidersListUpdated(ProviderList providerList);
        void onStoredProviderUpdate();
        void onListStatusUpdate(int status);
    }

    public interface VehicleTypesListener {
        void onVehicleTypesUpdate();
    }

    /**
     * If the booking has no vehicle type, the first summary is chosen. A type-0 summary, when
     * present, then replaces any choice and ends the loop. With a type already set and no type-0
     * summary, the booking is left as it is.
     */
    public void setDefaultVehicleType() {
        BookingManager bookingManager = mApp.getBookingManager();
        if (!mProviderCapacities.providerCapSummaries.isEmpty()) {
            for (ProviderCapacities.ProviderCapSummary capSummary : mApp.getProviderManager().getProviderCapacities().providerCapSummaries) {
                if (bookingManager.getVehicleType() == null) {
                    bookingManager.setExtras(capSummary, 1, 0, 0);
                }
                if (capSummary.type == 0) {
                    bookingManager.setExtras(capSummary, 1, 0, 0);
                    break;
                }
            }
        }
    }

    /**
     * Returns true only when a provider query was sent. The to argument must be non-null, since
     * its location is read without a check. A pickup with no location returns false and notifies
     * nobody.
     */
    public boolean update(RidePoint from, RidePoint to, ClientJob job, String when) {
        if (from == null) {
            return false;
        }
        if (from.getLocation() != null) {
            if (!from.getLocation().getGeoPoint().getCoords().isValid()) {
                return false;
            }
            boolean shouldUpdate = false;
            // Each check compares one input with the snapshot. A location counts as changed when
            // exactly one side is null or the distance between them is above 0, and the vehicle
            // type counts as changed only when its type number differs.
            shouldUpdate |= hasNullMismatch(lastFromProviders, from.getLocation());
            shouldUpdate |= hasBothSet(lastFromProviders, from.getLocation()) &&
                    from.getLocation().getGeoPoint().distanceTo(lastFromProviders.getGeoPoint()) > 0;
            shouldUpdate |= hasNullMismatch(lastToProviders, to.getLocation());
            shouldUpdate |= hasBothSet(lastToProviders, to.getLocation()) &&
                    to.getLocation().getGeoPoint().distanceTo(lastToProviders.getGeoPoint()) > 0;
            shouldUpdate |= lastPassengersProviders != mBookingManager.getPassengers();
            shouldUpdate |= lastBagsProviders != mBookingManager.getBags();
            shouldUpdate |= hasNullMismatch(lastVehicleTypeProviders, mBookingManager.getVehicleType());
            shouldUpdate |= hasBothSet(lastVehicleTypeProviders, mBookingManager.getVehicleType()) &&
                    lastVehicleTypeProviders.type != mBookingManager.getVehicleType().type;
            // A null when text always counts as changed, so every call with no when text sends a
            // new query.
            shouldUpdate |= !(lastWhenText != null && lastWhenText.equals(when));
            // With no route the stored distance is compared to 0. For example, two calls without a
            // route and otherwise equal inputs send only one query.
            shouldUpdate |= mBookingManager.getRouteUpdater().getRoute() != null
                    ? lastDistance != mBookingManager.getRouteUpdater().getRoute().mDistance :
                    lastDistance != 0;
            if (shouldUpdate) {
                // The snapshot is saved before the request, so a later call with identical inputs
                // will not resend even if this request fails.
                lastFromProviders = from.getLocation();
                lastToProviders = to.getLocation();
                lastPassengersProviders = mBookingManager.getPassengers();
                lastBagsProviders = mBookingManager.getBags();
                lastVehicleTypeProviders = mBookingManager.getVehicleType();
                lastWhenText = when;
                lastDistance = mBookingManager.getRouteUpdater().getRoute() != null
                        ? mBookingManager.getRouteUpdater().getRoute().mDistance : 0;
                doProviderQuery(from, to, job, when);
                return true;
            } else {
                notifyProvidersUpdated();
            }
        }
        return false;
    }

    /**
     * Only a change of pickup triggers a caps request; a new destination alone just re-notifies
     * both kinds of listeners.
     */
    public boolean updateCaps(RidePoint from, RidePoint to) {
        if (from == null || from.getLocation() == null || !from.getLocation().getGeoPoint().getCoords().isValid()) {
            return false;
        }
        boolean shouldUpdate = (lastFrom == null || from.getLocation().getGeoPoint().distanceTo(lastFrom.getGeoPoint()) > 0);
        if (shouldUpdate) {
            lastFrom = from.getLocation();
            doProviderCapsQuery(from, to);
            return true;
        } else {
            notifyVehicleTypesUpdate();
            notifyProvidersUpdated();
        }

        return false;
    }

    /**
     * True when exactly one of the two is null; for example (null, x) gives true and (null, null)
     * gives false.
     */
    private boolean hasNullMismatch(Object o1, Object o2) {
        return (o1 == null && o2 != null) || (o1 != null && o2 == null);
    }

    private boolean hasBothSet(Object o1, Object o2) {
        return o1 != null && o2 != null;
    }

    public boolean updateProviderCaps() {
        RidePoint from = mBookingManager.getRidePointFrom();
        RidePoint to = mBookingManager.getRidePointTo();

        return updateCaps(from, to);
    }

    /**
     * Builds the job sent with the provider query from the booking. The pickup must have a
     * location, because its coordinates are read directly when no valid route exists.
     */
    public boolean updateProviders() {
        RidePoint from = mBookingManager.getRidePointFrom();
        RidePoint to = mBookingManager.getRidePointTo();
        final ClientJob job = ClientJob.createDefault();
        // A valid route is sent whole; otherwise only the pickup and, when present, the
        // destination coordinates are set on the default job's route.
        if (mBookingManager.getRouteUpdater().getRouteState() == RouteUpdater.STATE_VALID) {
            job.mRoute = mBookingManager.getRouteUpdater().getRoute();
        } else {
            job.mRoute.mFrom = from.getLocation().getGeoPoint().getCoords();
            if (to.getLocation() != null && to.getLocation().getGeoPoint() != null) {
                job.mRoute.mTo = to.getLocation().getGeoPoint().getCoords();
            }
        }
        try {
            // Passengers and bags go in as JSON tags, and doProviderQuery reads these same keys
            // back into mLastQuery.
            JSONObject jsonExtra = new JSONObject();
            jsonExtra.put("passengers", mBookingManager.getPassengers());
            jsonExtra.put("bags", mBookingManager.getBags());
            if (mBookingManager.getVehicleType() != null) {
                job.getExtra().mVehicleType = mBookingManager.getVehicleType().type;
            }
            job.getExtra().setJsonTags(jsonExtra);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        job.mAccount.mSource = 18;
        final String when = mBookingManager.getWhenText();
        return update(from, to, job, when);
    }

    private void updateStoredProvidersFromJSONArray(JSONArray jsonProvidersArray) {

    }

    /**
     * One row of the provider list: the provider plus the fare, slot, requirements and payment
     * data that setProvidersFromJSONResponse joins to it by provider id or index.
     */
    public static class ProviderListItem {
        public Provider mProvider = null;
        public RideFare mFare = null;
        public RideSlot mSlot = null;
        public int mCardPayProcessor = 0;
        public List<Requirement> mReqs = null;
        public JSONObject mPaymentOptions;
        public float mDistance = 0;
    }

    /**
     * Provider list, status and splash index from the last query response. It is an inner class so
     * it can reach the manager's filters, last query and notify methods.
     */
    public class ProviderList
    {
        public static final int STATUS_OK = 0;
        public static final int STATUS_LOADING = 1;
        public static final int STATUS_CONNECTION_ERROR = 2;

        private int mStatus = STATUS_OK;
        private int mSplashIndex = -1;
        /**
         * Defaults to the server time when the list is created, and is replaced by the response's
         * "ts" value on each parse.
         */
        private long mReferenceTime = ClientSessionManager
                .serverTimeMillis();
        private List<ProviderListItem> mListItems;

        public ProviderList() {
            mListItems = new ArrayList<ProviderListItem>();
        }

        private void clearProviders() {
            mListItems.clear();
        }

        /**
         * A missing "providers" array throws before anything changes. After that point the splash
         * index, reference time and item list are replaced, with the list given a new object, so
         * lists returned earlier by getItems keep the old rows.
         */
        private void setProvidersFromJSONResponse(JSONObject data)
                throws JSONException {

            JSONArray jsonProvidersArray = data.getJSONArray("providers");
            data.optJSONArray("fares");
            mSplashIndex = data.optInt("splash", -1);
            mReferenceTime = data.optLong("ts",
                    ClientSessionManager.serverTimeMillis());
            JSONArray infoArray = data.optJSONArray("infos");
            mListItems = new ArrayList<ProviderListItem>();
            Map<Long, RideFare> fareMap = new HashMap<Long, RideFare>();
            Map<Long, RideSlot> slotMap = new HashMap<Long, RideSlot>();
            Map<Long, List<Requirement>> reqHashMap = new HashMap<Long, List<Requirement>>();
            JSONObject optional;
            // Fares, slots and requirements are collected into maps keyed by provider id. If two
            // infos share an id, the later one wins, and requirements that fail to parse are
            // dropped.
            if (infoArray != null) {
                for (int i = 0; i < infoArray.length(); i++) {
                    JSONObject info = infoArray.getJSONObject(i);
                    RideFare fare = RideFare.createFromJSON(info.optJSONObject
                            ("fare"));
                    RideSlot slot = RideSlot.createFromJSON(info.optJSONObject
                            ("slot"));
                    long providerId = info.optLong(RideFare.JS_PROVIDERID);
                    if (fare != null) {
                        fare.mProviderId = providerId;
                        fareMap.put(fare.mProviderId, fare);
                    }
                    if (slot != null) {
                        slot.mProviderId = providerId;
                        slotMap.put(slot.mProviderId, slot);
                    }
                    optional = info.optJSONObject("req");
                    if (optional != null) {
                        JSONArray reqArray = optional.optJSONArray("r");
                        if (reqArray != null) {
                            List<Requirement> reqs = new ArrayList<Requirement>();
                            for (int j = 0; j < reqArray.length(); j++) {
                                Requirement requirement = Requirement
                                        .createFromJSON(reqArray.getJSONObject(j));
                                if (requirement != null)
                                    reqs.add(requirement);
                            }
                            reqHashMap.put(providerId, reqs);
                        }
                    }
                }
            }
            // Card processor and payment options are keyed by the provider's index as a string; a
            // provider missing from the map gets processor 0 and no payment options.
            JSONObject cardPay = data.optJSONObject("cardpay");
            JSONObject pidx_to_proc = null;
            if (cardPay != null)
                pidx_to_proc = cardPay.optJSONObject("pidx_to_proc");
            JSONObject paymentOptions = data.optJSONObject("pidx_to_payment_options");
            // Distances are measured from the last query's location, or from a default Coords when
            // no query has been made.
            GeoPoint queryLocation = new GeoPoint(mLastQuery != null ? mLastQuery.location :
                    new Coords(), 0, 0);
            for (int i = 0; i < jsonProvidersArray.length(); i++) {
                ProviderListItem item = new ProviderListItem();
                JSONObject p = jsonProvidersArray.getJSONObject(i);
                // Providers are skipped when a positive company or provider filter does not match
                // their "did" or "idx" field.
                if (mCompanyId > 0 && p.optInt("did") != mCompanyId) {
                    continue;
                }
                if (mProviderIdx > 0 && p.optInt("idx") != mProviderIdx) {
                    continue;
                }
                item.mProvider = new Provider();
                item.mProvider.fromJSON(p);
                item.mFare = fareMap
                        .get(item.mProvider.mId);
                item.mSlot = slotMap
                        .get(item.mProvider.mId);
                item.mReqs = reqHashMap.get(item.mProvider.mId);

                int processorIdx = 0;
                if (pidx_to_proc != null)
                    processorIdx = pidx_to_proc.optInt(
                            Integer.toString(item.mProvider.mIdx), 0);
                if (paymentOptions != null) {
                    JSONObject o = paymentOptions.optJSONObject(Integer.toString(item
                            .mProvider.mIdx));
                    if (o != null) {
                        item.mPaymentOptions = o.optJSONObject("types");
                    }
                }
                item.mCardPayProcessor = processorIdx;
                item.mDistance = queryLocation.distanceTo(item.mProvider.mLocation);
                mListItems.add(item);
            }

            refreshStoredProviders(mListItems);
            // List listeners are notified here, before the caller sets the status, so they see the
            // new items first.
            notifyProvidersUpdated();

        }

        /**
         * Every status change is pushed to listeners at once, even when the value is unchanged.
         */
        private void setStatus(int status) {
            mStatus = status;
            notifyStatusUpdate();
        }

        public List<ProviderListItem> getItems() {
            return mListItems;
        }

        public long getReferenceTime() {
            return mReferenceTime;
        }

        public int getSplashIndex() {
            return mSplashIndex;
        }

        public int getStatus() {
            return mStatus;
        }
    }
}
