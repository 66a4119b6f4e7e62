// Stand-in for the OPPWA mobile SDK (com.oppwa.mobile.connect, not available here): one
// transaction sent to the provider.
package com.oppwa.mobile.connect.provider;

import com.oppwa.mobile.connect.payment.PaymentParams;

public class Transaction {

	private final PaymentParams paymentParams;

	public Transaction(PaymentParams paymentParams) {
		this.paymentParams = paymentParams;
	}

	public PaymentParams getPaymentParams() {
		return paymentParams;
	}
}
