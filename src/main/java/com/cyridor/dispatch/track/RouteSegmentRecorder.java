/*
 * Builds a thinned track of fixes into two polyline-encoded strings, one of coordinate steps and
 * one of time steps, and hands them out as a route segment. addPoint compares each fix with the
 * last accepted one. buildRouteSegment copies the strings without resetting them, and clear starts
 * a new segment from origin (0,0) and time zero.
 */
package com.cyridor.dispatch.track;

import com.cyridor.common.data.workshift.TraceData;
import com.cyridor.devicetracker.datatypes.FixCoords;
import com.cyridor.geo.GeoHelper;
import com.cyridor.pack.PolyLineUtils;

public class RouteSegmentRecorder {
	public final static double DIST_THRESHOLD=50;
	public final static int TIME_THRESHOLD=5;
	
	private StringBuffer points;
	private StringBuffer tdeltas;
	private FixCoords lastPoint;
	private int lastEncodedLon;
	private int lastEncodedLat;
	int lastTimestamp;
	
	public RouteSegmentRecorder()
	{
		clear();
	}
	
	public void addPoint(FixCoords point, int currentTime)
	{
		double dist = GeoHelper.getQuickDistance(point, lastPoint);
		int timeDiff = currentTime - lastTimestamp;
		// A fix is kept only when both conditions hold: it is more than 50 m from the last kept
		// fix and more than 5 time units after it. After clear, the reference point is (0,0) at
		// time 0.
		if (dist > DIST_THRESHOLD && timeDiff > TIME_THRESHOLD) {
			// Differences are divided by 10 to keep the encoded values short
			int lonDiff = (point.mLon - lastEncodedLon)/10;
			int latDiff = (point.mLat - lastEncodedLat)/10;
			PolyLineUtils.encodeSignedNumber(lonDiff, points);
			PolyLineUtils.encodeSignedNumber(latDiff, points);
			PolyLineUtils.encodeNumber(timeDiff, tdeltas);
			lastPoint = point;
			// Advancing by the quantised step rather than to the raw value keeps the running
			// position equal to what the encoded steps sum to. Starting from 0, a lon of 1234567
			// encodes 123456 and leaves 1234560, so a next fix at 1234580 encodes 2.
			lastEncodedLon += lonDiff * 10;
			lastEncodedLat += latDiff * 10;
			lastTimestamp = currentTime;
		}
	}
	
	public TraceData.RouteSegment buildRouteSegment()
	{
		final TraceData.RouteSegment routeSegment = new TraceData.RouteSegment();
		routeSegment.pts = points.toString();
		routeSegment.tdlt = tdeltas.toString();
		return routeSegment;
	}
	
	public void clear()
	{
		points = new StringBuffer();
		tdeltas = new StringBuffer();
		lastPoint = new FixCoords(0,0);
		lastEncodedLon = 0;
		lastEncodedLat = 0;
		lastTimestamp = 0;
	}
}
