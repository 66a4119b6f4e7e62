/*
 * Represents a request to look up providers near a start point, optionally with a destination, and
 * converts it to and from an org.json object. It can be built empty, from JSON through fromJSON,
 * or from a user id, a digest and two RidePoint objects. In that last case the start point's geo
 * point supplies the coordinates, fix type and accuracy. toJSONObject writes the fields back under
 * the same JS_ keys.
 */
package com.cyridor.datatypes;

import com.cyridor.datatypes.ridepoint.RidePoint;
import com.cyridor.devicetracker.datatypes.Coords;

import org.json.JSONException;
import org.json.JSONObject;

public class ProviderQuery {
	public static String JS_ID = "id";
	public static String JS_USERID = "userid";
	public static String JS_USERDIGEST = "digest";
	public static String JS_FIXTYPE = "fixtype";
	public static String JS_FROMTYPE = "fromtype";
	public static String JS_TOTYPE = "totype";
	public static String JS_LOCATION = "location";
	public static String JS_TOLOCATION = "tolocation";
	public static String JS_ACCURACY = "accuracy";
	public static String JS_PROVIDERS = "providers";
	public static String JS_PROXIMITY = "prx";
	public static String JS_TIMESTAMP = "timestamp";
	
	public long id = 0;
	public long userId = 0;
	/**
	 * -1 marks unset fix and point types, matching fromJSON's fallbacks.
	 */
	public int fixtype = -1;
	public int fromType = -1;
	public int toType = -1;
	public Coords location = new Coords(0.0, 0.0);
	public Coords toLocation = new Coords(0.0, 0.0);
	public float accuracy = 0.0f;
	public int providers = 0;
	public long timestamp = 0;
	public String userDigest = "";
	/**
	 * Read from and written to the prx key; the three int fields below do not appear in either
	 * JSON method.
	 */
	public float mProximity;
	public int mVehicleType;
	public int mPassengers;
	public int mBags;

	public ProviderQuery() {
		
	}

	public void fromJSON(JSONObject jobj) {
		// A null object leaves all fields as they are.
		if (jobj != null) {
			id = jobj.optLong(JS_ID, 0);
			userId = jobj.optLong(JS_USERID, 0);
			fixtype = jobj.optInt(JS_FIXTYPE, -1);
			fromType = jobj.optInt(JS_FROMTYPE, -1);
			toType = jobj.optInt(JS_TOTYPE, -1);
			location.fromJSON(jobj.optJSONObject(JS_LOCATION));
			toLocation.fromJSON(jobj.optJSONObject(JS_TOLOCATION));
			// JSON numbers arrive as double and are narrowed to float.
			accuracy = (float)jobj.optDouble(JS_ACCURACY, 0.0);
			providers = jobj.optInt(JS_PROVIDERS, 0);
			timestamp = jobj.optLong(JS_TIMESTAMP, 0);
			userDigest = jobj.optString(JS_USERDIGEST, "");
			mProximity = (float) jobj.optDouble(JS_PROXIMITY, 0);
		}
	}
	
	public JSONObject toJSONObject() {
		JSONObject jobj = new JSONObject();
		try {
			jobj.put(JS_ID, id);
			jobj.put(JS_USERID, userId);
			jobj.put(JS_FIXTYPE, fixtype);
			jobj.put(JS_FROMTYPE, fromType);
			jobj.put(JS_TOTYPE, toType);
			jobj.put(JS_LOCATION, location.toJSON());
			jobj.put(JS_TOLOCATION, toLocation.toJSON());
			jobj.put(JS_ACCURACY, accuracy);
			jobj.put(JS_PROVIDERS, providers);
			jobj.put(JS_TIMESTAMP, timestamp);
			jobj.put(JS_USERDIGEST, userDigest);
			// The int cast drops the fraction, so 2.7 is sent as 2, while fromJSON reads it back
			// as a float.
			jobj.put(JS_PROXIMITY, (int) mProximity);
		} catch (JSONException e) {
			System.out.println("JSONException: "+e.toString());
		}
		return jobj;
	}

	public ProviderQuery(JSONObject jobj) {
		fromJSON(jobj);
	}

	/**
	 * fromPoint, its location and its geo point are dereferenced without checks, so they must be
	 * non-null; toPoint may be null.
	 */
	public ProviderQuery(long userId, String userDigest, RidePoint fromPoint, RidePoint toPoint, float proximity) {
		this.userId = userId;
		this.userDigest = userDigest;
		this.location = fromPoint.getLocation().getGeoPoint().getCoords();
		this.fixtype = fromPoint.getLocation().getGeoPoint().getFixType();
		this.accuracy = fromPoint.getLocation().getGeoPoint().getAccuracy();
		this.fromType = fromPoint.getLocation().getType();
		this.mProximity = proximity;

		// The destination is taken only when toPoint and its location exist and its coordinates
		// are valid; otherwise toLocation stays at (0,0) and toType at -1.
		if (toPoint != null
				&& toPoint.getLocation() != null
				&& toPoint.getLocation().getGeoPoint().getCoords().isValid()) {
			this.toLocation = toPoint
					.getLocation()
					.getGeoPoint()
					.getCoords();
			this.toType = toPoint.getLocation().getType();
		}
	}
}
