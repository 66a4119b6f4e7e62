// Stand-in for the Conekta Android SDK (io.conekta.conektasdk, not available here): keeps the key,
// API version and device session that token requests would be sent with.
package io.conekta.conektasdk;

import android.app.Activity;

import java.util.UUID;

public class Conekta {

	static String publicKey;
	static String apiVersion;
	/**
	 * Identifies this device's session for the fraud checks of later token requests.
	 */
	static String deviceSessionId;

	public static void setPublicKey(String key) {
		publicKey = key;
	}

	public static void setApiVersion(String version) {
		apiVersion = version;
	}

	public static void collectDevice(Activity activity) {
		if (deviceSessionId == null) {
			deviceSessionId = UUID.randomUUID().toString().replace("-", "");
		}
	}
}
