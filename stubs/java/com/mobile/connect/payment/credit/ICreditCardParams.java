// Stand-in for the mobile.connect payment SDK (com.mobile.connect, only partly vendored here): the
// card entries of payment params, as the vendored CreditCardParams reads them.
package com.mobile.connect.payment.credit;

public interface ICreditCardParams {

	String getName();

	String getCCNumber();

	PWCreditCardType getCCType();

	String getCCMonth();

	String getCCYear();

	String getCCCVV();

	void mask();
}
