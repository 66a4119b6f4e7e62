package com.mobile.connect.payment.credit;

import com.mobile.connect.exception.PWError;
import com.mobile.connect.exception.PWException;
import com.mobile.connect.payment.PWPaymentParams;

/**
 * Wrapper utility for the {@link PWPaymentParams} collection to work with credit card payment params.
 * 
 */
public class CreditCardParams implements ICreditCardParams {
	private static final String KEY_CC_CVV = "cc_cvv";
	private static final String KEY_CC_MONTH = "cc_month";
	private static final String KEY_CC_NAME = "cc_name";
	private static final String KEY_CC_NUMBER = "cc_number";
	private static final String KEY_CC_TYPE = "cc_type";
	private static final String KEY_CC_YEAR = "cc_year";

	/**
	 * Luhn doubling with the two digits of the product summed, indexed by the original digit: 7
	 * doubles to 14, and 1 + 4 gives 5 at index 7.
	 */
	private static int[] LUHN_DOUBLE_MAPPING = new int[] { 0, 2, 4, 6, 8, 1, 3,
			5, 7, 9 };

	/**
	 * The wrapped params hold the values; every getter reads the current map entry, so changes
	 * made elsewhere show up here.
	 */
	private PWPaymentParams _wrappedAround;

	private CreditCardParams(PWPaymentParams wrappedAround) {
		_wrappedAround = wrappedAround;
	}

	/**
	 * Adds (credit) card params to the given params objects and also verifies the input.
	 * 
	 * @param paymentParams
	 *            Params where the values should be added to.
	 * @param name
	 *            Name of the credit card holder
	 * @param cardType
	 *            the credit card type
	 * @param ccNumber
	 *            The actual card number, may contain dashes which will be removed.
	 * @param ccYear
	 *            exactly 4 digit en year
	 * @param ccMonth
	 *            exactly 2 digit en month
	 * @param cvv
	 *            3- or 4-digit number
	 * @throws PWException
	 */
	public static void addCreditCardParams(PWPaymentParams paymentParams,
			String name, PWCreditCardType cardType, String ccNumber,
			String ccYear, String ccMonth, String cvv) throws PWException {
		{
			// Every check runs before anything is written, so a PWException leaves paymentParams
			// unchanged. An empty name is rejected, a name of only spaces is not.
			PWException.checkNotNull(name,
					PWError._getPaymentParamAccountHolderError());
			PWException.checkArgument(name.length() > 0,
					PWError._getPaymentParamAccountHolderError());
		}

		{
			PWException.checkNotNull(ccNumber,
					PWError._getPaymentParamAccountNumberError());
			PWException.checkArgument(ccNumber.matches("[0-9-]+"),
					PWError._getPaymentParamAccountNumberError());

			// The 12 to 19 limit counts digits only, so "1234-5678" counts as 8.
			ccNumber = ccNumber.replace("-", "");
			PWException
					.checkArgument(
							ccNumber.length() >= 12 && ccNumber.length() <= 19,
							PWError._getPaymentParamAccountNumberError());

			PWException.checkArgument(checkLuhn(ccNumber),
					PWError._getPaymentParamAccountNumberError());
		}

		{
			PWException.checkNotNull(ccMonth,
					PWError._getPaymentParamCardMonthMalformedError());
			PWException.checkArgument(ccMonth.length() == 2,
					PWError._getPaymentParamCardMonthMalformedError());
		}

		{
			PWException.checkNotNull(ccYear,
					PWError._getPaymentParamCardYearMalformedError());
			PWException.checkArgument(ccYear.length() == 4,
					PWError._getPaymentParamCardYearMalformedError());
		}

		if (cvv != null) {
			PWException.checkArgument(cvv.matches("[0-9]+"),
					PWError._getPaymentParamInvalidCVVError());
			PWException.checkArgument(cvv.length() >= 3 && cvv.length() <= 4,
					PWError._getPaymentParamInvalidCVVError());
		}

		{
			PWException.checkNotNull(cardType,
					PWError._getPaymentParamInvalidCCBrand());
		}

		CreditCardParams toFill = CreditCardParams.wrapAround(paymentParams);

		// A missing CVV is stored as an empty string, so the CVV key is always present after a
		// successful call.
		if (cvv == null) {
			toFill.setCCCVV("");
		} else {
			toFill.setCCCVV(cvv);
		}
		toFill.setCCMonth(ccMonth);
		toFill.setCCType(cardType);
		toFill.setCCYear(ccYear);
		toFill.setCCNumber(ccNumber);
		toFill.setName(name);
	}

