// Stand-in for the Belvivio Android SDK (com.belvivio.android, only partly vendored here): the
// card bridge's reply to a secure request.
package com.belvivio.android.service;

import org.json.JSONException;
import org.json.JSONObject;

public class SecureBridgeResponse extends BridgeResponse {

	private SecureBridgeResponse(JSONObject json) {
		super(json);
	}

	public static SecureBridgeResponse parse(String jsonString) throws JSONException {
		return new SecureBridgeResponse(new JSONObject(jsonString));
	}
}
