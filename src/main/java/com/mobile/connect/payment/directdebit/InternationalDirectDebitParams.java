/*
 * Validates direct debit data built on an IBAN and an optional BIC, normalises it, and stores it
 * as string entries in the map of a wrapped PWPaymentParams. The two addDirectDebitParams
 * overloads take different inputs. One takes the holder, bank country and bank name, and the other
 * takes the mandate ID, due date and signature date. Both clean the IBAN and run validateIBAN
 * before anything is written. The getters read the same entries back, and mask reduces the stored
 * IBAN to its last four characters.
 */
package com.mobile.connect.payment.directdebit;

import com.mobile.connect.exception.PWError;
import com.mobile.connect.exception.PWException;
import com.mobile.connect.payment.PWPaymentParams;
import com.mobile.connect.payment.PaymentParams;

import java.math.BigInteger;

/**
 * Represents a IBAN / BIC pair DirectDebit params.
 * 
 */
public final class InternationalDirectDebitParams implements
		IInternationalDirectDebitParams {

	/**
	 * The name, bank name and bank country keys match those of NationalDirectDebitParams, so both
	 * wrappers over one params object share those entries.
	 */
	protected static final String KEY_DD_NAME = "dd_name";
	private static final String KEY_DD_IBAN = "dd_iban";
	private static final String KEY_DD_BIC = "dd_bic";
	private static final String KEY_DD_MANDATE_ID = "dd_mandate_id";
	private static final String KEY_DD_DUE_DATE = "dd_due_date";
	private static final String KEY_DD_DATE_OF_SIGNATURE = "dd_date_of_signature";

	protected static final String KEY_DD_BANK_NAME = "dd_bank_name";
	private static final String KEY_DD_BANK_COUNTRY = "dd_bank_country";

	private PWPaymentParams _wrappedAround;

	private InternationalDirectDebitParams(PWPaymentParams wrappedAround) {
		_wrappedAround = wrappedAround;
	}

	/**
	 * Adds direct debit params to the given params objects and also verifies
	 * the input.
	 * 
	 * @param paymentParams
	 *            Params where the values should be added to.
	 * @param holder
	 *            Name of the bank account holder
	 * @param iban
	 *            The IBAN number
	 * @param bic
	 *            The SWIFT/BIC number (may be empty)
	 * @throws PWException
	 */
	public static void addDirectDebitParams(PWPaymentParams paymentParams,
			String holder, String iban, String bic, String bankCountryCode,
			String bankName) throws PWException {
		{
			PWException.checkNotNull(holder,
					PWError._getPaymentParamAccountHolderError());
			PWException.checkArgument(holder.length() > 0,
					PWError._getPaymentParamAccountHolderError());
		}

		{ // Check IBAN account number
			PWException.checkNotNull(iban,
					PWError._getPaymentParamAccountNumberError());
			// The pattern runs before cleaning, so spaces and lowercase letters fail here even
			// though cleanIban would remove or uppercase them.
			PWException.checkArgument(iban.matches("[0-9A-Z-]+"),
					PWError._getPaymentParamAccountNumberError());

			iban = cleanIban(iban);

			// Catches input made only of dashes, which passes the pattern but cleans to an empty
			// string.
			PWException.checkArgument(iban.length() > 0,
					PWError._getPaymentParamAccountNumberError());

			PWException.checkArgument(validateIBAN(iban),
					PWError._getPaymentParamAccountNumberError());
		}

		{ // Check BIC/SWIFT bank code
			PWException.checkNotNull(bic, PWError._getPaymentParamBankCodeError());
			// An empty BIC passes this pattern and the length check below, so the BIC may be empty
			// but not null.
			PWException
					.checkArgument(bic.matches("[0-9A-Z-]*"),
							PWError._getPaymentParamBankCodeError());

			bic = cleanBic(bic);

			// After cleaning, only lengths 0, 8 and 11 are accepted, so "ABCDEFGH" passes and
			// "ABCDEFG" throws. Here | acts like || because each operand is a plain comparison.
			PWException.checkArgument(bic.length() == 0 | bic.length() == 8
					| bic.length() == 11, PWError
					._getPaymentParamBankCodeError());
		}

		InternationalDirectDebitParams toFill = InternationalDirectDebitParams
				.wrapAround(paymentParams);

		toFill.setName(holder);
		toFill.setIBAN(iban);
		toFill.setBIC(bic);
		// The bank country code is stored as given, with no check, while a null bank name becomes
		// an empty string.
		toFill.setBankCountryCode(bankCountryCode);
		if (bankName != null) {
			toFill.setBankName(bankName);
		} else {
			toFill.setBankName("");
		}
	}

	/**
	 * Both cleaners drop spaces and dashes and uppercase the rest, so "gb12 ab-34" becomes
	 * "GB12AB34".
	 */
	private static String cleanBic(String dirtyBic) {
		return dirtyBic.replace(" ", "").replace("-", "").toUpperCase();
	}

	private static String cleanIban(String dirtyIban) {
		return dirtyIban.replace(" ", "").replace("-", "").toUpperCase();
	}

	/**
	 * setter methods
	 */

	private void setBIC(String bic) {
		_wrappedAround.getParams().put(KEY_DD_BIC, bic);
	}

	private void setBankCountryCode(String bankCountryCode) {
		_wrappedAround.getParams().put(KEY_DD_BANK_COUNTRY, bankCountryCode);
	}

	private void setBankName(String bankName) {
		_wrappedAround.getParams().put(KEY_DD_BANK_NAME, bankName);
	}

	private void setDateOfSignature(String dateOfSignature) {
		_wrappedAround.getParams().put(KEY_DD_DATE_OF_SIGNATURE, dateOfSignature);
	}

	private void setDueDate(String dueDate) {
		_wrappedAround.getParams().put(KEY_DD_DUE_DATE, dueDate);
	}

	private void setIBAN(String iban) {
		_wrappedAround.getParams().put(KEY_DD_IBAN, iban);
	}

	private void setMandateId(String mandateId) {
		_wrappedAround.getParams().put(KEY_DD_MANDATE_ID, mandateId);
	}

	private void setName(String name) {
		_wrappedAround.getParams().put(KEY_DD_NAME, name);
	}

	/**
	 * Checks the IBAN with the mod-97 check.
	 */
	public static boolean validateIBAN(String iban) {
		// The IBAN needs more than the country code and check digits, so four or fewer characters
		// fail before any substring call.
		if (iban.length() <= 4) {
			return false;
		}

		String countryCode = iban.substring(0, 2);
		String checkDigits = iban.substring(2, 4);

		// Moves the first four characters to the end, so "XY12ABC3" becomes "ABC3XY12".
		String restructuredIBAN = iban.substring(4) + countryCode + checkDigits;

		// Replace each letter in the string with two digits,
		// thereby expanding the string, where A = 10, B = 11, ...,
		// Z = 35
		StringBuilder replacedIban = new StringBuilder();
		for (int ii = 0; ii < restructuredIBAN.length(); ii++) {
			int letter = restructuredIBAN.charAt(ii);
			// "XY" becomes "3334". Any other character is copied unchanged, so one that is neither
			// A–Z nor a digit, such as a lowercase letter, makes the BigInteger constructor below
			// throw NumberFormatException.
			if (letter >= 'A' && letter <= ('Z')) {
				letter = letter - 'A' + 10;
				replacedIban.append(letter);
			} else {
				replacedIban.append(restructuredIBAN.charAt(ii));
			}
		}

		// Interpret the string as a decimal integer and compute
		// the remainder of that number on division by 97
		BigInteger toCheck = new BigInteger(replacedIban.toString());

		int result = toCheck.mod(new BigInteger("97")).intValue();

		return (result == 1);
	}

	/**
	 * Getters and wrap
	 */

	public static InternationalDirectDebitParams wrapAround(
			PWPaymentParams paymentParams) {
		return new InternationalDirectDebitParams(paymentParams);
	}

	@Override
	public String getBIC() {
		return _wrappedAround.getParams().get(KEY_DD_BIC);
	}

	@Override
	public String getBankCountryCode() {
		return _wrappedAround.getParams().get(KEY_DD_BANK_COUNTRY);
	}

	@Override
	public String getBankName() {
		return _wrappedAround.getParams().get(KEY_DD_BANK_NAME);
	}

	public String getDateOfSignature() {
		return _wrappedAround.getParams().get(KEY_DD_DATE_OF_SIGNATURE);
	}

	public String getDueDate() {
		return _wrappedAround.getParams().get(KEY_DD_DUE_DATE);
	}

	@Override
	public String getIBAN() {
		return _wrappedAround.getParams().get(KEY_DD_IBAN);
	}

	public String getMandateID() {
		return _wrappedAround.getParams().get(KEY_DD_MANDATE_ID);
	}

	@Override
	public String getName() {
		return _wrappedAround.getParams().get(KEY_DD_NAME);
	}

	@Override
	public void mask() {
		// Only the IBAN is masked, and the BIC, holder and other entries stay as stored.
		if (getIBAN() == null) {
			return;
		}

		String iban = getIBAN();

		// Keeps the last four characters, so "XY1234567890" becomes "7890", while an IBAN of four
		// or fewer characters is kept whole.
		setIBAN(iban.substring(iban.length() > 4 ? iban.length() - 4 : 0));
	}

	/**
	 * Adds international direct debit params to the given paymentparams.
	 * 
	 * @throws PWException
	 */
	public static void addDirectDebitParams(PaymentParams paymentParams,
			String iban, String bic, String accountholder, String mandateID,
			String dueDate, String dateOfSignature) throws PWException {
		{
			// This overload cleans before the pattern check, so spaces, dashes and lowercase
			// letters are accepted, and it reports its own IBAN error rather than the account
			// number error.
			PWException.checkNotNull(iban,
					PWError._getPaymentParamsInvalidIBANError());
			String processedIBAN = InternationalDirectDebitParams.cleanIban(iban);
			PWException.checkArgument(processedIBAN.matches("[0-9A-Z]*"),
					PWError._getPaymentParamsInvalidIBANError());
			// An empty cleaned IBAN passes the * pattern but fails here, because validateIBAN
			// rejects four or fewer characters.
			PWException.checkArgument(
					InternationalDirectDebitParams.validateIBAN(processedIBAN),
					PWError._getPaymentParamsInvalidIBANError());
			iban = processedIBAN;
		}
		// A null BIC skips validation and is passed on as null, and accountholder, mandateID,
		// dueDate and dateOfSignature are stored with no checks.
		if (bic != null) {
			String processedBIC = InternationalDirectDebitParams.cleanBic(bic);
			PWException.checkArgument(processedBIC.matches("[0-9A-Z-]*"),
					PWError._getPaymentParamsInvalidBICError());
			PWException.checkArgument(processedBIC.length() == 0
					| processedBIC.length() == 8 | processedBIC.length() == 11,
					PWError._getPaymentParamsInvalidBICError());
			bic = processedBIC;
		}

		InternationalDirectDebitParams ddParams = InternationalDirectDebitParams
				.wrapAround(paymentParams);
		ddParams.setIBAN(iban);
		ddParams.setName(accountholder);
		ddParams.setBIC(bic);
		ddParams.setMandateId(mandateID);
		ddParams.setDueDate(dueDate);
		ddParams.setDateOfSignature(dateOfSignature);
	}
}
