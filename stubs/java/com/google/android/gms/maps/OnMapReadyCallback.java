// Stand-in for the Google Play services Maps SDK (not available here): told when a map can be used.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
	void onMapReady(GoogleMap googleMap);
}
