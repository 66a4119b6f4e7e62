// Stand-in for the Google Play services Maps SDK (not available here): a line drawn on the map.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
	private List<LatLng> points;
	private final float width;
	private final int color;

	public Polyline(PolylineOptions options) {
		this.points = new ArrayList<>(options.getPoints());
		this.width = options.getWidth();
		this.color = options.getColor();
	}

	public void setPoints(List<LatLng> points) {
		this.points = new ArrayList<>(points);
	}
}
