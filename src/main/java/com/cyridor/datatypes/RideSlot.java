/*
 * Holds a ride time slot for a provider and converts it to and from org.json. createFromJSON
 * returns a slot only when the ewhen value it reads is positive, and null otherwise. toJSONObject
 * writes the ewhen and tzo keys.
 */
package com.cyridor.datatypes;

import org.json.JSONException;
import org.json.JSONObject;

public class RideSlot {
	public static String JS_EWHEN = "ewhen";
	public static String JS_TZO = "tzo";
	public static String JS_PROVIDERID = "pid";

	public long mEwhen = 0;
	public long mTzo = 0;
	public long mProviderId = 0;
	
	public static RideSlot createFromJSON(final JSONObject obj) {
		if (obj != null) {
			RideSlot slot = new RideSlot();
			slot.fromJSON(obj);
			// Zero, which is what a missing key gives, and negative values both lead to null.
			if (slot.mEwhen > 0) {
				return slot;
			}
		}
		return null;
	}

	public void fromJSON(final JSONObject obj) {
		if (obj != null) {
			mEwhen = obj.optLong(JS_EWHEN);
			mTzo = obj.optLong(JS_TZO);
			mProviderId = obj.optLong(JS_PROVIDERID);
		}
	}

	public JSONObject toJSONObject() {
		JSONObject obj = new JSONObject();
		try {
			obj.putOpt(JS_EWHEN, mEwhen);
			obj.putOpt(JS_TZO, mTzo);
		} catch (JSONException e) {
			System.out.println("JSONException: "+e.toString());
		}
		return obj;
	}
}
