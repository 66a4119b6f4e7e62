package com.cyridor.devicetracker.protocol.json;

/**
 * Whether a JSON method is sent as a GET query or a POST body.
 */
public enum JSONMethodType {
	GET,
	POST
}
