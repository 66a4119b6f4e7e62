// Stand-in for the Belvivio Android SDK (com.belvivio.android, only partly vendored here): a subscription
// as the API returns it, kept as its JSON text.
package com.belvivio.android.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Subscription {

	private final String json;

	private Subscription(String json) {
		this.json = json;
	}

	public static Subscription fromJson(String jsonString) throws JSONException {
		return new Subscription(new JSONObject(jsonString).toString());
	}

	public static Collection<Subscription> listFromJson(String jsonString) throws JSONException {
		JSONArray list = new JSONArray(jsonString);
		List<Subscription> result = new ArrayList<Subscription>();
		for (int index = 0; index < list.length(); index++) {
			result.add(fromJson(list.getJSONObject(index).toString()));
		}
		return result;
	}
}
