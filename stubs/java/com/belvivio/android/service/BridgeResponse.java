// Stand-in for the Belvivio Android SDK (com.belvivio.android, only partly vendored here): a
// reply of the card bridge (the JSON inside its JSONP wrapper).
package com.belvivio.android.service;

import org.json.JSONException;
import org.json.JSONObject;

public class BridgeResponse {

	protected final JSONObject json;

	protected BridgeResponse(JSONObject json) {
		this.json = json;
	}

	public static BridgeResponse parse(String jsonString) throws JSONException {
		return new BridgeResponse(new JSONObject(jsonString));
	}
}
