// Stand-in for the Belvivio Android SDK (com.belvivio.android, only partly vendored here): makes
// the card and payment of a token request.
package com.belvivio.android.factory;

public final class PMFactory {

	public static PMPaymentMethod genCardPayment(String holder, String number, String month, String year, String cvc) {
		return new PMPaymentMethod(holder, number, month, year, cvc);
	}

	public static PMPaymentParams genPaymentParams(String currency, int amount, String description) {
		return new PMPaymentParams(currency, amount, description);
	}
}
