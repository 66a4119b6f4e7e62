// Stand-in for the mobile.connect payment SDK (com.mobile.connect, only partly vendored here): the
// national direct debit entries of payment params, as the vendored NationalDirectDebitParams reads
// them.
package com.mobile.connect.payment.directdebit;

public interface INationalDirectDebitParams {

	String getName();

	String getBankAccountNumber();

	String getBankIdentifier();

	String getBankName();

	String getBankCountryCode();

	void mask();
}
