/*
 * Caches the live-call debug switch from the default shared preferences and rereads it whenever
 * any preference changes, so getLiveCall stays current without reading storage each time.
 */
package com.cyridor.datatypes;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.cyridor.app.R;

public class DebugPreferences implements SharedPreferences.OnSharedPreferenceChangeListener {

	private Context mContext = null;

	private boolean mLiveCall = true;
	SharedPreferences mPreferences = null;

	public DebugPreferences(Context context) {
		mContext = context;

		mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		mPreferences.registerOnSharedPreferenceChangeListener(this);
		// Read once here because the listener only fires on later changes.
		refreshPreferences();
	}

	private String getResourceString(int id) {
		return mContext.getResources().getString(id);
	}

	private void refreshPreferences() {
		// A missing key defaults to true.
		mLiveCall = mPreferences.getBoolean(getResourceString(R.string.pref_debug_key_livecall), true);
	}

	public boolean getLiveCall() {
		return mLiveCall;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences arg0, String arg1) {
		refreshPreferences();
	}
}
