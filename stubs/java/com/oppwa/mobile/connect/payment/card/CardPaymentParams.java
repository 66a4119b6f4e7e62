// Stand-in for the OPPWA mobile SDK (com.oppwa.mobile.connect, not available here): card
// details of a transaction.
package com.oppwa.mobile.connect.payment.card;

import com.oppwa.mobile.connect.payment.PaymentParams;

public class CardPaymentParams extends PaymentParams {

	final String brand;
	final String number;
	final String holder;
	final String expiryMonth;
	final String expiryYear;
	final String cvv;

	public CardPaymentParams(String checkoutId, String brand, String number, String holder, String expiryMonth, String expiryYear, String cvv) {
		super(checkoutId);
		this.brand = brand;
		this.number = number;
		this.holder = holder;
		this.expiryMonth = expiryMonth;
		this.expiryYear = expiryYear;
		this.cvv = cvv;
	}
}
