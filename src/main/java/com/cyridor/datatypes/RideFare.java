/*
 * Holds a price quote from a provider: an amount, a currency and whether the price is approximate
 * or fixed. Jackson can read it through the JsonProperty annotations, and org.json through the
 * hand-written methods. createFromJSON returns a fare only when the parsed price is non-zero, and
 * null otherwise.
 */
package com.cyridor.datatypes;

import org.codehaus.jackson.annotate.JsonProperty;
import org.json.JSONException;
import org.json.JSONObject;

public class RideFare {
	public static String JS_PROVIDERID = "pid";
	public static String JS_PRICE = "price";
	public static String JS_CURRENCY = "currency";
	public static String JS_TYPE = "type"; // 0 - approx. price; 1 - fixed price 

	public static final int FARETYPE_APPROXIMATE = 0;
	public static final int FARETYPE_FIXED = 1;

	@JsonProperty("pid") public long mProviderId = 0;
	@JsonProperty("type") public int mType = 0;
	@JsonProperty("price") public float mPrice = 0;
	@JsonProperty("currency") public String mCurrency = "";

	public RideFare() {
	}

	public RideFare(final long providerId) {
		mProviderId = providerId;
	}
	
	public static RideFare createFromJSON(final JSONObject obj) {
		if (obj != null) {
			// Starts with provider id 0, which fromJSON then overwrites from the pid key.
			RideFare rate = new RideFare(0);
			rate.fromJSON(obj);
			if (rate.mPrice != 0.0f) {
				return rate;
			}
		}
		return null;
	}

	public void fromJSON(final JSONObject obj) {
		if (obj != null) {
			mProviderId = obj.optLong(JS_PROVIDERID);
			// optDouble returns NaN when the price key is missing.
			mPrice = (float)obj.optDouble(JS_PRICE);
			mCurrency = obj.optString(JS_CURRENCY);
			mType = obj.optInt(JS_TYPE);
		}
	}

	public JSONObject toJSONObject() {
		JSONObject obj = new JSONObject();
		try {
			obj.putOpt(JS_PROVIDERID, mProviderId);
			// Skipped for NaN because JSONObject rejects non-finite numbers with a JSONException,
			// which would stop the remaining puts.
			if (!Float.isNaN(mPrice))
				obj.putOpt(JS_PRICE, mPrice);
			obj.putOpt(JS_CURRENCY, mCurrency);
			obj.putOpt(JS_TYPE, mType);
		} catch (JSONException e) {
			System.out.println("JSONException: "+e.toString());
		}
		return obj;
	}
}
