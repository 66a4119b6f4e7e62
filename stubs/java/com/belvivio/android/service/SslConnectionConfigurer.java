// Stand-in for the Belvivio Android SDK (com.belvivio.android, only partly vendored here): sets
// up the TLS of a connection to the API or the card bridge.
package com.belvivio.android.service;

import java.security.GeneralSecurityException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public final class SslConnectionConfigurer {

	/**
	 * Older Android versions offer TLS 1.2 only when asked for it, so the connection asks.
	 */
	public static void configure(HttpsURLConnection connection) throws GeneralSecurityException {
		SSLContext context = SSLContext.getInstance("TLSv1.2");
		context.init(null, null, null);
		connection.setSSLSocketFactory(context.getSocketFactory());
	}
}
