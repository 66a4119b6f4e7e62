// Stand-in for the Belvivio Android SDK (com.belvivio.android, only partly vendored here): errors
// in reading API replies.
package com.belvivio.android.service;

public final class ApiErrors {

	/**
	 * A reply was asked for as a type the API client cannot read.
	 */
	public static class UnknownResultTypeException extends Exception {
		public UnknownResultTypeException() {
			super("Unknown result type");
		}
	}
}
