// Stand-in for the mobile.connect payment SDK (com.mobile.connect, only partly vendored here): the
// factory contract that the vendored PaymentParamsFactory implements.
package com.mobile.connect.payment;

import com.mobile.connect.exception.PWException;
import com.mobile.connect.payment.credit.PWCreditCardType;
import com.mobile.connect.payment.debit.PWDebitCardType;

public interface PWPaymentParamsFactory {

	PWPaymentParams createCreditCardPaymentParams(double amount, PWCurrency currency, String subject) throws PWException;

	PWPaymentParams createCreditCardPaymentParams(double amount, PWCurrency currency, String subject, String accountHolder, PWCreditCardType cardType, String cardNumber, String cardExpiryMonth, String cardExpiryYear, String cardSecurityCode) throws PWException;

	PWPaymentParams createCreditCardPaymentParams(PWPaymentParams extendedParams, String accountHolder, PWCreditCardType cardType, String cardNumber, String cardExpiryMonth, String cardExpiryYear, String cardSecurityCode) throws PWException;

	PWPaymentParams createCreditCardTokenizationParams(String accountHolder, PWCreditCardType cardType, String cardNumber, String cardExpiryMonth, String cardExpiryYear, String cardSecurityCode) throws PWException;

	PWPaymentParams createDebitCardPaymentParams(double amount, PWCurrency currency, String subject) throws PWException;

	PWPaymentParams createDebitCardPaymentParams(double amount, PWCurrency currency, String subject, String accountHolder, PWDebitCardType cardType, String cardNumber, String cardExpiryMonth, String cardExpiryYear, String cardSecurityCode) throws PWException;

	PWPaymentParams createDebitCardPaymentParams(PWPaymentParams extendedParams, String accountHolder, PWDebitCardType cardType, String cardNumber, String cardExpiryMonth, String cardExpiryYear, String cardSecurityCode) throws PWException;

	PWPaymentParams createDebitCardTokenizationParams(String accountHolder, PWDebitCardType cardType, String cardNumber, String cardExpiryMonth, String cardExpiryYear, String cardSecurityCode) throws PWException;

	PWPaymentParams createGenericPaymentParams(double amount, PWCurrency currency, String subject) throws PWException;

	PWPaymentParams createInternationalDirectDebitPaymentParams(double amount, PWCurrency currency, String subject) throws PWException;

	PWPaymentParams createInternationalDirectDebitPaymentParams(double amount, PWCurrency currency, String subject, String accountHolder, String iban, String bic, String mandateId, String mandateDate) throws PWException;

	PWPaymentParams createInternationalDirectDebitPaymentParams(double amount, PWCurrency currency, String subject, String accountHolder, String iban, String bic, String mandateId, String mandateDate, String mandateCity) throws PWException;

	PWPaymentParams createInternationalDirectDebitPaymentParams(PWPaymentParams extendedParams, String accountHolder, String iban, String bic, String mandateId, String mandateDate) throws PWException;

	PWPaymentParams createInternationalDirectDebitTokenizationParams(String accountHolder, String iban, String bic, String mandateId) throws PWException;

	PWPaymentParams createInternationalDirectDebitTokenizationParams(String accountHolder, String iban, String bic, String mandateId, String mandateDate, String mandateCity) throws PWException;

	PWPaymentParams createNationalDirectDebitPaymentParams(double amount, PWCurrency currency, String subject) throws PWException;

	PWPaymentParams createNationalDirectDebitPaymentParams(double amount, PWCurrency currency, String subject, String accountHolder, String accountNumber, String bankCode, String mandateId, String mandateDate) throws PWException;

	PWPaymentParams createNationalDirectDebitPaymentParams(PWPaymentParams extendedParams, String accountHolder, String accountNumber, String bankCode, String mandateId, String mandateDate) throws PWException;

	PWPaymentLocation createPaymentLocation(double latitude, double longitude, int zoom);

	PWPaymentParams createTokenPaymentParams(double amount, PWCurrency currency, String subject, String token) throws PWException;

	PWPaymentParams createTokenPaymentParams(String token, double amount, PWCurrency currency, String subject) throws PWException;

	PWPaymentParams createTokenPaymentParams(PWPaymentParams extendedParams, String token) throws PWException;
}
