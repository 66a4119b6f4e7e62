/*
 * Keeps the signed-in user's recent locations in memory and persists them in the "RecentFile"
 * preferences, one JSON string per user keyed by the profile id. currentUserId records whose list
 * is loaded; checkSessionStatus and getRecent clear the list when the session is closed or the
 * profile id changes. Adding, removing, loading and saving require an open session. Locations
 * within 25 of each other by Geo.getDistance count as the same place. Loads, saves and edits are
 * reported to subscribed RecentListener objects through integer event codes.
 */
package com.cyridor.app.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.client.Recent;
import com.cyridor.devicetracker.datatypes.Coords;
import com.cyridor.geo.Geo;
import com.cyridor.geo.Location;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RecentManager {
    public interface RecentListener {
        public final int EVENT_GET_RECENT_SUCCESS = 0;
        public final int EVENT_GET_RECENT_FAIL = 1;
        public final int EVENT_SET_RECENT_SUCCESS = 2;
        public final int EVENT_SET_RECENT_FAIL = 3;
        public final int EVENT_RECENT_UPDATE = 4;

        /**
         * type is one of the EVENT_ constants above; arg is null for every event this class sends.
         */
        void onRecentEvent(int type, Object arg);
    }

    private final static String PREFS_RECENT = "RecentFile";

    private CyriDorAppBase mApp;
    private Recent mRecents;
    private ArrayList<RecentListener> mListeners = new ArrayList<RecentListener>();
    /**
     * Starts at 0 and is replaced by the profile id whenever checkSessionStatus or getRecents sees
     * a different one.
     */
    private long currentUserId;

    public RecentManager(CyriDorAppBase app) {
        mApp = app;
        mRecents = new Recent();
    }

    private void notifyRecentEvent(int type, Object arg) {
        for (RecentListener l : mListeners) {
            l.onRecentEvent(type, arg);
        }
    }

    /**
     * Returns false with the list untouched when no session is open. When the open session's
     * profile id differs from currentUserId, the in-memory list is cleared before the new id is
     * adopted, so a newly signed-in user starts with an empty list.
     */
    public boolean checkSessionStatus() {
        boolean sessionOpen = mApp.getClientSessionManager().isSessionOpen();
        if (!sessionOpen) {
            return false;
        } else if (currentUserId != mApp.getClientSessionManager().getProfile().mId) {
            clearRecent();
            currentUserId = mApp.getClientSessionManager().getProfile().mId;
        }
        return true;
    }

    public void clearRecent() {
        mRecents.mLocations.clear();
    }

    public boolean contains(Coords coords) {
        // With no open session the list is emptied first, so the loop below finds nothing and the
        // method returns false.
        boolean sessionOpen = mApp.getClientSessionManager().isSessionOpen();
        if (!sessionOpen) {
            clearRecent();
        }
        for (Location location : mRecents.mLocations) {
            // Returns on the first stored location within 25 of coords.
            if (Geo.getDistance(coords, location.mCoords.toCoords()) <= 25) {
                return true;
            }
        }
        return false;
    }

    public Recent getRecent() {
        // Unlike checkSessionStatus, this does not adopt the new profile id, so the list is
        // cleared on every call until another method records it.
        if (!mApp.getClientSessionManager().isSessionOpen()
                || currentUserId != mApp.getClientSessionManager().getProfile().mId) {
            clearRecent();
        }
        return mRecents;
    }

    public void getRecents() {
        if (checkSessionStatus()) {
            try {
                SharedPreferences settings = mApp.getSharedPreferences(PREFS_RECENT, Context.MODE_PRIVATE);
                // The stored string is looked up under the profile id as text, for example "42"
                // for id 42, which is the same key saveRecents writes.
                String json = settings.getString(Long.toString(mApp.getClientSessionManager().getProfile().mId), null);
                // Any exception while reading or parsing, a missing "favorites" object included,
                // is caught below and reported as EVENT_GET_RECENT_FAIL.
                JSONObject jFavorites = new JSONObject(json);
                currentUserId = mApp.getClientSessionManager().getProfile().mId;
                setRecentFromJSON(jFavorites.getJSONObject("favorites"));
                notifyRecentEvent(RecentListener.EVENT_GET_RECENT_SUCCESS, null);
            } catch (Exception e) {
                e.printStackTrace();
                notifyRecentEvent(RecentListener.EVENT_GET_RECENT_FAIL, null);
            }
        }
    }

    public void remove(Coords coords) {
        boolean sessionOpen = mApp.getClientSessionManager().isSessionOpen();
        if (!sessionOpen) {
            clearRecent();
        }
        Location containedLocation = null;
        for (Location location : mRecents.mLocations) {
            // Removes only the first stored location within 25, even if several are that close.
            if (Geo.getDistance(coords, location.mCoords.toCoords()) <= 25) {
                containedLocation = location;
                break;
            }
        }
        if (containedLocation != null) {
            mRecents.mLocations.remove(containedLocation);
        }
    }

    /**
     * A place within 25 units of one already listed is not added again.
     */
    public void addRecent(Location location) {
        // The save fires its own SET_RECENT event, so listeners receive that before
        // EVENT_RECENT_UPDATE.
        if (checkSessionStatus() && !contains(location.mCoords.toCoords())) {
            mRecents.mLocations.add(location);
            saveRecents();
            notifyRecentEvent(RecentListener.EVENT_RECENT_UPDATE, null);
        }
    }

    public void removeRecent(Location location) {
        if (checkSessionStatus()) {
            // The list is saved and listeners are told of an update even when no stored location
            // was near enough to remove.
            remove(location.mCoords.toCoords());
            saveRecents();
            notifyRecentEvent(RecentListener.EVENT_RECENT_UPDATE, null);
        }
    }

    public void saveRecents() {
        if (checkSessionStatus()) {
            try {
                JSONObject jFavorites = new JSONObject();
                // Stored as {"favorites": ...}, the shape getRecents reads back.
                jFavorites.put("favorites", mRecents.toJSON());
                SharedPreferences settings = mApp.getSharedPreferences(PREFS_RECENT, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString(Long.toString(mApp.getClientSessionManager().getProfile().mId),
                        jFavorites.toString());
                // commit writes synchronously, so the success event is sent after the write has
                // run.
                editor.commit();
                notifyRecentEvent(RecentListener.EVENT_SET_RECENT_SUCCESS, null);
            } catch (Exception e) {
                e.printStackTrace();
                notifyRecentEvent(RecentListener.EVENT_SET_RECENT_FAIL, null);
            }
        }
    }

    public void setRecentFromJSON(JSONObject json) {
        try {
            // A JSONException from the parser is printed and not passed on, so getRecents still
            // reports success in that case.
            mRecents.fromJSON(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void subscribe(RecentListener listener) {
        // Duplicates are ignored, so each listener receives an event once per notification.
        if (!mListeners.contains(listener))
            mListeners.add(listener);
    }

    public void unsubscribe(RecentListener listener) {
        mListeners.remove(listener);
    }
}
