// Stand-in for the OPPWA mobile SDK (com.oppwa.mobile.connect, not available here): the
// provider's modes.
package com.oppwa.mobile.connect.provider;

public class Connect {

	public enum ProviderMode {
		LIVE,
		TEST
	}
}
