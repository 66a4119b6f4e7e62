/*
 * Requests routes from the Directions API and parses the reply into a Route. getRoute builds an
 * origin/destination query and sends it through the base class's doGet. setRoutePoints then reads
 * distance and duration from the first leg of the first route and decodes the overview polyline
 * into the route's flat point list. The static decoders apply the same 5-bit variable-length
 * scheme to a byte stream.
 */
package com.cyridor.geo.service;

import android.util.Log;

import com.cyridor.devicetracker.datatypes.Coords;
import com.cyridor.devicetracker.datatypes.Route;
import com.cyridor.web.JSONResponseListener;
import com.cyridor.web.NetErrorHandler;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Route service backed by the Google Maps Directions API.
 */
public class GoogleAPIRouteService extends RouteService {

	public GoogleAPIRouteService(String host, NetErrorHandler errorHandler) {
		super(host + "/maps/api/directions/", errorHandler);
	}
	
	public static int decodeNumber(DataInputStream din) throws IOException
	{
		int b;
		int shift = 0;
		int number = 0;
		
		do
		{
			// Each character carries 5 payload bits offset by 63, least significant chunk first,
			// and a set 0x20 bit means another chunk follows; for example '_' (95) gives 32, which
			// is payload 0 with continuation.
			b = din.readByte() - 63;
			number |= (b & 0x1F) << shift;
			shift += 5;
		}
		while(b >= 0x20);
		
		return number;
	}
	
	public static int decodeSignedNumber(DataInputStream din) throws IOException
	{
		int encoded = decodeNumber(din);
		// An odd value means negative: 3 gives ~1 = -2, while 4 gives 2.
		return ((encoded & 1) != 0) ? ~(encoded >> 1) : (encoded >> 1);
	}
	
	@Override
	public void getRoute(Coords from, Coords to, JSONResponseListener listener, Object tag) 
	{
		// A null Locale applies no localization, so decimals always use '.' as the query needs.
		String request = String.format((Locale) null, "origin=%f,%f&destination=%f,%f&units=metric", from.lat, from.lon, to.lat, to.lon);
		
		doGet("json", request, listener, tag);
	}

	@Override
	public void setRoutePoints(JSONObject o, Route route) throws JSONException
	{
		JSONObject jroute = o.getJSONArray("routes").getJSONObject(0);
		
		JSONObject leg = jroute.getJSONArray("legs").getJSONObject(0);
		route.mDistance = leg.getJSONObject("distance").getInt("value");
		Log.i(GoogleAPIRouteService.class.getName(), "Parsed distance is " + route.mDistance);
		route.mEstDuration = leg.getJSONObject("duration").getInt("value");
		Log.i(GoogleAPIRouteService.class.getName(), "Parsed duration is " + route.mEstDuration);
		
		// Existing points are replaced, not appended to.
		route.mRoutePoints.clear();

		int lat = 0;
		int lng = 0;
		int i = 0;
		String encoded = jroute.getJSONObject("overview_polyline").getString("points");
		
		// Decode the encoded polyline into pairs of lat/lng values scaled by 1E6
	    while (i < encoded.length())
	    {
	        int b;
	        int shift = 0;
	        int result = 0;
	        
	        do
	        {
	        	b = encoded.charAt(i++) - 63;
	        	result |= (b & 0x1f) << shift;
	        	shift += 5;
	        }
	        while (b >= 0x20);
	        
	        // Decoded values are deltas from the previous point, so lat and lng accumulate across
	        // iterations.
	        int dlat = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
	        lat += dlat;

	        shift = 0;
	        result = 0;

	        do
	        {
	        	b = encoded.charAt(i++) - 63;
	        	result |= (b & 0x1f) << shift;
	        	shift += 5;
	        }
	        while (b >= 0x20);
	        
	        int dlng = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
	        lng += dlng;
	        
	        // Polyline values have 1E5 precision and are rescaled to 1E6 ints, stored as
	        // alternating lat, lng entries; for example 3850000 becomes 38500000.
	        route.mRoutePoints.add((int)((double) lat / 1E5 * 1E6));
	        route.mRoutePoints.add((int)((double) lng / 1E5 * 1E6));	        
	    }
	}
}
