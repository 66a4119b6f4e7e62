// Stand-in for the Google Play services Places API (not available here): the APIs a GoogleApiClient
// adds. Place searches go through com.google.android.libraries.places.compat.Places.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Api;

public final class Places {
	public static final Api GEO_DATA_API = new Api();
	public static final Api PLACE_DETECTION_API = new Api();

	private Places() {
	}
}
