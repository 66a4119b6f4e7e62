/*
 * Validates a domestic bank account given as holder, account number, bank code and two-character
 * country code, and stores the cleaned values as string entries in the map of a wrapped
 * PWPaymentParams. addDirectDebitParams runs every check before it creates the wrapper, so a
 * PWException leaves the map untouched. The getters read the same entries back, and mask shortens
 * the stored account number.
 */
package com.mobile.connect.payment.directdebit;

import com.mobile.connect.exception.PWError;
import com.mobile.connect.exception.PWException;
import com.mobile.connect.payment.PWPaymentParams;

/**
 * DirectDebit params which work for a single country
 * 
 */
public final class NationalDirectDebitParams implements
		INationalDirectDebitParams {

	/**
	 * The holder, bank country and bank name keys match those of InternationalDirectDebitParams,
	 * so both wrappers over one params object share those entries.
	 */
	protected static final String KEY_DD_NAME = "dd_name";
	private static final String KEY_DD_BANK_COUNTRY = "dd_bank_country";
	private static final String KEY_DD_BANK_IDENTIFIER = "dd_bank_identifier";
	private static final String KEY_DD_BANK_ACCOUNT = "dd_account_number";

	protected static final String KEY_DD_BANK_NAME = "dd_bank_name";

	/**
	 * Only the reference to the params object is held, and all values live in its map.
	 */
	private PWPaymentParams _wrappedAdound;

	private NationalDirectDebitParams(PWPaymentParams wrappedAround) {
		_wrappedAdound = wrappedAround;
	}

	/**
	 * Adds direct debit params to the given params objects and also verifies
	 * the input.
	 * 
	 * @param paymentParams
	 *            Params where the values should be added to.
	 * @param holder
	 *            Name of the bank account holder
	 * @param bankAccountNumber
	 *            Bank account number
	 * @param bankCode
	 *            Bank code number
	 * @throws PWException
	 */
	public static void addDirectDebitParams(PWPaymentParams paymentParams,
			String holder, String bankAccountNumber, String bankCode,
			String bankCountryCode, String bankName) throws PWException {
		{
			PWException.checkNotNull(holder,
					PWError._getPaymentParamAccountHolderError());
			PWException.checkArgument(holder.length() > 0,
					PWError._getPaymentParamAccountHolderError());
		}

		{ // Check holder account number
			PWException.checkNotNull(bankAccountNumber,
					PWError._getPaymentParamAccountNumberError());
			PWException.checkArgument(bankAccountNumber.matches("[0-9-]+"),
					PWError._getPaymentParamAccountNumberError());

			// Dashes are removed after the digit pattern passes, so "123-456" is stored as
			// "123456".
			bankAccountNumber = bankAccountNumber.replace("-", "");

			// Rejects input made only of dashes, such as "--", which matches the pattern but
			// cleans to an empty string.
			PWException.checkArgument(bankAccountNumber.length() > 0,
					PWError._getPaymentParamAccountNumberError());
		}

		{ // Check holder bank code

			PWException.checkNotNull(bankCode,
					PWError._getPaymentParamBankCodeError());
			PWException.checkArgument(bankCode.matches("[0-9-]+"),
					PWError._getPaymentParamBankCodeError());

			// Same cleaning as the account number: "100-500-00" is stored as "10050000", and a
			// code made only of dashes fails the next check.
			bankCode = bankCode.replace("-", "");

			PWException.checkArgument(bankCode.length() > 0,
					PWError._getPaymentParamBankCodeError());
		}

		{
			PWException.checkNotNull(bankCountryCode,
					PWError._getPaymentParamCountryCodeError());
			// Only the length is checked, so any two characters, such as "12", pass as a country
			// code.
			PWException.checkArgument(bankCountryCode.length() == 2,
					PWError._getPaymentParamCountryCodeError());
		}

		NationalDirectDebitParams toFill = NationalDirectDebitParams
				.wrapAround(paymentParams);

		toFill.setName(holder);
		toFill.setBankIdentifier(bankCode);
		toFill.setBankAccountNumber(bankAccountNumber);
		toFill.setBankCountryCode(bankCountryCode);
		// The bank name is the only input that may be null, and null is stored as an empty string.
		if (bankName != null) {
			toFill.setBankName(bankName);
		} else {
			toFill.setBankName("");
		}
	}

	/**
	 * Setter
	 */
	private void setBankAccountNumber(String bankAccountNumber) {
		_wrappedAdound.getParams().put(KEY_DD_BANK_ACCOUNT, bankAccountNumber);
	}

	private void setBankCountryCode(String bankCountryCode) {
		_wrappedAdound.getParams().put(KEY_DD_BANK_COUNTRY, bankCountryCode);
	}

	private void setBankIdentifier(String bankCode) {
		_wrappedAdound.getParams().put(KEY_DD_BANK_IDENTIFIER, bankCode);
	}

	private void setBankName(String bankName) {
		_wrappedAdound.getParams().put(KEY_DD_BANK_NAME, bankName);
	}

	private void setName(String accountHolder) {
		_wrappedAdound.getParams().put(KEY_DD_NAME, accountHolder);
	}

	/**
	 * Getters and wrap
	 */

	public static NationalDirectDebitParams wrapAround(
			PWPaymentParams paymentParams) {
		return new NationalDirectDebitParams(paymentParams);
	}

	@Override
	public String getBankAccountNumber() {
		return _wrappedAdound.getParams().get(KEY_DD_BANK_ACCOUNT);
	}

	@Override
	public String getBankCountryCode() {
		return _wrappedAdound.getParams().get(KEY_DD_BANK_COUNTRY);
	}

	@Override
	public String getBankIdentifier() {
		return _wrappedAdound.getParams().get(KEY_DD_BANK_IDENTIFIER);
	}

	@Override
	public String getBankName() {
		return _wrappedAdound.getParams().get(KEY_DD_BANK_NAME);
	}

	@Override
	public String getName() {
		return _wrappedAdound.getParams().get(KEY_DD_NAME);
	}

	@Override
	public void mask() {
		// Only the account number is masked, and the bank code and holder stay in full.
		if (getBankAccountNumber() == null) {
			return;
		}

		String bankAccountNumber = getBankAccountNumber();

		// Keeps the last four characters, so "1234567890" becomes "7890", while four or fewer
		// characters are kept whole.
		setBankAccountNumber(bankAccountNumber
				.substring(bankAccountNumber.length() > 4 ? bankAccountNumber
						.length() - 4 : 0));
	}
}
