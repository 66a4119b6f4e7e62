// Stand-in for the com.directions.route routing library (not served here): why routing failed.
package com.directions.route;

public class RouteException extends Exception {
	public RouteException(String message) {
		super(message);
	}
}
