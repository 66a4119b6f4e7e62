// Stand-in for the Belvivio Android SDK (com.belvivio.android, only partly vendored here): an
// error of the SDK, from the API (with its HTTP status), the card bridge, the connection or the SDK
// itself.
package com.belvivio.android.service;

public class PMError extends Exception {

	public enum Type {
		API,
		INTERNAL,
		IO
	}

	public enum BridgeError {
		UNKNOWN
	}

	private int httpCode;
	private BridgeError bridgeError;

	public PMError(Type type, String message) {
		super(type + ": " + message);
	}

	/**
	 * An API reply with an error status: its body and status code.
	 */
	public PMError(String body, int httpCode) {
		super(Type.API + ": HTTP " + httpCode + ": " + body);
		this.httpCode = httpCode;
	}

	public PMError(BridgeError bridgeError, String message) {
		super("BRIDGE " + bridgeError + ": " + message);
		this.bridgeError = bridgeError;
	}

	/**
	 * 0 when the error came with no HTTP status.
	 */
	public int getHttpCode() {
		return httpCode;
	}

	/**
	 * null unless the card bridge reported the error.
	 */
	public BridgeError getBridgeError() {
		return bridgeError;
	}
}
