/*
 * One geocode match: its position and a shortened address text.
 */
package com.cyridor.geo.data;

public class MapsProxyGeocodeResult {
	public MapsProxyLatLng location;
	public String short_formatted_address;
}
