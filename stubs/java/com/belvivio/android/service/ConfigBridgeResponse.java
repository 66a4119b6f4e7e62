// Stand-in for the Belvivio Android SDK (com.belvivio.android, only partly vendored here): the
// card bridge's reply to a config request.
package com.belvivio.android.service;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigBridgeResponse extends BridgeResponse {

	private ConfigBridgeResponse(JSONObject json) {
		super(json);
	}

	public static ConfigBridgeResponse parse(String jsonString) throws JSONException {
		return new ConfigBridgeResponse(new JSONObject(jsonString));
	}
}
