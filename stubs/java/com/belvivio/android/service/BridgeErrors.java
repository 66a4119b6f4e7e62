// Stand-in for the Belvivio Android SDK (com.belvivio.android, only partly vendored here): errors
// in reading card bridge replies.
package com.belvivio.android.service;

public final class BridgeErrors {

	/**
	 * A bridge reply was asked for as a type the client cannot read.
	 */
	public static class UnknownBridgeTypeException extends Exception {
		public UnknownBridgeTypeException() {
			super("Unknown bridge response type");
		}
	}
}
