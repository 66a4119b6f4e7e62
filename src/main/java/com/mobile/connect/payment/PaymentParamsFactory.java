/*
 * Builds PaymentParams objects for each payment scheme and returns them through the
 * PWPaymentParams interface. Most methods construct an instance from amount, currency, scheme and
 * subject, then pass it to a scheme helper (credit card, debit card, direct debit or token) that
 * adds the scheme-specific details. Variants taking an existing PWPaymentParams reuse its amount,
 * currency, subject and generic customer data under a new scheme. Variants taking only amount,
 * currency and subject return a BLANK or GENERIC scheme with no scheme details, and the
 * tokenization variants fix the amount at 0.01 euro. Amount, currency and scheme are validated in
 * the PaymentParams constructor, which is where these methods' PWException can come from.
 */
package com.mobile.connect.payment;

import com.mobile.connect.exception.PWException;
import com.mobile.connect.payment.credit.CreditCardParams;
import com.mobile.connect.payment.credit.PWCreditCardType;
import com.mobile.connect.payment.debit.DebitCardParams;
import com.mobile.connect.payment.debit.PWDebitCardType;
import com.mobile.connect.payment.directdebit.InternationalDirectDebitParams;
import com.mobile.connect.payment.directdebit.NationalDirectDebitParams;
import com.mobile.connect.payment.token.TokenParams;

public class PaymentParamsFactory implements PWPaymentParamsFactory {

	@Override
	public PWPaymentParams createCreditCardPaymentParams(double amount,
			PWCurrency currency, String subject, String accountHolder,
			PWCreditCardType cardType, String cardNumber, String cardExpiryMonth,
			String cardExpiryYear, String cardSecurityCode) throws PWException {
		// Built before the helper runs so that the amount, currency and scheme checks happen
		// first; the helper then adds the card details to this instance.
		PaymentParams paymentParams = new PaymentParams(amount, currency,
				PWPaymentScheme.CREDIT_CARD, subject);

		CreditCardParams.addCreditCardParams(paymentParams, accountHolder,
				cardType, cardNumber, cardExpiryMonth, cardExpiryYear,
				cardSecurityCode);

		return paymentParams;
	}

	@Override
	public PWPaymentParams createCreditCardTokenizationParams(
			String accountHolder, PWCreditCardType cardType, String cardNumber,
			String cardExpiryMonth, String cardExpiryYear, String cardSecurityCode)
			throws PWException {
		// Tokenization uses a fixed amount of 0.01 in euro with an empty subject, which passes the
		// constructor's non-negative amount check; only the card data varies.
		double amount = 0.01;
		return createCreditCardPaymentParams(amount, PWCurrency.EURO, "",
				accountHolder, cardType, cardNumber, cardExpiryMonth,
				cardExpiryYear, cardSecurityCode);
	}

	@Override
	public PWPaymentParams createDebitCardPaymentParams(double amount,
			PWCurrency currency, String subject) throws PWException {
		// Only amount, currency and subject are set; the BLANK_DEBIT_CARD scheme gets no card
		// details.
		return new PaymentParams(amount, currency, PWPaymentScheme.BLANK_DEBIT_CARD,
				subject);
	}

	@Override
	public PWPaymentParams createDebitCardTokenizationParams(
			String accountHolder, PWDebitCardType cardType, String cardNumber,
			String cardExpiryMonth, String cardExpiryYear, String cardSecurityCode)
			throws PWException {
		double amount = 0.01;
		// Resolves to the nine-argument debit card overload, so the debit card helper adds the
		// card details.
		return createDebitCardPaymentParams(amount, PWCurrency.EURO, "", accountHolder,
				cardType, cardNumber, cardExpiryMonth, cardExpiryYear, cardSecurityCode);
	}

	@Override
	public PWPaymentParams createGenericPaymentParams(double amount,
			PWCurrency currency, String subject) throws PWException {
		// GENERIC scheme with no helper, so callers fill in customer details and criterions
		// through the returned object.
		return new PaymentParams(amount, currency, PWPaymentScheme.GENERIC, subject);
	}

