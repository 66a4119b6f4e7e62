// Stand-in for the OPPWA mobile SDK (com.oppwa.mobile.connect, not available here): the
// parameters of a transaction, tied to the checkout the merchant's server created.
package com.oppwa.mobile.connect.payment;

public class PaymentParams {

	private final String checkoutId;

	public PaymentParams(String checkoutId) {
		this.checkoutId = checkoutId;
	}

	public String getCheckoutId() {
		return checkoutId;
	}
}
