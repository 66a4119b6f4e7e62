// Stand-in for the Google Play services Maps SDK (not available here): a marker kept in its map's
// marker list until removed.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
	private final List<Marker> markers;
	private final String id;
	private LatLng position;
	private BitmapDescriptor icon;
	private boolean visible;
	private float anchorU = 0.5f;
	private float anchorV = 1.0f;
	private float rotation;
	private String title;

	/**
	 * Made by GoogleMap.addMarker, which passes the map's marker list this marker belongs to.
	 */
	public Marker(List<Marker> markers, String id, MarkerOptions options) {
		this.markers = markers;
		this.id = id;
		this.position = options.getPosition();
		this.icon = options.getIcon();
		this.visible = options.isVisible();
	}

	public String getId() {
		return id;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void remove() {
		markers.remove(this);
	}

	public void setAnchor(float anchorU, float anchorV) {
		this.anchorU = anchorU;
		this.anchorV = anchorV;
	}

	public void setRotation(float rotation) {
		this.rotation = rotation;
	}

	public void setIcon(BitmapDescriptor icon) {
		this.icon = icon;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
