// Stand-in for the Belvivio Android SDK (com.belvivio.android, only partly vendored here): the
// card bridge's reply to a card request.
package com.belvivio.android.service;

import org.json.JSONException;
import org.json.JSONObject;

public class CardBridgeResponse extends BridgeResponse {

	private CardBridgeResponse(JSONObject json) {
		super(json);
	}

	public static CardBridgeResponse parse(String jsonString) throws JSONException {
		return new CardBridgeResponse(new JSONObject(jsonString));
	}
}
