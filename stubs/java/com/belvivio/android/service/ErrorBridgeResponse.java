// Stand-in for the Belvivio Android SDK (com.belvivio.android, only partly vendored here): the
// card bridge's reply to a error request.
package com.belvivio.android.service;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorBridgeResponse extends BridgeResponse {

	private ErrorBridgeResponse(JSONObject json) {
		super(json);
	}

	public static ErrorBridgeResponse parse(String jsonString) throws JSONException {
		return new ErrorBridgeResponse(new JSONObject(jsonString));
	}
}
