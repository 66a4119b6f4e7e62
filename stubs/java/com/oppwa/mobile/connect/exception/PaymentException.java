// Stand-in for the OPPWA mobile SDK (com.oppwa.mobile.connect, not available here): a
// failed provider call, described by its PaymentError.
package com.oppwa.mobile.connect.exception;

public class PaymentException extends Exception {

	public PaymentException(PaymentError error) {
		super(error.getErrorMessage() + ": " + error.getErrorInfo());
	}
}
