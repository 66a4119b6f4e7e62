// Stand-in for the Google Play services Maps SDK (not available here): a map that keeps its camera,
// markers and polylines, pans when its view is dragged, reports marker taps, and tells the camera
// listeners on the main thread after every camera change. It draws nothing.
// The "my location" comes from the system property gms.location ("lat,lng"), else from the
// location entry of stubs/data/location.properties under the working directory.
package com.google.android.gms.maps;

import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;

public final class GoogleMap {
	public interface OnCameraMoveListener {
		void onCameraMove();
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	private static final String LOCATION_FILE = "stubs/data/location.properties";
	/** How far from a marker, in dp, a tap still hits it. */
	private static final float MARKER_TAP_RADIUS = 24;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ArrayList<Marker> markers = new ArrayList<>();
	private final ArrayList<Polyline> polylines = new ArrayList<>();
	private final UiSettings uiSettings = new UiSettings();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
	private float minZoom = 2;
	private float maxZoom = 21;
	private int paddingLeft;
	private int paddingTop;
	private int paddingRight;
	private int paddingBottom;
	private boolean buildingsEnabled = true;
	private boolean myLocationEnabled;
	private int nextMarkerId;
	private View view;
	private OnCameraMoveListener cameraMoveListener;
	private OnCameraChangeListener cameraChangeListener;
	private OnMarkerClickListener markerClickListener;
	private InfoWindowAdapter infoWindowAdapter;
	private float lastTouchX;
	private float lastTouchY;
	private boolean dragging;

	GoogleMap() {
	}

	/** The view the map is shown in; its size and density drive the projection. */
	void setView(View view) {
		this.view = view;
	}

	public void setOnCameraMoveListener(OnCameraMoveListener listener) {
		cameraMoveListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void setBuildingsEnabled(boolean enabled) {
		buildingsEnabled = enabled;
	}

	public void setMinZoomPreference(float zoom) {
		minZoom = zoom;
	}

	public void setMaxZoomPreference(float zoom) {
		maxZoom = zoom;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setPadding(int left, int top, int right, int bottom) {
		paddingLeft = left;
		paddingTop = top;
		paddingRight = right;
		paddingBottom = bottom;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(markers, "m" + nextMarkerId++, options);
		markers.add(marker);
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options);
		polylines.add(polyline);
		return polyline;
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public Projection getProjection() {
		int width = view != null ? view.getWidth() : 0;
		int height = view != null ? view.getHeight() : 0;
		return new Projection(camera, width, height, paddingLeft, paddingTop, paddingRight, paddingBottom, density());
	}

	/**
	 * Fitting bounds needs the view's size, so before layout it throws IllegalStateException.
	 */
	public void moveCamera(CameraUpdate update) {
		LatLng target = camera.target;
		float zoom = camera.zoom;
		if (update.bounds != null) {
			if (view == null || view.getWidth() == 0 || view.getHeight() == 0) {
				throw new IllegalStateException("Map size can't be 0: the map view has not been laid out yet");
			}
			LatLngBounds bounds = update.bounds;
			double west = bounds.southwest.longitude;
			double east = bounds.northeast.longitude < west ? bounds.northeast.longitude + 360 : bounds.northeast.longitude;
			target = new LatLng((bounds.southwest.latitude + bounds.northeast.latitude) / 2, (west + east) / 2);
			double width = Math.max(1, view.getWidth() - paddingLeft - paddingRight - 2 * update.padding);
			double height = Math.max(1, view.getHeight() - paddingTop - paddingBottom - 2 * update.padding);
			double pixelsPerDegree = Math.min(width / (east - west), height / (bounds.northeast.latitude - bounds.southwest.latitude));
			zoom = (float) (Math.log(pixelsPerDegree / Projection.pixelsPerDegree(0, density())) / Math.log(2));
		} else {
			if (update.target != null) {
				target = update.target;
			}
			if (!Float.isNaN(update.zoom)) {
				zoom = update.zoom;
			}
			zoom += update.zoomBy;
		}
		setCamera(target, zoom);
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	/**
	 * Null while the my-location layer is off or no location is set.
	 */
	public Location getMyLocation() {
		if (!myLocationEnabled) {
			return null;
		}
		String setting = System.getProperty("gms.location");
		if (setting == null) {
			Properties properties = new Properties();
			try (InputStream in = new FileInputStream(LOCATION_FILE)) {
				properties.load(in);
			} catch (IOException e) {
				return null;
			}
			setting = properties.getProperty("location");
		}
		if (setting == null) {
			return null;
		}
		String[] parts = setting.split(",");
		Location location = new Location("fused");
		location.setLatitude(Double.parseDouble(parts[0].trim()));
		location.setLongitude(Double.parseDouble(parts[1].trim()));
		location.setTime(System.currentTimeMillis());
		return location;
	}

	/**
	 * Touches on the map view: a drag pans the camera (when scroll gestures are on), a tap hits the
	 * nearest visible marker within reach. An unconsumed marker tap centres the camera on it.
	 */
	boolean onTouch(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastTouchX = event.getX();
				lastTouchY = event.getY();
				dragging = false;
				break;
			case MotionEvent.ACTION_MOVE:
				float dx = event.getX() - lastTouchX;
				float dy = event.getY() - lastTouchY;
				if (!dragging && Math.hypot(dx, dy) > ViewConfiguration.get(view.getContext()).getScaledTouchSlop()) {
					dragging = true;
				}
				if (dragging && uiSettings.scrollGesturesEnabled) {
					Projection projection = getProjection();
					Point centre = projection.toScreenLocation(camera.target);
					setCamera(projection.fromScreenLocation(new Point(Math.round(centre.x - dx), Math.round(centre.y - dy))), camera.zoom);
				}
				if (dragging) {
					lastTouchX = event.getX();
					lastTouchY = event.getY();
				}
				break;
			case MotionEvent.ACTION_UP:
				if (!dragging) {
					Marker marker = markerAt(event.getX(), event.getY());
					if (marker != null && (markerClickListener == null || !markerClickListener.onMarkerClick(marker))) {
						setCamera(marker.getPosition(), camera.zoom);
					}
				}
				break;
		}
		return true;
	}

	private Marker markerAt(float x, float y) {
		Projection projection = getProjection();
		Marker nearest = null;
		double nearestDistance = MARKER_TAP_RADIUS * density();
		for (Marker marker : markers) {
			if (marker.isVisible()) {
				Point point = projection.toScreenLocation(marker.getPosition());
				double distance = Math.hypot(point.x - x, point.y - y);
				if (distance <= nearestDistance) {
					nearest = marker;
					nearestDistance = distance;
				}
			}
		}
		return nearest;
	}

	private float density() {
		return view != null ? view.getResources().getDisplayMetrics().density : 1;
	}

	/**
	 * The zoom is held within the min and max preferences. The listeners hear of it on the main
	 * thread after the caller returns, move first, then change.
	 */
	private void setCamera(LatLng target, float zoom) {
		camera = new CameraPosition(target, Math.max(minZoom, Math.min(maxZoom, zoom)));
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (cameraMoveListener != null) {
					cameraMoveListener.onCameraMove();
				}
				if (cameraChangeListener != null) {
					cameraChangeListener.onCameraChange(camera);
				}
			}
		});
	}
}