	/**
	 * Checks the card number with the Luhn algorithm.
	 */
	public static boolean checkLuhn(String cardNumber) {
		// Digits are counted from the right, so the check digit sits at index 0 and odd indexes
		// are doubled. For "18", the reversed "81" gives 8 + LUHN_DOUBLE_MAPPING[1] = 8 + 2 = 10,
		// which passes.
		int total = 0;

		// remove all characters which are not digits between 0 and 9
		cardNumber = cardNumber.replaceAll("[^0-9]", "");

		int len = cardNumber.length();

		// Input with no digits at all fails, instead of totalling 0 and passing.
		if (len == 0) {
			return false;
		}

		String reverseNumber = new StringBuffer(cardNumber).reverse()
				.toString();

		for (int i = 0; i < reverseNumber.length(); i++) {
			int digit = Character.digit(reverseNumber.charAt(i), 10);
			if (i % 2 == 1) {
				// double every other digit
				digit = LUHN_DOUBLE_MAPPING[digit];
			}
			total += digit;
		}

		if (total % 10 == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Setter methods
	 */

	private void setCCCVV(String cvv) {
		_wrappedAround.getParams().put(KEY_CC_CVV, cvv);
	}

	private void setCCMonth(String ccMonth) {
		_wrappedAround.getParams().put(KEY_CC_MONTH, ccMonth);
	}

	private void setCCNumber(String ccNumber) {
		_wrappedAround.getParams().put(KEY_CC_NUMBER, ccNumber);
	}

	private void setCCType(PWCreditCardType cact) {
		// The identifier is stored rather than the enum name; getCCType maps it back.
		_wrappedAround.getParams().put(KEY_CC_TYPE, cact.getIdentifier());
	}

	private void setCCYear(String ccYear) {
		_wrappedAround.getParams().put(KEY_CC_YEAR, ccYear);
	}

	private void setName(String name) {
		_wrappedAround.getParams().put(KEY_CC_NAME, name);
	}

	/**
	 * Getters and wrap
	 */

	public static CreditCardParams wrapAround(PWPaymentParams paymentParams) {
		return new CreditCardParams(paymentParams);
	}

	@Override
	public String getCCCVV() {
		return _wrappedAround.getParams().get(KEY_CC_CVV);
	}

	@Override
	public String getCCMonth() {
		return _wrappedAround.getParams().get(KEY_CC_MONTH);
	}

	@Override
	public String getCCNumber() {
		return _wrappedAround.getParams().get(KEY_CC_NUMBER);
	}

	@Override
	public PWCreditCardType getCCType() {
		// Returns null when the stored identifier is missing or unknown.
		return PWCreditCardType.getByIdentifier(_wrappedAround.getParams().get(
				KEY_CC_TYPE));
	}

	@Override
	public String getCCYear() {
		return _wrappedAround.getParams().get(KEY_CC_YEAR);
	}

	@Override
	public String getName() {
		return _wrappedAround.getParams().get(KEY_CC_NAME);
	}

	@Override
	public void mask() {
		// The CVV is cleared even when no card number is stored.
		setCCCVV("");

		if (getCCNumber() == null) {
			return;
		}

		String ccNumber = getCCNumber();

		// Keeps the last four characters, so "123456789" becomes "6789"; a number of four or fewer
		// characters stays whole.
		setCCNumber(ccNumber.substring(ccNumber.length() > 4 ? ccNumber
				.length() - 4 : 0));
	}
}
