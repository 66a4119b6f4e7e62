/*
 * Geodesy helpers for coordinates. They give ellipsoid distances on WGS84 through the geodesy
 * library, and spherical distance and bearing formulas for both Coords and FixCoords. They also
 * scale meters to degrees for bounding boxes and estimate road distance and driving time from
 * straight-line distance. estimateDrivingTime(Coords) feeds the ellipsoid distance into the time
 * estimate, and createBoundsFromM relies on getLonLatScaleAt.
 */
package com.cyridor.geo;

import com.cyridor.devicetracker.datatypes.Coords;
import com.cyridor.devicetracker.datatypes.FixCoords;

import org.gavaghan.geodesy.Ellipsoid;
import org.gavaghan.geodesy.GeodeticCalculator;
import org.gavaghan.geodesy.GeodeticMeasurement;
import org.gavaghan.geodesy.GlobalPosition;

public class GeoHelper {
	
	/**
	 * Turns a box of wm by hm meters centered on c into degrees using the local meters-per-degree
	 * scale; upper receives the smaller lon and lat and lower the larger. At 70000 m per degree of
	 * longitude, wm 1400 gives 0.02 degrees, so lon spans c.lon ± 0.01.
	 */
	public static void createBoundsFromM(Coords c, double wm, double hm, Coords upper, Coords lower) {
		double[] scale = new double[2];
		getLonLatScaleAt(c, scale);
		double lonLat[] = {wm/scale[0], hm/scale[1]};
		Coords hLonLat = new Coords(0.5*lonLat[0], 0.5*lonLat[1]);
		upper.lon = c.lon - hLonLat.lon;
		upper.lat = c.lat - hLonLat.lat;
		lower.lon = c.lon + hLonLat.lon;
		lower.lat = c.lat + hLonLat.lat;
	}
	
	public static float estimateDrivingTime(Coords start, Coords end) {
		return estimateDrivingTime((float) getDistance(start, end));
	}

	/**
	 * Ellipsoidal rather than spherical distance in meters, with both points at altitude zero.
	 */
	public static double getDistance(Coords upper, Coords lower)
	{
		GlobalPosition pos1 = new GlobalPosition(upper.lat,upper.lon, 0);
		GlobalPosition pos2 = new GlobalPosition(lower.lat,lower.lon, 0);

		// Construct the 'GeodeticCalculator' and
		// calculate the result using WGS84.
		GeodeticCalculator geoCalculator = new GeodeticCalculator();
		GeodeticMeasurement geoMeasurement =
				geoCalculator.calculateGeodeticMeasurement(Ellipsoid.WGS84, pos1, pos2);
        
		return geoMeasurement.getPointToPointDistance();
	}
	
	/**
	 * Measures the distance across one degree centered on p in each direction, giving meters per
	 * degree of longitude in retval[0] and of latitude in retval[1]; retval needs at least two
	 * slots.
	 */
	public static void getLonLatScaleAt(Coords p, double retval[]) {
		GeodeticCalculator geoCalculator = new GeodeticCalculator();
		
		GeodeticMeasurement latResult =
				geoCalculator.calculateGeodeticMeasurement(Ellipsoid.WGS84, new GlobalPosition(p.lat-0.5, p.lon, 0.), new GlobalPosition(p.lat+0.5, p.lon, 0.));

		GeodeticMeasurement lonResult =
				geoCalculator.calculateGeodeticMeasurement(Ellipsoid.WGS84, new GlobalPosition(p.lat, p.lon-0.5, 0.), new GlobalPosition(p.lat, p.lon+0.5, 0.));

		double yScale = latResult.getPointToPointDistance();
		double xScale = lonResult.getPointToPointDistance();
		retval[0] = xScale;
		retval[1] = yScale;
	}
	
