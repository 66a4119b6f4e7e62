package com.cyridor.web;

import org.json.JSONObject;

/**
 * Receives the outcome of one JSON request, on the thread of the handler that delivers it.
 */
public interface JSONResponseListener
{
	void handleSuccess(String method, Object userData, JSONObject response);

	/**
	 * @return the error code to display; the transport passes it to NetErrorHandler.displayError
	 */
	int handleFailure(String method, Object userData, int errorCode);
}
