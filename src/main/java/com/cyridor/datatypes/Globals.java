/*
 * Keeps app-wide settings read from the default shared preferences: whether recent calls and
 * recent locations are stored, plus a low-bandwidth flag. It also owns the DebugPreferences
 * instance. Both objects register as listeners and reread their values on any preference change,
 * so the getters return cached values.
 */
package com.cyridor.datatypes;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.cyridor.app.R;

public class Globals implements SharedPreferences.OnSharedPreferenceChangeListener {
    public DebugPreferences mDebugPreferences;

    private Context mContext = null;
    private SharedPreferences mPreferences = null;

    private boolean mLowBandwidth = false;
    private boolean mStoreRecentCalls = true;
    private boolean mStoreRecentLocation = true;

    public Globals(Context context) {
        // DebugPreferences registers its own listener, so debug and general settings refresh
        // independently.
        mDebugPreferences = new DebugPreferences(context);

        mContext = context;

        mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        mPreferences.registerOnSharedPreferenceChangeListener(this);

        refreshPreferences();
    }

    private String getResourceString(int id) {
        return mContext.getResources().getString(id);
    }

    private void refreshPreferences() {
        // Low bandwidth is reset to false on each refresh and never read from storage, so
        // getLowBandwidth always returns false.
        mLowBandwidth = false;

        mStoreRecentCalls = mPreferences.getBoolean(getResourceString(R.string.pref_key_storerecentcall), true);
        // Both storage switches default to true when the key is absent.
        mStoreRecentLocation = mPreferences.getBoolean(getResourceString(R.string.pref_key_storerecentlocation), true);
    }

    public boolean getLowBandwidth() {
        return mLowBandwidth;
    }

    public boolean getStoreRecentCalls() {
        return mStoreRecentCalls;
    }

    public boolean getStoreRecentLocation() {
        return mStoreRecentLocation;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences arg0, String arg1) {
        refreshPreferences();
    }

}
