/*
 * Keeps a route between two moving points up to date while limiting how often it is requested.
 * updateCoords gives each end a new target. When either end has moved more than 50 from the point
 * its current route was built for, it starts a 333 ms polling timer. On each tick, mChecker
 * requests a new route from RouteService once both targets have held still and any hold-off has
 * passed. Each request carries a ticket, and only the reply to the newest ticket changes mRoute
 * and mRouteState; listeners then get ROUTEEVENT_UPDATED.
 */
package com.cyridor.geo;

import android.os.Handler;
import android.util.Log;

import com.cyridor.devicetracker.datatypes.Coords;
import com.cyridor.devicetracker.datatypes.Route;
import com.cyridor.geo.service.RouteService;
import com.cyridor.web.JSONResponseListener;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RouteUpdater {

	public static final int STATE_INVALID = 0;
	public static final int STATE_UPDATING = 1;
	public static final int STATE_VALID = 2;

	public interface RouteUpdateListener {
		public void onRouteUpdateEvent(int event_id);
	}

	public static final int ROUTEEVENT_UPDATED = 1;
	public static final int ROUTEEVENT_FROM_ADDRESS_UPDATED = 2;
	public static final int ROUTEEVENT_TO_ADDRESS_UPDATED = 3;

	public JSONResponseListener mRouteResponseHandler = new JSONResponseListener() {

		@Override
		public int handleFailure(String url, Object ticket, int httpstatusCode) {
			// The ticket is the Integer passed to getRoute in mChecker; replies carrying an older
			// ticket are ignored, so a slow earlier request cannot overwrite a newer route.
			int mticket = (Integer) ticket;
			if (mticket == mRouteUpdateTicket) {
				mRouteState = STATE_INVALID;
				mRoute.mDistance = 0;
				mRoute.mEstDuration = 0;
				mRoute.mRoutePoints.clear();

				notifyRouteEvent(ROUTEEVENT_UPDATED);
			}

			return httpstatusCode;
		}

		@Override
		public void handleSuccess(String url, Object ticket, JSONObject response) {
			int mticket = (Integer) ticket;
			if (mticket == mRouteUpdateTicket) {
				try {
					mRouteService.setRoutePoints(response, mRoute);

					// Marked valid only if neither end moved more than 50 from its reference while
					// the request ran; otherwise the state stays updating.
					if (!mFromTracker.requiresRouteUpdate() && !mToTracker.requiresRouteUpdate()) {
						mRouteState = STATE_VALID;
					}

					notifyRouteEvent(ROUTEEVENT_UPDATED);
				} catch (JSONException e) {
					Log.i(this.getClass().getName(), "Failed to get route " + e.getMessage());

					mRouteState = STATE_INVALID;
					notifyRouteEvent(ROUTEEVENT_UPDATED);
				} catch (IOException e) {
					Log.i(this.getClass().getName(), "Failed to get route " + e.getMessage());

					mRouteState = STATE_INVALID;
					notifyRouteEvent(ROUTEEVENT_UPDATED);
				}

			}
		}
	};

	Route mRoute = new Route();
	int mRouteUpdateTicket = 0;
	int mRouteState = STATE_INVALID;

	PointTracker mFromTracker = new PointTracker();
	PointTracker mToTracker = new PointTracker();

	RouteService mRouteService;
	Handler mHandler = new Handler();

	boolean mRunningTimmer = false;

	Runnable mChecker = new Runnable() {

		public void run() {
			mRunningTimmer = false;
			long sysTime = System.currentTimeMillis();

			if (mFromTracker.requiresRouteUpdate() || mToTracker.requiresRouteUpdate()) {
				// Both targets must equal their value at the previous tick, and the current time
				// must be past each hold-off.
				if (mFromTracker.canUpdateRoute(sysTime) && mToTracker.canUpdateRoute(sysTime)) {
					//update the route
					mFromTracker.setRouteReference(mFromTracker.mTarget);
					// References are moved to the targets before the request, so
					// requiresRouteUpdate turns false and no second request goes out while this
					// one runs, even when an invalid target means nothing is sent.
					mToTracker.setRouteReference(mToTracker.mTarget);

					if (mFromTracker.mTarget.isValid() && mToTracker.mTarget.isValid()) {
						Log.i(this.getClass().getName(), "updating route");
						Integer ticket = new Integer(++mRouteUpdateTicket);
						mRouteService.getRoute(mFromTracker.mTarget, mToTracker.mTarget, mRouteResponseHandler, ticket);
						mFromTracker.stampRoute();
					}
				}

				// Listeners hear of the updating state once per transition, not on every tick.
				if (mRouteState != STATE_UPDATING) {
					mRouteState = STATE_UPDATING;
					notifyRouteEvent(ROUTEEVENT_UPDATED);
				}
			}

			// The timer re-arms only while either end still needs a route; after that it stays
			// idle until updateCoords starts it again.
			if (mFromTracker.requiresUpdate() || mToTracker.requiresUpdate()) {
				RouteUpdater.this.runTimer();
			}

		}

	};

	class PointTracker {
		Coords mRouteReference = new Coords();
		Coords mTarget = new Coords();
		Coords mPrevTarget = new Coords();

		long mEarliestRouteUpdate = 0;

		/**
		 * Hold-off in milliseconds, counted from a target move, before a route may be requested.
		 */
		long ROUTE_TIMEBUFFER = 3000;

		void setTarget(Coords c) {
			mTarget = new Coords(c);
		}

		void stamp() {
			// A changed target sets the earliest request time 3000 ms ahead, but only while a
			// route update is needed: a move stamped at time T allows a request only after T +
			// 3000.
			if (!mTarget.equalTo(mPrevTarget)) {
				this.stampRoute();
			}

			mPrevTarget = mTarget;
		}

		void stampRoute() {
			if (requiresRouteUpdate()) {
				mEarliestRouteUpdate = System.currentTimeMillis() + ROUTE_TIMEBUFFER;
			}
		}

		boolean canUpdateRoute(long sysTime) {
			// Requires a time strictly after the hold-off and a target unchanged since the last
			// stamp.
			return (sysTime > mEarliestRouteUpdate && mTarget.equalTo(mPrevTarget));
		}

		void setRouteReference(Coords c) {
			mRouteReference = new Coords(c);
		}

		boolean requiresRouteUpdate() {
			// Both coordinates start as new Coords(), so a fresh tracker needs no route until a
			// target is set more than 50 away by Geo.getDistance.
			return Geo.getDistance(mRouteReference, mTarget) > 50;
		}

		boolean requiresUpdate() {
			return requiresRouteUpdate();
		}
	}

	ArrayList<RouteUpdateListener> mListeners = new ArrayList<RouteUpdateListener>();

	public RouteUpdater(RouteService rs) {
		// Creates the points list up front, so the failure handler can clear it before any route
		// has arrived.
		mRoute.mRoutePoints = new ArrayList<Integer>();

		mRouteService = rs;
	}

	private void notifyRouteEvent(int event_id) {
		for (RouteUpdateListener rul : mListeners) {
			rul.onRouteUpdateEvent(event_id);
		}
	}

	private void runTimer() {
		// The flag keeps at most one mChecker post pending; run clears it first so that it can
		// re-arm itself.
		if (!mRunningTimmer) {
			mRunningTimmer = true;

			// Stamping before each post records the targets for the next tick, which
			// canUpdateRoute uses to tell whether an end is still moving.
			mFromTracker.stamp();
			mToTracker.stamp();

			// mHandler was created with no-arg new Handler(), which binds it to the looper of the
			// thread that built this object, so mChecker runs on that thread.
			mHandler.postDelayed(mChecker, 333);
		}
	}

	public Route getRoute() {
		return mRoute;
	}

	public int getRouteState() {
		return mRouteState;
	}

	public void subscribe(RouteUpdateListener rul) {
		if (!mListeners.contains(rul)) {
			mListeners.add(rul);
		}
	}

	public void unsubscribe(RouteUpdateListener rul) {
		mListeners.remove(rul);
	}

	public void updateCoords(Coords from, Coords to) {

		mFromTracker.setTarget(from);
		mToTracker.setTarget(to);

		// mRoute shares the trackers' target objects; setTarget replaces them with fresh copies on
		// each call, which is why they are reassigned here.
		mRoute.mFrom = mFromTracker.mTarget;
		mRoute.mTo = mToTracker.mTarget;

		if (mFromTracker.requiresUpdate() || mToTracker.requiresUpdate()) {
			runTimer();
		}
	}
}
