// Stand-in for the Google Play services location API (not available here): the API a
// GoogleApiClient adds. The device location itself reaches the app through GoogleMap.getMyLocation.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {
	public static final Api API = new Api();

	private LocationServices() {
	}
}
