// Stand-in for the mobile.connect payment SDK (com.mobile.connect, only partly vendored here): the
// debit card entries of payment params, as the vendored DebitCardParams reads them.
package com.mobile.connect.payment.debit;

public interface IDebitCardParams {

	String getName();

	String getNumber();

	PWDebitCardType getType();

	String getExpiryMonth();

	String getExpiryYear();

	String getStartMonth();

	String getStartYear();

	String getIssueNumber();

	String getCVV();

	void mask();
}
