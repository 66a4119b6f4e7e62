// Stand-in for the Belvivio Android SDK (com.belvivio.android, only partly vendored here): the
// card bridge's reply to a debit request.
package com.belvivio.android.service;

import org.json.JSONException;
import org.json.JSONObject;

public class DebitBridgeResponse extends BridgeResponse {

	private DebitBridgeResponse(JSONObject json) {
		super(json);
	}

	public static DebitBridgeResponse parse(String jsonString) throws JSONException {
		return new DebitBridgeResponse(new JSONObject(jsonString));
	}
}
