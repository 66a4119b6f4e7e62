// Stand-in for the Places SDK compat library (not available here): hands out the client that
// searches the stand-in place list.
package com.google.android.libraries.places.compat;

import android.content.Context;

public final class Places {
	private Places() {
	}

	public static GeoDataClient getGeoDataClient(Context context) {
		return new GeoDataClient();
	}
}
