// Stand-in for the Belvivio Android SDK (com.belvivio.android, only partly vendored here):
// form-encodes request parameters.
package com.belvivio.android.service;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public final class QueryStringEncoder {

	/**
	 * {"a":"1","b":"x y"} becomes "a=1&b=x+y".
	 */
	public static String encode(Map<String, String> parameters) {
		StringBuilder query = new StringBuilder();
		try {
			for (Map.Entry<String, String> entry : parameters.entrySet()) {
				if (query.length() > 0) {
					query.append('&');
				}
				query.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
				query.append('=');
				query.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			// Every Java platform has UTF-8.
			throw new IllegalStateException(e);
		}
		return query.toString();
	}
}
