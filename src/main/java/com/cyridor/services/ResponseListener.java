package com.cyridor.services;

import org.json.JSONObject;

/**
 * Receives the outcome of one request sent through AsyncSender.
 */
public interface ResponseListener
{
	void onResponseReceived(String method, Object userData, JSONObject response);

	void onRequestFailed(String method, Object userData, int error);
}
