/*
 * Picks one best location from the latest GPS and network fixes, grades it as strong, weak or
 * none, and pushes it to registered listeners. Subclasses supply the platform hooks and feed raw
 * fixes through setLocation. setLocation stores each fix by provider and calls
 * updateLastKnownLocation, which chooses between the stored fixes and hands the winner to
 * setLastKnownLocation to be graded and announced. Adding the first listener starts updates via
 * onStart, and removing the last one stops them via onStop.
 */
package com.cyridor.geo;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.cyridor.devicetracker.datatypes.Coords;

import java.util.ArrayList;
import java.util.List;

public abstract class LocationTracker {
	public static final int FIX_QUALITY_STRONG = 0;
	public static final int FIX_QUALITY_WEAK = 1;
	public static final int FIX_QUALITY_NONE = 2;

	public interface Listener {
		public void onLocationChanged(Location l);

		public void onProviderChanged();
	}

	private List<Listener> mListeners = new ArrayList<Listener>();

	private Location gpsLocation = null;
	private Location networkLocation = null;
	private Location lastKnownLocation = null;

	private int fixQuality = FIX_QUALITY_NONE;
	private boolean running = false;
	protected Context context;

	public LocationTracker(Context context, Coords defaultPos) {
		this.context = context;

		// A placeholder with provider "none", so getLastKnownLocation does not return null before
		// any fix arrives; with no default position it holds latitude and longitude 0.
		lastKnownLocation = new Location("none");

		if (defaultPos != null) {
			lastKnownLocation.setLatitude(defaultPos.lat);
			lastKnownLocation.setLongitude(defaultPos.lon);
		}

		// Both stored fixes are still null at this point, so in this class the call selects
		// nothing.
		updateLastKnownLocation();

	}

	public abstract boolean isGPSEnabled();

	private void notifyLocationChanged() {
		for (Listener l : mListeners) {
			l.onLocationChanged(lastKnownLocation);
		}
	}

	public abstract void requestNewLocation();

	protected void notifyProviderChanged() {
		for (Listener l : mListeners) {
			l.onProviderChanged();
		}
	}

	protected abstract boolean onStart();

	protected abstract void onStop();

	protected void updateLastKnownLocation() {

		if (gpsLocation != null && networkLocation != null) {
			// Positive when the network fix is newer, truncated to whole seconds. GPS wins unless
			// the network fix is at least 120 s newer. For example, GPS at 1,000,000 ms and
			// network at 1,090,000 ms gives 90, so GPS is kept. A GPS fix newer than the network
			// fix gives a negative value and also wins.
			long timeDiff = (networkLocation.getTime() - gpsLocation.getTime()) / 1000L;

			if (timeDiff < 120) {
				setLastKnownLocation(gpsLocation);
			} else {
				setLastKnownLocation(networkLocation);
			}
		} else if (gpsLocation != null) {
			setLastKnownLocation(gpsLocation);
		} else if (networkLocation != null) {
			setLastKnownLocation(networkLocation);
		}
	}

	private void setGpsLocation(Location l) {
		gpsLocation = l;
	}

	private void setLastKnownLocation(Location l) {
		if (l != null) {
			lastKnownLocation = l;

			// Any non-GPS fix, or a GPS fix without accuracy, is graded weak. A GPS fix is strong
			// only when its accuracy radius is under 50 m: for example, 30 gives strong and 50
			// gives weak.
			if (!lastKnownLocation.getProvider().equals(LocationManager.GPS_PROVIDER) || !lastKnownLocation.hasAccuracy()) {
				fixQuality = FIX_QUALITY_WEAK;
			} else {
				fixQuality = (lastKnownLocation.getAccuracy() < 50) ? FIX_QUALITY_STRONG : FIX_QUALITY_WEAK;
			}

			notifyLocationChanged();
		}
	}

	private void setNetworkLocation(Location l) {
		networkLocation = l;
	}

	private void start() {
		if (!running) {
			// running stays false if onStart reports failure, so the next newly added listener
			// triggers another start attempt.
			running = onStart();
		}
	}

	private void stop() {
		// onStop is called even if the tracker was never running, so subclasses must tolerate
		// that.
		onStop();
		running = false;
	}

	public void addListener(Listener listener) {
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
			start();
		}
	}

	public void clearLastKnownLocation() {
		lastKnownLocation = new Location("none");
		// Only the chosen location is reset; the stored GPS and network fixes are kept, so the
		// next setLocation can select one of them again.
		fixQuality = FIX_QUALITY_NONE;
		notifyLocationChanged();
	}

	public int getFixQuality() {
		return fixQuality;
	}

	/**
	 * Returns 0 for any type other than FIX_GPS or FIX_NET, or when no matching fix is stored;
	 * FIX_GPS falls back to the network fix time when no GPS fix exists.
	 */
	public long getFixTimestamp(int type) {
		long timestamp = 0;

		switch (type) {
			case GeoPoint.FIX_GPS:
				if (gpsLocation != null) {
					timestamp = gpsLocation.getTime();
				} else if (networkLocation != null) {
					timestamp = networkLocation.getTime();
				}
				break;
			case GeoPoint.FIX_NET:
				if (networkLocation != null) {
					timestamp = networkLocation.getTime();
				}
				break;
		}

		return timestamp;
	}

	public Location getLastKnownLocation() {
		return lastKnownLocation;
	}

	public void removeListener(Listener listener) {
		mListeners.remove(listener);

		if (mListeners.isEmpty()) {
			stop();
		}
	}

	public void setLocation(Location location) {
		if (location != null) {
			// A fix from any other provider is not stored, but it still triggers reselection from
			// the stored fixes, which re-notifies listeners when one exists.
			if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
				setGpsLocation(location);
			} else if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
				setNetworkLocation(location);
			}

			updateLastKnownLocation();
		}
	}

}
