package com.cyridor.app.payment.gateway.peach;

/**
 * Peach Payments keys. The gateway itself is peach2.Peach2Gateway; this class only holds the keys
 * it reads from the public key the server sends for the provider.
 */
public class PeachGateway {

	/**
	 * Read with Jackson, so the field names are the JSON keys.
	 */
	public static class PeachAppKeys {
		public String app_id;
		public String app_profile_token;
		public int merchant_entity_id;
		public String checkout_id;
		/**
		 * Live or test mode of the payment provider.
		 */
		public boolean live;
	}
}
