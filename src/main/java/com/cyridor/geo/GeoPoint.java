/*
 * Holds a coordinate pair with an accuracy value and a fix-type code, and can build these from an
 * Android Location by looking at its provider name. It measures distances to other points through
 * Location.distanceBetween. The overloads that fill an array do the actual work. The
 * float-returning overloads pass a one-slot array and read back its first entry, which is the
 * distance in meters.
 */
package com.cyridor.geo;

import android.location.Location;
import android.location.LocationManager;

import com.cyridor.devicetracker.datatypes.Coords;

/**
 * simple class for determining quality of geolocation fix. based on the
 * classification from the android Location object
 * 
 */
public class GeoPoint {
	public static final int FIX_LOOKUP = 0;
	public static final int FIX_GPS = 1;
	public static final int FIX_NET = 2;
	public static final int FIX_CELL = 3;

	private Coords mCoords = new Coords();
	private int mFixType = 0;
	private float mAccuracy = 0;

	public GeoPoint() {
	}

	public GeoPoint(Location l) {
		if (l != null) {
			mCoords.lat = l.getLatitude();
			mCoords.lon = l.getLongitude();
			mAccuracy = l.getAccuracy();

			// FIX_LOOKUP is the fallback for any provider other than GPS or network, including a
			// null provider; this constructor never assigns FIX_CELL.
			mFixType = FIX_LOOKUP;

			if (l.getProvider() != null) {
				if (LocationManager.GPS_PROVIDER.equals(l.getProvider())) {
					mFixType = FIX_GPS;
				} else if (LocationManager.NETWORK_PROVIDER.equals(l.getProvider())) {
					mFixType = FIX_NET;
				}
			}
		}
	}

	public GeoPoint(Coords coord, int fix_type, float accuracy) {
		mCoords = coord;
		mFixType = fix_type;
		mAccuracy = accuracy;

	}

	public void distanceTo(GeoPoint other, float[] results) {
		Location.distanceBetween(mCoords.lat, mCoords.lon, other.mCoords.lat, other.mCoords.lon, results);
	}

	public void distanceTo(Coords otherCoords, float[] results) {
		Location.distanceBetween(mCoords.lat, mCoords.lon, otherCoords.lat, otherCoords.lon, results);
	}

	public float distanceTo(GeoPoint other) {
		return distanceTo(other.mCoords);
	}

	public float distanceTo(Coords otherCoords) {
		// distanceBetween writes the distance at index 0 and, if the array is longer, bearings
		// after it; a one-slot array keeps only the distance.
		float[] dist = {0};
		distanceTo(otherCoords, dist);
		return dist[0];
	}

	public float getAccuracy() {
		return mAccuracy;
	}

	public Coords getCoords() {
		return mCoords;
	}

	public int getFixType() {
		return mFixType;
	}

	public boolean hasAccuracy() {
		// Zero counts as no accuracy, which is also the value left by the no-arg constructor and
		// by a null Location.
		return mAccuracy > 0;
	}

	public void updateCoords(Coords coords) {
		mCoords = coords;
	}
}
