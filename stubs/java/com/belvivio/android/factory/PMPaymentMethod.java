// Stand-in for the Belvivio Android SDK (com.belvivio.android, only partly vendored here): the
// card a token is asked for.
package com.belvivio.android.factory;

public class PMPaymentMethod {

	final String holder;
	final String number;
	final String month;
	final String year;
	final String cvc;

	PMPaymentMethod(String holder, String number, String month, String year, String cvc) {
		this.holder = holder;
		this.number = number;
		this.month = month;
		this.year = year;
		this.cvc = cvc;
	}
}
