package com.cyridor.geo.data;

import com.cyridor.devicetracker.datatypes.FixCoords;

/**
 *	LatLng from the client maps proxy
 */
public class MapsProxyLatLng {
	
	public MapsProxyLatLng()
	{
		
	}
	
	/** latitude **/
	public double lat;
	/** longitude **/
	public double lng;

	/**
	 * Turn into FixCoords
	 * @return FixCoords with the fixed-point longitude and latitude
	 */
	public FixCoords toFixCoords()
	{
		// FixCoords takes longitude first, then latitude; swapping the arguments would transpose
		// the point.
		return new FixCoords( FixCoords.toFixed(lng), FixCoords.toFixed(lat) );
	}
}
