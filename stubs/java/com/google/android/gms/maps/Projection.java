// Stand-in for the Google Play services Maps SDK (not available here): maps coordinates to the map
// view's pixels and back, linearly (no Mercator stretch): 256 dp span 360 degrees at zoom 0, and
// each zoom level doubles that. The camera target sits at the centre of the padded view.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
	private final CameraPosition camera;
	private final int width;
	private final int height;
	private final double centerX;
	private final double centerY;
	private final double pixelsPerDegree;

	Projection(CameraPosition camera, int width, int height, int paddingLeft, int paddingTop,
			int paddingRight, int paddingBottom, float density) {
		this.camera = camera;
		this.width = width;
		this.height = height;
		this.centerX = paddingLeft + (width - paddingLeft - paddingRight) / 2.0;
		this.centerY = paddingTop + (height - paddingTop - paddingBottom) / 2.0;
		this.pixelsPerDegree = pixelsPerDegree(camera.zoom, density);
	}

	static double pixelsPerDegree(float zoom, float density) {
		return 256.0 * density * Math.pow(2, zoom) / 360.0;
	}

	public Point toScreenLocation(LatLng location) {
		double dLng = location.longitude - camera.target.longitude;
		if (dLng > 180) {
			dLng -= 360;
		} else if (dLng < -180) {
			dLng += 360;
		}
		return new Point((int) Math.round(centerX + dLng * pixelsPerDegree),
				(int) Math.round(centerY - (location.latitude - camera.target.latitude) * pixelsPerDegree));
	}

	public LatLng fromScreenLocation(Point point) {
		return new LatLng(camera.target.latitude - (point.y - centerY) / pixelsPerDegree,
				camera.target.longitude + (point.x - centerX) / pixelsPerDegree);
	}

	public VisibleRegion getVisibleRegion() {
		return new VisibleRegion(new LatLngBounds(fromScreenLocation(new Point(0, height)),
				fromScreenLocation(new Point(width, 0))));
	}
}
