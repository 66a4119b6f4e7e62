// Stand-in for the Belvivio Android SDK (com.belvivio.android, only partly vendored here): a offer
// as the API returns it, kept as its JSON text.
package com.belvivio.android.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Offer {

	private final String json;

	private Offer(String json) {
		this.json = json;
	}

	public static Offer fromJson(String jsonString) throws JSONException {
		return new Offer(new JSONObject(jsonString).toString());
	}

	public static Collection<Offer> listFromJson(String jsonString) throws JSONException {
		JSONArray list = new JSONArray(jsonString);
		List<Offer> result = new ArrayList<Offer>();
		for (int index = 0; index < list.length(); index++) {
			result.add(fromJson(list.getJSONObject(index).toString()));
		}
		return result;
	}
}
