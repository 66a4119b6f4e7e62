package com.cyridor.app.util;

import android.graphics.Color;

import com.google.android.gms.maps.model.LatLng;
import com.cyridor.devicetracker.datatypes.Coords;

import java.util.ArrayList;

public class MapUtils {
	
	/**
	 * Alpha 200 of 255, so the blue route is partly see-through.
	 */
	public static final int DEFAULT_ROUTE_COLOR = Color.argb(200, 20, 20, 255);

	
	/**
	 * Convert list of Coords into LatLng (Google Maps)
	 */
	public static ArrayList<LatLng> convertPolylinePoints(ArrayList<Coords> coords) {
		ArrayList<LatLng> latLngs = new ArrayList<LatLng>();

		for (Coords c : coords) {
			LatLng latLng = new LatLng(c.lat, c.lon);
			latLngs.add(latLng);
		}
		return latLngs;
	}
	
	/**
	 * Wrapper class containing the S/W lat/lng coordinates, and the N/E lat/lng coordinates, for
	 * a certain map area
	 *
	 */
	public static class MapBounds  {
		public double southWestLat	= 0f;
		public double southWestLon	= 0f;
		
		public double northEastLat	= 0f;
		public double northEastLon	= 0f;
		
		/**
		 * Grows the box to include the point. After (10,20) and then (5,30), SW is (5,20) and NE
		 * is (10,30).
		 */
		public void expandToFit(double lat, double lon) {
			
			// set default value
			if(southWestLat == 0f && southWestLon == 0f) {
				southWestLat = lat;
				southWestLon = lon;
			}
			
			// adjust lat/lng pair
			if(southWestLat > lat) {
				southWestLat = lat;
			}
			if(southWestLon > lon) {
				southWestLon = lon;
			}
			
			// set maximum value
			if(northEastLat == 0f && northEastLon == 0f) {
				northEastLat = lat;
				northEastLon = lon;
			}
			
			// adjust lat/lng pair
			if(northEastLat < lat) {
				northEastLat = lat;
			}
			if(northEastLon < lon) {
				northEastLon = lon;
			}
			
		}
		
		public void reset() {
			this.southWestLat	= 0f;
			this.southWestLon	= 0f;
			
			this.northEastLat	= 0f;
			this.northEastLon	= 0f;
		}
		
	}
	
}
