// Stand-in for the Belvivio Android SDK (com.belvivio.android, only partly vendored here): the
// card bridge's reply to a token request.
package com.belvivio.android.service;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenBridgeResponse extends BridgeResponse {

	private TokenBridgeResponse(JSONObject json) {
		super(json);
	}

	public static TokenBridgeResponse parse(String jsonString) throws JSONException {
		return new TokenBridgeResponse(new JSONObject(jsonString));
	}
}
