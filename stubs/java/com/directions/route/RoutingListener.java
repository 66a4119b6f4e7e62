// Stand-in for the com.directions.route routing library (not served here): hears how a request went.
package com.directions.route;

import java.util.ArrayList;

public interface RoutingListener {
	void onRoutingFailure(RouteException e);

	void onRoutingStart();

	void onRoutingSuccess(ArrayList<Route> routes, int shortestRouteIndex);

	void onRoutingCancelled();
}
