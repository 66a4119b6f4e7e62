// Stand-in for the Belvivio Android SDK (com.belvivio.android, only partly vendored here): the
// card bridge's reply to a validation request.
package com.belvivio.android.service;

import org.json.JSONException;
import org.json.JSONObject;

public class ValidationBridgeResponse extends BridgeResponse {

	private ValidationBridgeResponse(JSONObject json) {
		super(json);
	}

	public static ValidationBridgeResponse parse(String jsonString) throws JSONException {
		return new ValidationBridgeResponse(new JSONObject(jsonString));
	}
}