	public static double getQuickBearing(Coords start, Coords end) {
		double lon1 = Math.toRadians(end.lon - start.lon);
		double lat1 = Math.toRadians(start.lat);
		double lat2 = Math.toRadians(end.lat);
		double y = Math.sin(lon1)*Math.cos(lat2);
		double x = Math.cos(lat1)*Math.sin(lat2) - Math.sin(lat1)*Math.cos(lat2)*Math.cos(lon1);
		// Initial great-circle bearing in degrees, clockwise from north, in the range -180 to 180
		// as atan2 returns it.
		double bear = Math.toDegrees(Math.atan2(y, x));
		return bear; 
	}
	
	/**
	 * Haversine distance on a sphere of radius 6371 km. The reversed longitude difference has no
	 * effect because it is squared.
	 */
	public static double getQuickDistance(Coords upper, Coords lower) {
		double R = 6371000; // metres
		double dLat = Math.toRadians(lower.lat-upper.lat);
		double dLon = Math.toRadians(upper.lon-lower.lon);
		double lat1 = Math.toRadians(upper.lat);
		double lat2 = Math.toRadians(lower.lat);

		double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
		        Math.sin(dLon/2) * Math.sin(dLon/2) * Math.cos(lat1) * Math.cos(lat2); 
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a)); 
		double d = R * c;
		return d;
	}
	
	public static double getQuickDistance(FixCoords upper, FixCoords lower) {
		double R = 6371000; // metres
		// Same haversine formula after scaling the fixed-point fields to degrees with
		// INV_CONVERSION_FACTOR.
		double dLat = Math.toRadians(FixCoords.INV_CONVERSION_FACTOR*(lower.mLat-upper.mLat));
		double dLon = Math.toRadians(FixCoords.INV_CONVERSION_FACTOR*(upper.mLon-lower.mLon));
		double lat1 = Math.toRadians(FixCoords.INV_CONVERSION_FACTOR*upper.mLat);
		double lat2 = Math.toRadians(FixCoords.INV_CONVERSION_FACTOR*lower.mLat);

		double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
		        Math.sin(dLon/2) * Math.sin(dLon/2) * Math.cos(lat1) * Math.cos(lat2); 
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a)); 
		double d = R * c;
		return d;
	}
	
	public static double getQuickBearing(FixCoords start, FixCoords end) {
		double lon1 = Math.toRadians(FixCoords.INV_CONVERSION_FACTOR*(end.mLon - start.mLon));
		double lat1 = Math.toRadians(FixCoords.INV_CONVERSION_FACTOR*start.mLat);
		double lat2 = Math.toRadians(FixCoords.INV_CONVERSION_FACTOR*end.mLat);
		double y = Math.sin(lon1)*Math.cos(lat2);
		double x = Math.cos(lat1)*Math.sin(lat2) - Math.sin(lat1)*Math.cos(lat2)*Math.cos(lon1);
		return Math.toDegrees(Math.atan2(y, x)); 
	}
	
	public static float estimateDistance(float d) {
		float dk = d/1000.f;
		float x = dk/50.f;
		float w = x;
		if (w > 1.f) {
			w = 1.f;
		}
		// Negative distances clamp w to 0, giving the short-trip factor.
		if (w < 0) {
			w = 0.f;
		}
		// The easing w = 2x - x² rises quickly and flattens at 1 for 50 km and beyond, blending
		// the detour factor from 1.6 for short trips to 1.15 for long ones. For 25 km, w is 0.75,
		// the factor is 1.2625 and the result is 31562.5 m.
		w = -1.f*w*w + 2.f*w;
		float factor = (1.f-w)*1.6f + w*1.15f;
		return factor*dk*1000.f;
	}
	
	public static float estimateDrivingTime(float d) {
		float dk = d/1000.f;
		float x = dk/50.f;
		float w = x;
		if (w > 1.f) {
			w = 1.f;
		}
		if (w < 0) {
			w = 0.f;
		}
		w = -1.f*w*w + 2.f*w;
		float factor = (1.f-w)*1.6f + w*1.15f;
		// The assumed average speed grows from 20 to 75 km/h as w rises, and hours are turned into
		// seconds. For 25 km: 1.2625 * 25 / 61.25 * 3600 is about 1855 seconds.
		float speed = 20.f + w*55.f;
		return factor*dk/speed*3600.f;
	}

}
