package com.cyridor.app.payment.gateway;

import org.json.JSONObject;

/**
 * Result of PaymentGateway.registerCard: on success, the JSON body (built by TokenDataBuilder) that
 * is posted to the server to save the card.
 */
public interface CardTokenizerCallback {

	void onSuccess(JSONObject tokenData);

	void onFailure(Exception exception);
}
