// Stand-in for the mobile.connect payment SDK (com.mobile.connect, only partly vendored here): puts
// a stored account's token into payment params, like the vendored CreditCardParams does for cards.
package com.mobile.connect.payment.token;

import com.mobile.connect.exception.PWError;
import com.mobile.connect.exception.PWException;
import com.mobile.connect.payment.PWPaymentParams;

public class TokenParams {
	private static final String KEY_TOKEN = "token";

	public static void addTokenParams(PWPaymentParams paymentParams, String token) throws PWException {
		PWException.checkNotNull(token, PWError._getPaymentParamsInvalidTokenFormatError());
		PWException.checkArgument(token.length() > 0, PWError._getPaymentParamsInvalidTokenFormatError());

		paymentParams.getParams().put(KEY_TOKEN, token);
	}
}