	@Override
	public PWPaymentParams createInternationalDirectDebitPaymentParams(
			double amount, PWCurrency currency, String subject,
			String accountHolder, String iban, String bic, String mandateId,
			String mandateDate) throws PWException {
		PaymentParams paymentParams = new PaymentParams(amount, currency,
				PWPaymentScheme.DIRECT_DEBIT_INTERNATIONAL, subject);

		InternationalDirectDebitParams.addDirectDebitParams(paymentParams,
				accountHolder, iban, bic, mandateId, mandateDate);

		return paymentParams;
	}

	@Override
	public PWPaymentParams createInternationalDirectDebitTokenizationParams(
			String accountHolder, String iban, String bic, String mandateId,
			String mandateDate, String mandateCity) throws PWException {
		double amount = 0.01;
		// Delegates to the overload that also takes a mandate city, so mandateCity reaches the
		// helper; the subject is a fixed text rather than empty.
		return createInternationalDirectDebitPaymentParams(amount, PWCurrency.EURO,
				"direct debit tokenization", accountHolder, iban, bic, mandateId,
				mandateDate, mandateCity);
	}

	@Override
	public PWPaymentParams createNationalDirectDebitPaymentParams(double amount,
			PWCurrency currency, String subject, String accountHolder,
			String accountNumber, String bankCode, String mandateId,
			String mandateDate) throws PWException {
		PaymentParams paymentParams = new PaymentParams(amount, currency,
				PWPaymentScheme.DIRECT_DEBIT_NATIONAL, subject);

		NationalDirectDebitParams.addDirectDebitParams(paymentParams, accountHolder,
				accountNumber, bankCode, mandateId, mandateDate);

		return paymentParams;
	}

	@Override
	public PWPaymentLocation createPaymentLocation(double latitude,
			double longitude, int zoom) {
		// Returns a location, not payment params; it can be attached to an instance through
		// setPaymentLocation.
		return new PaymentLocation(latitude, longitude, zoom);
	}

	@Override
	public PWPaymentParams createTokenPaymentParams(String token, double amount,
			PWCurrency currency, String subject) throws PWException {
		// The token is attached after construction, so an invalid amount or currency fails before
		// the token is used.
		PaymentParams paymentParams = new PaymentParams(amount, currency,
				PWPaymentScheme.TOKEN, subject);

		TokenParams.addTokenParams(paymentParams, token);

		return paymentParams;
	}

	@Override
	public PWPaymentParams createDebitCardPaymentParams(double amount,
			PWCurrency currency, String subject, String accountHolder,
			PWDebitCardType cardType, String cardNumber, String cardExpiryMonth,
			String cardExpiryYear, String cardSecurityCode) throws PWException {
		PaymentParams paymentParams = new PaymentParams(amount, currency,
				PWPaymentScheme.DEBIT_CARD, subject);

		DebitCardParams.addDebitCardParams(paymentParams, accountHolder, cardType,
				cardNumber, cardExpiryMonth, cardExpiryYear, cardSecurityCode);

		return paymentParams;
	}

	@Override
	public PWPaymentParams createInternationalDirectDebitTokenizationParams(
			String accountHolder, String iban, String bic, String mandateId)
			throws PWException {
		double amount = 0.01;
		// Same fixed amount and currency, but with an empty subject and an empty mandate date,
		// through the overload without a mandate city.
		return createInternationalDirectDebitPaymentParams(amount, PWCurrency.EURO, "",
				accountHolder, iban, bic, mandateId, "");
	}

	@Override
	public PWPaymentParams createCreditCardPaymentParams(PWPaymentParams extendedParams,
			String accountHolder, PWCreditCardType cardType, String cardNumber,
			String cardExpiryMonth, String cardExpiryYear, String cardSecurityCode)
			throws PWException {
		// The extending constructor takes amount, currency, subject and customer details from
		// extendedParams, so only the scheme changes to CREDIT_CARD before card details are added.
		PaymentParams paymentParams = new PaymentParams(extendedParams,
				PWPaymentScheme.CREDIT_CARD);

		CreditCardParams.addCreditCardParams(paymentParams, accountHolder, cardType,
				cardNumber, cardExpiryMonth, cardExpiryYear, cardSecurityCode);

		return paymentParams;
	}

