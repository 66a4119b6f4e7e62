package com.cyridor.geo.service;

import com.cyridor.devicetracker.datatypes.Coords;
import com.cyridor.devicetracker.datatypes.Route;
import com.cyridor.web.JSONResponseListener;
import com.cyridor.web.JSONWebService;
import com.cyridor.web.NetErrorHandler;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A service that finds a driving route between two points. Subclasses know the request and the
 * reply format of one routing backend.
 */
public abstract class RouteService extends JSONWebService
{
	public RouteService(String serviceURL, NetErrorHandler errorHandler)
	{
		super(serviceURL, errorHandler);
	}

	/**
	 * Asks for a route; the reply reaches the listener with tag as its user data.
	 */
	public abstract void getRoute(Coords from, Coords to, JSONResponseListener listener, Object tag);

	/**
	 * Fills distance, duration and points of route from a successful reply.
	 */
	public abstract void setRoutePoints(JSONObject response, Route route) throws JSONException, IOException;
}
