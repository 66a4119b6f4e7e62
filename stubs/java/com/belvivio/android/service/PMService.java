// Stand-in for the Belvivio Android SDK (com.belvivio.android, only partly vendored here): the
// service modes.
package com.belvivio.android.service;

public class PMService {

	public enum ServiceMode {
		TEST
	}
}
