// Stand-in for the Belvivio Android SDK (com.belvivio.android, only partly vendored here): the
// card bridge's reply to a status request.
package com.belvivio.android.service;

import org.json.JSONException;
import org.json.JSONObject;

public class StatusBridgeResponse extends BridgeResponse {

	private StatusBridgeResponse(JSONObject json) {
		super(json);
	}

	public static StatusBridgeResponse parse(String jsonString) throws JSONException {
		return new StatusBridgeResponse(new JSONObject(jsonString));
	}
}
