/*
 * Maps place tag strings to a small icon through a fixed list of known types, falling back to the
 * first one, "poi".
 */
package com.cyridor.datatypes;

import com.cyridor.app.R;

public class PlaceType {
	public final static PlaceType[] PLACE_TYPES = {
		new PlaceType("poi", R.drawable.places_small_poi),
		new PlaceType("air", R.drawable.places_small_air),
		new PlaceType("port", R.drawable.places_small_port),
		new PlaceType("rail", R.drawable.places_small_rail),
		new PlaceType("ua", R.drawable.places_small_ua)
	};
	
	
	public String mTag = "";
	public int mSmallImgRes = 0;
	
	public PlaceType(String tag, int smallImgRes) {
		mTag = tag;
		mSmallImgRes = smallImgRes;
	}
	
	/**
	 * Matches by substring in array order, so "airport" returns the "air" type before "port" is
	 * checked. A tag with no match returns "poi", and a null tag throws.
	 */
	public static PlaceType getFromTag(String tag) {
		for (PlaceType pt : PLACE_TYPES) {
			if (tag.contains(pt.mTag)) return pt;
		}
		return PLACE_TYPES[0];
	}
	
}
