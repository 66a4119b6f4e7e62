// Stand-in for the Belvivio Android SDK (com.belvivio.android, only partly vendored here): a device
// as the API returns it, kept as its JSON text.
package com.belvivio.android.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Device {

	private final String json;

	private Device(String json) {
		this.json = json;
	}

	public static Device fromJson(String jsonString) throws JSONException {
		return new Device(new JSONObject(jsonString).toString());
	}

	public static Collection<Device> listFromJson(String jsonString) throws JSONException {
		JSONArray list = new JSONArray(jsonString);
		List<Device> result = new ArrayList<Device>();
		for (int index = 0; index < list.length(); index++) {
			result.add(fromJson(list.getJSONObject(index).toString()));
		}
		return result;
	}
}
