/*
 * Holds a provider's aggregated rating, a service and a value score plus how many ratings they
 * come from, and maps it to and from JSON under the keys value, service and ratings.
 */
package com.cyridor.datatypes;

import org.json.JSONException;
import org.json.JSONObject;

public class ProviderRating {
	public int service = 0;
	public int value = 0;
	public int ratings = 0;
	
	public ProviderRating(JSONObject jobj) {
		fromJSON(jobj);
	}
	
	public ProviderRating() {
		
	}
	
	/**
	 * The arguments come in the order ratings, service, value, which differs from the field order.
	 */
	public ProviderRating(int ratings, int service, int value) {
		this.service = service;
		this.value = value;
		this.ratings = ratings;
	}
	
	public void fromJSON(JSONObject jobj) {
		if (jobj != null) {
			value = jobj.optInt("value");
			service = jobj.optInt("service");
			ratings = jobj.optInt("ratings");
		} else {
			// A null object clears all three to zero instead of keeping old values.
			value = service = ratings = 0;
		}
	}
	
	public boolean isValid() {
		// A rating counts only once at least one rating exists; Provider leaves it out of its JSON
		// otherwise.
		return ratings > 0;
	}
	
	public JSONObject toJSONObject() {
		JSONObject jobj = new JSONObject();
		try {
			jobj.put("value", value);
			jobj.put("service", service);
			jobj.put("ratings", ratings);
		} catch (JSONException e) {
			System.out.println("JSONException: "+e.toString());
		}
		return jobj;
	}
}
