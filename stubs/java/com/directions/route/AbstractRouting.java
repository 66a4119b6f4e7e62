// Stand-in for the com.directions.route routing library (not served here): the base of a routing
// request.
package com.directions.route;

public abstract class AbstractRouting {
	public enum TravelMode {
		DRIVING
	}

	public abstract void execute();
}
