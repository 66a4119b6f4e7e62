/*
 * Concrete tracker backed by the Android LocationManager. It feeds GPS and network fixes into
 * LocationTracker and relays provider enable and disable events as provider-changed notifications.
 * validateLocationService obtains the manager lazily, and only once fine location permission is
 * granted. Its first success also seeds the tracker with each provider's last known fix.
 * isGPSEnabled, onStart and requestNewLocation all call it first, so the tracker starts working
 * once permission is granted later.
 */
package com.cyridor.geo;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Process;

import com.cyridor.devicetracker.datatypes.Coords;

import java.util.List;

public class OldLocationTracker extends LocationTracker implements LocationListener {

	private LocationManager locationManager = null;

	public OldLocationTracker(Context context, Coords defaultPos) {
		super(context, defaultPos);
		// No listener can be registered yet, so a fix seeded here is stored and selected but
		// announced to no one.
		validateLocationService();
	}

	private void setInitialLocation() {
		if (locationManager == null) {
			return;
		}

		// Passing false also lists disabled providers, so last known fixes are read even from
		// providers that are switched off.
		List<String> providers = locationManager.getProviders(false);

		for (String provider : providers) {
			if (LocationManager.GPS_PROVIDER.equals(provider)) {
				// getLastKnownLocation may return null, which setLocation ignores; each call
				// already reselects, and the final updateLastKnownLocation repeats that selection.
				setLocation(locationManager.getLastKnownLocation(provider));
			} else if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
				setLocation(locationManager.getLastKnownLocation(provider));
			}
		}

		updateLastKnownLocation();
	}

	private boolean validateLocationService() {
		if (locationManager != null){
			return true;
		}

		boolean result = false;
		// Only fine location permission is checked; until it is granted, locationManager stays
		// null and the dependent methods return early.
		if (context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED) {
			result = true;

			locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			setInitialLocation();
		}

		return result;
	}

	@Override
	public boolean isGPSEnabled() {
		if (!validateLocationService()) {
			return false;
		}

		try {

			// Any exception from the manager is printed and reported as GPS disabled.
			return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

		}
		catch (Exception ex) {
			ex.printStackTrace();
		}

		return false;
	}

	@Override
	public void onLocationChanged(Location location) {
		setLocation(location);
	}

	@Override
	public void onProviderDisabled(String provider) {
		notifyProviderChanged();
	}

	@Override
	public void onProviderEnabled(String provider) {
		notifyProviderChanged();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}

	@Override
	protected boolean onStart() {

		if (!validateLocationService()) {
			return false;
		}

		boolean success = false;

		// register for network and gps location
		List<String> providers = locationManager.getProviders(false);

		for (String provider : providers) {
			if (LocationManager.GPS_PROVIDER.equals(provider) || LocationManager.NETWORK_PROVIDER.equals(provider)) {
				// Requests updates at least 1000 ms apart with no minimum distance, delivered to
				// this object's onLocationChanged; success means at least one of the two providers
				// was registered.
				locationManager.requestLocationUpdates(provider, 1000, 0, this);

				success = true;
			}
		}

		return success;
	}

	@Override
	protected void onStop() {

		if (locationManager == null) {
			return;
		}

		// One call removes the registrations for both providers, because both were made with this
		// same listener.
		locationManager.removeUpdates(this);
	}

	@Override
	public void requestNewLocation() {
		if (!validateLocationService()) {
			return;
		}

		// With a null Looper, the single GPS update is delivered on the calling thread's looper,
		// so the caller's thread needs one.
		locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, this, null);
	}
}
