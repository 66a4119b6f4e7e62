// Stand-in for the mobile.connect payment SDK (com.mobile.connect, only partly vendored here): the
// international direct debit entries of payment params, as the vendored
// InternationalDirectDebitParams reads them.
package com.mobile.connect.payment.directdebit;

public interface IInternationalDirectDebitParams {

	String getName();

	String getIBAN();

	String getBIC();

	String getBankName();

	String getBankCountryCode();

	void mask();
}
