// Stand-in for the Belvivio Android SDK (com.belvivio.android, only partly vendored here): the
// payment a token is asked for: currency, amount in the currency's smallest unit, description.
package com.belvivio.android.factory;

public class PMPaymentParams {

	final String currency;
	final int amount;
	final String description;

	PMPaymentParams(String currency, int amount, String description) {
		this.currency = currency;
		this.amount = amount;
		this.description = description;
	}
}
