/*
 * Holds the parameters of a search for existing jobs around a pickup point and an optional
 * destination, and converts them to and from JSON under the JS_ keys. It is filled either from two
 * RidePoint objects plus a proximity, or from a JSONObject. toJSONObject writes every field back,
 * so a query built from ride points can be sent as JSON and rebuilt with the JSON constructor.
 */
package com.cyridor.datatypes;

import com.cyridor.datatypes.ridepoint.RidePoint;
import com.cyridor.devicetracker.datatypes.Coords;

import org.json.JSONException;
import org.json.JSONObject;

public class ExistingJobsQuery {
	public static String JS_ID = "id";
	public static String JS_USERID = "userid";
	public static String JS_FIXTYPE = "fixtype";
	public static String JS_FROMTYPE = "fromtype";
	public static String JS_TOTYPE = "totype";
	public static String JS_LOCATION = "location";
	public static String JS_TOLOCATION = "tolocation";
	public static String JS_ACCURACY = "accuracy";
	public static String JS_PROVIDERS = "providers";
	public static String JS_TIMESTAMP = "timestamp";
	public static String JS_USERDIGEST = "digest";
	public static String JS_PROXIMITY = "prx";

	public long id = 0;
	public long userId = 0;

	/**
	 * -1 marks an unset type or fix type, and Coords(0, 0) an unset location; fromJSON uses the
	 * same defaults when a key is missing.
	 */
	public int fixtype = -1;
	public int fromType = -1;
	public int toType = -1;
	public Coords location = new Coords(0, 0);
	public Coords toLocation = new Coords(0, 0);
	public float accuracy = 0;
	public int providers = 0;
	public long timestamp = 0;
	public String userDigest = "";
	public float mProximity;

	public void fromJSON(JSONObject json) {
		if (json != null) {
			id = json.optLong(JS_ID, 0);
			userId = json.optLong(JS_USERID, 0);
			fixtype = json.optInt(JS_FIXTYPE, -1);
			fromType = json.optInt(JS_FROMTYPE, -1);
			toType = json.optInt(JS_TOTYPE, -1);
			// The existing Coords objects are filled in place from the nested location objects.
			location.fromJSON(json.optJSONObject(JS_LOCATION));
			toLocation.fromJSON(json.optJSONObject(JS_TOLOCATION));
			accuracy = (float) json.optDouble(JS_ACCURACY, 0);
			providers = json.optInt(JS_PROVIDERS, 0);
			timestamp = json.optLong(JS_TIMESTAMP, 0);
			userDigest = json.optString(JS_USERDIGEST, "");
			mProximity = (float) json.optDouble(JS_PROXIMITY, 0);
		}
	}

	public JSONObject toJSONObject() {
		JSONObject lJSON = new JSONObject();
		try {
			lJSON.put(JS_ID, id);
			lJSON.put(JS_USERID, userId);
			lJSON.put(JS_FIXTYPE, fixtype);
			lJSON.put(JS_FROMTYPE, fromType);
			lJSON.put(JS_TOTYPE, toType);
			lJSON.put(JS_LOCATION, location.toJSON());
			lJSON.put(JS_TOLOCATION, toLocation.toJSON());
			lJSON.put(JS_ACCURACY, (double) accuracy);
			lJSON.put(JS_PROVIDERS, providers);
			lJSON.put(JS_TIMESTAMP, timestamp);
			lJSON.put(JS_USERDIGEST, userDigest);
			// Proximity is cut to an int on the way out, so 2.7 becomes 2 and a round trip through
			// JSON loses the fraction.
			lJSON.put(JS_PROXIMITY, (int) mProximity);
		} catch (JSONException e) {
			System.out.println("JSONException: " + e.toString());
		}

		return lJSON;
	}

	public ExistingJobsQuery() {
	}

	/**
	 * fromRp must be non-null and have a location, since its geopoint is read without checks. The
	 * destination is optional: when toRp, its location, or its coordinates are missing or invalid,
	 * toLocation stays at Coords(0, 0) and toType at -1.
	 */
	public ExistingJobsQuery(long userid, String userdigest, RidePoint fromRp, RidePoint toRp, float proximity) {
		userId = userid;
		userDigest = userdigest;
		location = fromRp.getLocation().getGeoPoint().getCoords();
		fixtype = fromRp.getLocation().getGeoPoint().getFixType();
		accuracy = fromRp.getLocation().getGeoPoint().getAccuracy();
		fromType = fromRp.getLocation().getType();
		mProximity = proximity;

		if (toRp == null || toRp.getLocation() == null || toRp.getLocation().getGeoPoint().getCoords().isValid() == false)
			return;
		toLocation = toRp.getLocation().getGeoPoint().getCoords();
		toType = toRp.getLocation().getType();
	}

	public ExistingJobsQuery(JSONObject json) {
		fromJSON(json);
	}
}
