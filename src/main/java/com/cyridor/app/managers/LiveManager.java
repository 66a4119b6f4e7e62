/*
 * Polls live vehicle positions and serves them, with vehicle, company and image data, to the map
 * through the LiveSource interface. activate starts an updater with a 1000 ms interval; each tick
 * requests locations inside mBounds for brandedCompanyId. Responses are parsed into
 * mVehicleLocations and announced as VEHICLES_LOCATIONS_UPDATE through the event manager. Vehicle
 * and company lookups go to the LiveVehicleInfoMap and images to the LiveImageSource created in
 * the constructor.
 */
package com.cyridor.app.managers;

import android.os.Handler;

import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.base.CyriDorAppSettings;
import com.cyridor.devicetracker.datatypes.FixBounds;
import com.cyridor.devicetracker.datatypes.FixCoords;
import com.cyridor.devicetracker.datatypes.VehicleInfo;
import com.cyridor.devicetracker.datatypes.VehicleLocation;
import com.cyridor.devicetracker.protocol.json.JSONLiveInterface;
import com.cyridor.live.LiveImageSource;
import com.cyridor.passenger.app.map.live.LiveSource;
import com.cyridor.passenger.app.map.live.LiveVehicleInfoMap;
import com.cyridor.services.LiveService;
import com.cyridor.util.IntervalUpdater;
import com.cyridor.web.JSONResponseListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveManager implements LiveSource {

	/**
	 * Each tick's ticket travels as the request tag; both handlers pass the same ticket back to
	 * doContinue, so polling goes on after failed requests too, and replies to other methods are
	 * ignored.
	 */
	public class VehicleLocationUpdater extends IntervalUpdater {

		private JSONResponseListener mResponseListener = new JSONResponseListener() {

			@Override
			public int handleFailure(String method, Object aTag, int statusCode) {
				
				switch (JSONLiveInterface.Method.getFromName(method)) {
				case GET_VEHICLELOCATIONS:
					doContinue((Integer) aTag);
					break;
				}
				
				return statusCode;
			}

			@Override
			public void handleSuccess(String method, Object aTag,
					JSONObject jresponse) {
				
				switch (JSONLiveInterface.Method.getFromName(method)) {
				case GET_VEHICLELOCATIONS:
					setVehicleLocations(jresponse);
					doContinue((Integer) aTag);
					break;
				}
				
			}
		};

		public VehicleLocationUpdater(Handler handler, int intervalMillis) {
			super(handler, intervalMillis, null);

			// Set after the super call, which received null; mBounds is read when each request
			// runs, so setBounds affects the next request.
			this.mRunnable = new TicketRunner() {

				@Override
				public void run(Integer aTicket) {
					mLiveService.doGetVehicleLocations(mBounds, CyriDorAppSettings.brandedCompanyId, mResponseListener, aTicket);
				}
			};
		}
	}

	CyriDorAppBase mApp;
	LiveService mLiveService;
	VehicleInfoMap mVehicleInfoMap;
	LiveImageSource mImageSource;
	Handler mHandler = new Handler();
	/**
	 * Declared after mHandler; field initialisers run in declaration order, so the updater
	 * receives a non-null handler.
	 */
	IntervalUpdater mLocationsUpdater = new VehicleLocationUpdater(mHandler,
			1000);

	ArrayList<VehicleLocation> mVehicleLocations = new ArrayList<VehicleLocation>();
	FixBounds mBounds = new FixBounds();

	private LiveSourceEventManager eventManager = new LiveSourceEventManager();

	public LiveManager(CyriDorAppBase app) {
		mApp = app;
		mLiveService = new LiveService(mApp.getNetErrorManager());
		mVehicleInfoMap = new LiveVehicleInfoMap(mApp.getNetErrorManager());
		mImageSource = new LiveImageSource(app);
	}

	/**
	 * "ref" and "vlocs" are both read before clear, so a missing key keeps the previous list; each
	 * entry is decoded against the shared reference FixCoords, and the event fires only once the
	 * whole array is parsed.
	 */
	private void setVehicleLocations(JSONObject json) {
		try {
			FixCoords fixCoords = new FixCoords(json.getJSONArray("ref"));

			JSONArray jarrayLocations = json.getJSONArray("vlocs");
			mVehicleLocations.clear();
			for (int i = 0; i < jarrayLocations.length(); i++) {
				mVehicleLocations.add(new VehicleLocation(jarrayLocations
						.getJSONArray(i), fixCoords));
			}

			this.getLiveSourceEventManager().notifyEvent(
					LiveSourceEvent.VEHICLES_LOCATIONS_UPDATE);

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	public void activate() {
		mLocationsUpdater.start(false);
	}

	public void deactivate() {
		mLocationsUpdater.stop();
	}

	@Override
	public VehicleInfoMap.CompanyInfo getCompanyInfo(int company) {
		return mVehicleInfoMap.getCompanyInfo(company);
	}

	@Override
	public LiveImageSource getImageSource() {
		return mImageSource;
	}

	@Override
	public LiveSourceEventManager getLiveSourceEventManager() {
		return eventManager;
	}

	@Override
	public VehicleInfo getVehicleInfo(int company, int id) {
		return mVehicleInfoMap.getVehicleInfo(company, id);
	}

	public int getVehicleInfoCount() {
		return mVehicleInfoMap.getVehicleCount();
	}

	public VehicleInfoMap getVehicleInfoMap() {
		return mVehicleInfoMap;
	}

	@Override
	public List<VehicleLocation> getVehicleLocations() {
		// Returns the internal list itself, which setVehicleLocations clears and refills on every
		// response.
		return mVehicleLocations;
	}

	/**
	 * Keeps the caller's object, not a copy.
	 */
	public void setBounds(FixBounds bounds) {
		mBounds = bounds;
	}
}
