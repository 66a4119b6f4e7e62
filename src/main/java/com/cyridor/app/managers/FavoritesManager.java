/*
 * Keeps a local list of favorite places and mirrors it to the server through ClientService. Every
 * add or remove first passes checkSessionStatus, then changes the list, pushes the whole list with
 * serverSetFavorites and fires EVENT_FAVORITES_UPDATE to the subscribed listeners. Server replies
 * come back through handleSuccess and handleFailure, which turn them into get/set success or fail
 * events. The read methods (contains, getFavorites, remove) empty the list first when no session
 * is open, so logged-out callers never see stale entries.
 */
package com.cyridor.app.managers;

import android.app.Activity;
import android.content.DialogInterface;
import android.location.Address;
import android.support.v7.app.AlertDialog;

import com.cyridor.app.R;
import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.client.Favorites;
import com.cyridor.devicetracker.datatypes.Coords;
import com.cyridor.devicetracker.protocol.json.JSONClientInterface;
import com.cyridor.geo.Geo;
import com.cyridor.geo.Location;
import com.cyridor.services.ClientService;
import com.cyridor.web.JSONResponseListener;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class FavoritesManager implements JSONResponseListener{

	/**
	 * Thrown only by the Coords overload of addFavorite, when hasFavorite reports a match; as a
	 * non-static inner class each instance is tied to a FavoritesManager.
	 */
	public class DuplicateFavoriteException extends Exception {};

	/**
	 * Listeners are called in subscription order; subscribe skips one already present, so each
	 * gets one call per event.
	 */
	private ArrayList<FavoritesListener> mListeners = new ArrayList<FavoritesListener>();
	
	
	public interface FavoritesListener {
		
		/**
		 * Codes passed as eventType to onFavoritesEvent; every event this class sends carries null
		 * data.
		 */
		public static final int EVENT_GET_FAVORITES_FAIL = 1;
		public static final int EVENT_GET_FAVORITES_SUCCESS = 0;
		public static final int EVENT_SET_FAVORITES_SUCCESS = 2;
		public static final int EVENT_SET_FAVORITES_FAIL = 3;
		public static final int EVENT_FAVORITES_UPDATE = 4;
		
		public void onFavoritesEvent(int eventType, Object data);
	}
	
	
	private CyriDorAppBase mApp;
	private Favorites mFavorites;
	private ClientService mClientService;
	
	public FavoritesManager(CyriDorAppBase app) {
		mApp = app;
		mFavorites = new Favorites();
		mClientService = new ClientService(app.getNetErrorManager());
	}
	
	
	private void notifyFavoritesEvent(int event, Object data) {
		for(FavoritesListener l : mListeners) {
			l.onFavoritesEvent(event, data);
		}
	}
	
	/**
	 * Adds with no duplicate check, unlike the Coords overload; longitude is passed first, the
	 * same order the other overload uses for set.
	 */
	public boolean addFavorite(Activity activity, String name, Address addr) {
		if(checkSessionStatus(activity)) {
			Location loc = new Location();
			loc.mName = name;
			loc.mCoords.set(addr.getLongitude(), addr.getLatitude());
			mFavorites.mLocations.add(loc);
			// The entire list is sent, so the server copy is replaced by local state; the result
			// arrives later as a set success or fail event.
			serverSetFavorites();
			notifyFavoritesEvent(FavoritesListener.EVENT_FAVORITES_UPDATE, null);
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Gate for every mutating entry point: with no open session it shows an alert with a no-op OK
	 * button on the given activity and returns false, so callers leave both the list and the
	 * server untouched.
	 */
	public boolean checkSessionStatus(Activity activity) {
		if(!mApp.getClientSessionManager().isSessionOpen()) {
			AlertDialog.Builder adb = new AlertDialog.Builder(activity);
			adb.setTitle(null).setMessage(R.string._favorites_must_be_logged_in)
	                .setIcon(android.R.drawable.ic_dialog_alert)
	                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}})
	                .show();
			
			return false;
		}
		
		return true;
	}
	
	public void clearFavorites() {
		mFavorites.mLocations.clear();
	}
	
	/**
	 * Matches the first favorite within 25.0 by Geo.getDistance, a looser test than hasFavorite,
	 * which also needs the name and uses a 10 metre limit.
	 */
	public boolean contains(Coords coords) {
		
		if(!mApp.getClientSessionManager().isSessionOpen()) {
			clearFavorites();
		}
		
		for(Location l : mFavorites.mLocations) {
			
			if(Geo.getDistance(coords, l.mCoords.toCoords())<=25.0) {
				return true;
			}
		}
		return false;
	}
	
	public Address convertFromLocation(Location location) {
		Address address = new Address(Locale.getDefault());
		address.setLongitude(location.mCoords.toCoords().lon);
		address.setLatitude(location.mCoords.toCoords().lat);
		String [] addrLines = location.mName.split("\n");
		
		for (int i = 0; i<addrLines.length; i++) {
			address.setAddressLine(i, addrLines[i]);
		}
		
		return address;
	}
	
	/**
	 * Returns metres, as written into results[0] by android.location.Location.distanceBetween.
	 */
	public float distanceBetween(Coords c1, Coords c2) {
		
		float [] results = new float[1];
		results[0] = 0.0f;
		
		android.location.Location.distanceBetween(c1.lat, c1.lon, c2.lat, c2.lon, results);
		return results[0];
	}
	
	/**
	 * Returns the held Favorites object itself, so callers see later changes to the list.
	 */
	public Favorites getFavorites() {
		
		if(!mApp.getClientSessionManager().isSessionOpen()) {
			clearFavorites();
		}
		
		
		return mFavorites;
	}

	@Override
	public int handleFailure(String method, Object aTag, int statusCode) {
		
		// Only the two favorites methods produce events; any other method name is ignored and the
		// status code is handed back unchanged.
		JSONClientInterface.Method msgType = JSONClientInterface.Method.getFromName(method);
		
		switch(msgType) {
		case GET_FAVORITES:
			notifyFavoritesEvent(FavoritesListener.EVENT_GET_FAVORITES_FAIL, null);
			break;
			
		case POST_SETFAVORITES:
			notifyFavoritesEvent(FavoritesListener.EVENT_SET_FAVORITES_FAIL, null);
			break;
		}
		return statusCode;
	}

	@Override
	public void handleSuccess(String method, Object aTag, JSONObject jresults) {

		JSONClientInterface.Method msgType = JSONClientInterface.Method.getFromName(method);
		
		switch(msgType) {
		
		// The "favorites" object replaces the local list; a JSONException is only logged, and the
		// success event is still sent afterwards.
		case GET_FAVORITES: {
				try {
					JSONObject json = jresults.getJSONObject("favorites");
					setFavoritesFromJSON(json);
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				notifyFavoritesEvent(FavoritesListener.EVENT_GET_FAVORITES_SUCCESS, null);
			}
			break;
			
		case POST_SETFAVORITES: {
				notifyFavoritesEvent(FavoritesListener.EVENT_SET_FAVORITES_SUCCESS, null);
			}
			break;
		}
	}
	
	/**
	 * True only with an open session, an exactly equal name and a stored point within 10 metres.
	 */
	public boolean hasFavorite(String name, Coords coords) {
		if(mApp.getClientSessionManager().isSessionOpen()) {
			for(Location l : mFavorites.mLocations) {
				if(l.mName.equals(name)) {
					if(distanceBetween(coords, l.mCoords.toCoords())<=10.0) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Removes at most one entry, the first within 25.0; removal waits until after the loop because
	 * removing inside the for-each would break its iterator.
	 */
	public void remove(Coords coords) {
		
		if(!mApp.getClientSessionManager().isSessionOpen()) {
			clearFavorites();
		}
		
		Location toRemove = null;
		for(Location l : mFavorites.mLocations) {
			if(Geo.getDistance(coords, l.mCoords.toCoords())<=25.0) {
				toRemove = l;
				break;
			}
		}
		
		if(toRemove!=null) {
			mFavorites.mLocations.remove(toRemove);
		}
	}

	/**
	 * Matches by coordinates rather than object identity, so a Location rebuilt from server data
	 * still removes the stored one.
	 */
	public boolean removeFavorite(Activity activity, Location location) {
		
		if(checkSessionStatus(activity)) {
			remove(location.mCoords.toCoords());
			serverSetFavorites();
			notifyFavoritesEvent(FavoritesListener.EVENT_FAVORITES_UPDATE, null);
			return true;
		}
		else {
			return false;
		}
		
	}
	
	public void serverGetFavorites() {
		// The reply reaches handleSuccess or handleFailure, which turn it into a GET_FAVORITES
		// event.
		mClientService.getFavorites(null, 0, this);
	}
	
	public void serverSetFavorites() {
		JSONObject json = new JSONObject();
		try {
			json.put("favorites", mFavorites.toJSON());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mClientService.postSetFavorites(json, this, null);
	}
	
	public void setFavoritesFromJSON(JSONObject jfav) {
		try {
			mFavorites.fromJSON(jfav);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void subscribe(FavoritesListener listener) {
		if(!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}
	
	public void unsubscribe(FavoritesListener listener) {
		mListeners.remove(listener);
	}
	
	/**
	 * Throws before touching the list when the same name is already stored within 10 metres, so
	 * nothing is sent and no update event fires.
	 */
	public boolean addFavorite(Activity activity, String name, Coords coords) throws DuplicateFavoriteException {
		
		if(checkSessionStatus(activity)) {
			if(hasFavorite(name, coords)) {
		
				// throw a duplicate listing exception
				
				throw new DuplicateFavoriteException();
				
			}
			else {
				Location loc = new Location();
				loc.mName = name;
				loc.mCoords.set(coords.lon, coords.lat);
				
				mFavorites.mLocations.add(loc);
				
				serverSetFavorites();
				notifyFavoritesEvent(FavoritesListener.EVENT_FAVORITES_UPDATE, null);
				return true;
			}	
		}
		else {
			return false;
		}
	}

	/**
	 * Stores the caller's Location object itself, with no duplicate check.
	 */
	public boolean addFavorite(Activity activity, Location location) {
		
		if(checkSessionStatus(activity)) {
			mFavorites.mLocations.add(location);
			serverSetFavorites();
			notifyFavoritesEvent(FavoritesListener.EVENT_FAVORITES_UPDATE, null);
			return true;
		}
		else {
			return false;
		}
	}
	
}
