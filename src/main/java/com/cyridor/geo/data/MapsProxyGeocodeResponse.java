package com.cyridor.geo.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A geocode answer of the maps proxy, best match first.
 */
public class MapsProxyGeocodeResponse {
	public List<MapsProxyGeocodeResult> results = new ArrayList<MapsProxyGeocodeResult>();
}
