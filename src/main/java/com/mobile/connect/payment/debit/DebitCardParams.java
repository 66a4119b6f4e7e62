/*
 * Validates debit card input and writes it as string entries into the map of a wrapped
 * PWPaymentParams, and the getters read the same entries back. addDebitCardParams checks every
 * field before it creates the wrapper, so a failed check throws PWException and nothing is
 * written. Instances hold only a reference, so several wrappers over one params object see the
 * same values. mask blanks the CVV and trims the stored number to its last four characters.
 */
package com.mobile.connect.payment.debit;

import com.mobile.connect.exception.PWError;
import com.mobile.connect.exception.PWException;
import com.mobile.connect.payment.PWPaymentParams;

/**
 * Wrapper utility for the {@link PWPaymentParams} collection to work with debit card payment params.
 * 
 */
public class DebitCardParams implements IDebitCardParams {
	private static final String KEY_DC_CVV = "dc_cvv";
	private static final String KEY_DC_EXPIRYMONTH = "dc_month";
	private static final String KEY_DC_EXPIRYYEAR = "dc_year";
	private static final String KEY_DC_ISSUENUMBER = "dc_issuenumber";
	private static final String KEY_DC_NAME = "dc_name";
	private static final String KEY_DC_NUMBER = "dc_number";
	private static final String KEY_DC_STARTMONTH = "dc_start_month";
	private static final String KEY_DC_STARTYEAR = "dc_start_year";
	private static final String KEY_DC_TYPE = "dc_type";

	private PWPaymentParams _wrappedAround;

	private DebitCardParams(PWPaymentParams wrappedAround) {
		_wrappedAround = wrappedAround;
	}

	public static void addDebitCardParams(PWPaymentParams paymentParams,
			String accountHoldersName, PWDebitCardType debitCardType,
			String debitCardNumber, String debitCardyear, String debitCardMonth,
			String cvv) throws PWException {
		{
			PWException.checkNotNull(accountHoldersName,
					PWError._getPaymentParamAccountHolderError());
			PWException.checkArgument(accountHoldersName.length() > 0,
					PWError._getPaymentParamAccountHolderError());
		}

		{
			PWException.checkNotNull(debitCardNumber,
					PWError._getPaymentParamAccountNumberError());
			PWException.checkArgument(debitCardNumber.matches("[0-9-]+"),
					PWError._getPaymentParamAccountNumberError());

			// Dashes are stripped only after the pattern check, so "4111-1111" is stored as
			// "41111111". There is no length or Luhn check here, so an input made only of dashes
			// leaves an empty number.
			debitCardNumber = debitCardNumber.replace("-", "");
		}

		// Only the length of month and year is checked
		{
			// Because only the length is checked, "1a" passes as a month and "20xx" passes as a
			// year.
			PWException.checkNotNull(debitCardMonth,
					PWError._getPaymentParamCardMonthMalformedError());
			PWException.checkArgument(debitCardMonth.length() == 2,
					PWError._getPaymentParamCardMonthMalformedError());
		}

		{
			PWException.checkNotNull(debitCardyear,
					PWError._getPaymentParamCardYearMalformedError());
			PWException.checkArgument(debitCardyear.length() == 4,
					PWError._getPaymentParamCardYearMalformedError());
		}

		// The CVV is optional: null skips both checks, and otherwise it must be three or four
		// digits, so "12" or "12a4" throws.
		if (cvv != null) {
			PWException.checkArgument(cvv.matches("[0-9]+"),
					PWError._getPaymentParamInvalidCVVError());
			PWException.checkArgument(cvv.length() >= 3 && cvv.length() <= 4,
					PWError._getPaymentParamInvalidCVVError());
		}

		{
			// Checked last, so a null type reports the brand error only when every earlier field
			// has passed.
			PWException.checkNotNull(debitCardType,
					PWError._getPaymentParamInvalidDCBrand());
		}

		DebitCardParams toFill = DebitCardParams.wrapAround(paymentParams);

		// A missing CVV is stored as an empty string rather than left out of the map.
		if (cvv == null) {
			toFill.setCVV("");
		} else {
			toFill.setCVV(cvv);
		}
		toFill.setMonth(debitCardMonth);
		toFill.setType(debitCardType);
		toFill.setYear(debitCardyear);
		toFill.setNumber(debitCardNumber);
		toFill.setName(accountHoldersName);
	}

	/**
	 * Setter
	 */

	private void setCVV(String dc_cvv) {
		_wrappedAround.getParams().put(KEY_DC_CVV, dc_cvv);
	}

	private void setIssueNumber(String dc_issue_number) {
		_wrappedAround.getParams().put(KEY_DC_ISSUENUMBER, dc_issue_number);
	}

	private void setMonth(String dc_month) {
		_wrappedAround.getParams().put(KEY_DC_EXPIRYMONTH, dc_month);
	}

	private void setName(String name) {
		_wrappedAround.getParams().put(KEY_DC_NAME, name);
	}

	private void setNumber(String dc_number) {
		_wrappedAround.getParams().put(KEY_DC_NUMBER, dc_number);
	}

	private void setStartMonth(String dc_start_month) {
		_wrappedAround.getParams().put(KEY_DC_STARTMONTH, dc_start_month);
	}

	private void setStartYear(String year) {
		_wrappedAround.getParams().put(KEY_DC_STARTYEAR, year);
	}

	private void setType(PWDebitCardType dc_type) {
		_wrappedAround.getParams().put(KEY_DC_TYPE, dc_type.getIdentifier());
	}

	private void setYear(String dc_year) {
		_wrappedAround.getParams().put(KEY_DC_EXPIRYYEAR, dc_year);
	}

	/**
	 * Getters and wrap
	 */

	public static DebitCardParams wrapAround(PWPaymentParams paymentParams) {
		return new DebitCardParams(paymentParams);
	}

	@Override
	public String getCVV() {
		return _wrappedAround.getParams().get(KEY_DC_CVV);
	}

	@Override
	public String getExpiryMonth() {
		return _wrappedAround.getParams().get(KEY_DC_EXPIRYMONTH);
	}

	@Override
	public String getExpiryYear() {
		return _wrappedAround.getParams().get(KEY_DC_EXPIRYYEAR);
	}

	@Override
	public String getIssueNumber() {
		return _wrappedAround.getParams().get(KEY_DC_ISSUENUMBER);
	}

	@Override
	public String getName() {
		return _wrappedAround.getParams().get(KEY_DC_NAME);
	}

	@Override
	public String getNumber() {
		return _wrappedAround.getParams().get(KEY_DC_NUMBER);
	}

	@Override
	public String getStartMonth() {
		return _wrappedAround.getParams().get(KEY_DC_STARTMONTH);
	}

	@Override
	public String getStartYear() {
		return _wrappedAround.getParams().get(KEY_DC_STARTYEAR);
	}

	@Override
	public PWDebitCardType getType() {
		// Maps the stored identifier back to its enum constant, and yields null when it matches no
		// constant.
		return PWDebitCardType.getByIdentifier(_wrappedAround.getParams().get(
				KEY_DC_TYPE));
	}

	@Override
	public void mask() {
		// The CVV is cleared first, so it is blanked even when no number is stored.
		setCVV("");

		if (getNumber() == null) {
			return;
		}

		String ccNumber = getNumber();

		// Keeps only the last four characters, so "6759000000005" becomes "0005", while a number
		// of four or fewer characters is kept whole.
		setNumber(ccNumber.substring(ccNumber.length() > 4 ? ccNumber.length() - 4 : 0));
	}
}
