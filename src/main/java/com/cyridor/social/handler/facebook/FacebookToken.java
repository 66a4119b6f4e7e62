/*
 * Holds an access token and its expiry in epoch milliseconds, as built by
 * FacebookHandler.getFacebookToken and read by loadAccessToken. toJSON and fromJSON round-trip
 * through the keys "access_token" and "access_expires". fromJSON yields a null token and 0 expiry
 * when the keys are absent. A JSONException in toJSON only prints a stack trace.
 */
package com.cyridor.social.handler.facebook;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookToken {
	public static String KEY_ACCESS_TOKEN = "access_token", KEY_ACCESS_EXPIRES="access_expires";
	private String accessToken;
	private long expires;

	public FacebookToken(String accessToken, long expires) {
		this.accessToken = accessToken;
		this.expires = expires;
	}

	public void fromJSON(JSONObject object) {
		this.accessToken = object.optString("access_token", null);
		this.expires = object.optLong("access_expires", 0);
	}

	public String getAccessToken() {
		return accessToken;
	}

	public long getExpires() {
		return expires;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public void setExpires(long expires) {
		this.expires = expires;
	}

	public JSONObject toJSON() {
		JSONObject object = new JSONObject();
		try {
			object.put(KEY_ACCESS_TOKEN, this.accessToken);
			object.put(KEY_ACCESS_EXPIRES, this.expires);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}
}
