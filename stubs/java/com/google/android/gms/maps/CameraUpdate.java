// Stand-in for the Google Play services Maps SDK (not available here): a camera move, applied by
// GoogleMap.moveCamera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
	/** New target, or null to keep the current one. */
	final LatLng target;
	/** New zoom, or NaN to keep the current one. */
	final float zoom;
	/** Added to the zoom after the above. */
	final float zoomBy;
	/** Bounds to fit into the view, with padding pixels on every side; null for the fields above. */
	final LatLngBounds bounds;
	final int padding;

	CameraUpdate(LatLng target, float zoom, float zoomBy, LatLngBounds bounds, int padding) {
		this.target = target;
		this.zoom = zoom;
		this.zoomBy = zoomBy;
		this.bounds = bounds;
		this.padding = padding;
	}
}