	@Override
	public PWPaymentParams createInternationalDirectDebitPaymentParams(
			PWPaymentParams extendedParams, String accountHolder, String iban,
			String bic, String mandateId, String mandateDate) throws PWException {
		// Customer details copied from extendedParams stay in the new instance's params alongside
		// whatever the direct debit helper adds.
		PaymentParams paymentParams = new PaymentParams(extendedParams,
				PWPaymentScheme.DIRECT_DEBIT_INTERNATIONAL);

		InternationalDirectDebitParams.addDirectDebitParams(paymentParams,
				accountHolder, iban, bic, mandateId, mandateDate);

		return paymentParams;
	}

	@Override
	public PWPaymentParams createNationalDirectDebitPaymentParams(
			PWPaymentParams extendedParams, String accountHolder,
			String accountNumber, String bankCode, String mandateId,
			String mandateDate) throws PWException {
		PaymentParams paymentParams = new PaymentParams(extendedParams,
				PWPaymentScheme.DIRECT_DEBIT_NATIONAL);

		NationalDirectDebitParams.addDirectDebitParams(paymentParams, accountHolder,
				accountNumber, bankCode, mandateId, mandateDate);

		return paymentParams;
	}

	@Override
	public PWPaymentParams createTokenPaymentParams(double amount,
			PWCurrency currency, String subject, String token) throws PWException {
		// Same steps as the other token overload; only the parameter order differs, with the token
		// last.
		PaymentParams paymentParams = new PaymentParams(amount, currency,
				PWPaymentScheme.TOKEN, subject);

		TokenParams.addTokenParams(paymentParams, token);

		return paymentParams;
	}

	@Override
	public PWPaymentParams createDebitCardPaymentParams(PWPaymentParams extendedParams,
			String accountHolder, PWDebitCardType cardType, String cardNumber,
			String cardExpiryMonth, String cardExpiryYear, String cardSecurityCode)
			throws PWException {
		PaymentParams paymentParams = new PaymentParams(extendedParams,
				PWPaymentScheme.DEBIT_CARD);

		DebitCardParams.addDebitCardParams(paymentParams, accountHolder, cardType,
				cardNumber, cardExpiryMonth, cardExpiryYear, cardSecurityCode);

		return paymentParams;
	}

	@Override
	public PWPaymentParams createCreditCardPaymentParams(double amount,
			PWCurrency currency, String subject) throws PWException {
		// BLANK_CREDIT_CARD instance with no card details added.
		return new PaymentParams(amount, currency, PWPaymentScheme.BLANK_CREDIT_CARD,
				subject);
	}

	@Override
	public PWPaymentParams createInternationalDirectDebitPaymentParams(
			double amount, PWCurrency currency, String subject) throws PWException {
		return new PaymentParams(amount, currency,
				PWPaymentScheme.BLANK_DIRECT_DEBIT_INTERNATIONAL, subject);
	}

	@Override
	public PWPaymentParams createNationalDirectDebitPaymentParams(double amount,
			PWCurrency currency, String subject) throws PWException {
		return new PaymentParams(amount, currency,
				PWPaymentScheme.BLANK_DIRECT_DEBIT_NATIONAL, subject);
	}

	@Override
	public PWPaymentParams createTokenPaymentParams(PWPaymentParams extendedParams,
			String token) throws PWException {
		// Copies generic details from extendedParams under the TOKEN scheme before the token is
		// attached.
		PaymentParams paymentParams = new PaymentParams(extendedParams,
				PWPaymentScheme.TOKEN);

		TokenParams.addTokenParams(paymentParams, token);

		return paymentParams;
	}

	@Override
	public PWPaymentParams createInternationalDirectDebitPaymentParams(
			double amount, PWCurrency currency, String subject,
			String accountHolder, String iban, String bic, String mandateId,
			String mandateDate, String mandateCity) throws PWException {
		PaymentParams paymentParams = new PaymentParams(amount, currency,
				PWPaymentScheme.DIRECT_DEBIT_INTERNATIONAL, subject);

		// Same as the eight-argument version, but passes mandateCity on to the helper's longer
		// overload.
		InternationalDirectDebitParams.addDirectDebitParams(paymentParams,
				accountHolder, iban, bic, mandateId, mandateDate, mandateCity);

		return paymentParams;
	}

}
