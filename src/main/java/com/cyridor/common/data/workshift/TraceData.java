package com.cyridor.common.data.workshift;

public class TraceData {

	/**
	 * A driven route: pts holds the position deltas and tdlt the time deltas, each encoded as
	 * polyline numbers (PolyLineUtils).
	 */
	public static class RouteSegment {
		public String pts;
		public String tdlt;
	}
}
