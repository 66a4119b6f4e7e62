/*
 * Checks the fields of a card entry form: holder name, card number, expiry date and security code.
 * Each check clears or sets an error on its EditText and returns false at the first rule the value
 * breaks. validate runs all four so every bad field shows its error at once. The card-number check
 * uses the length limits, Luhn flag and supported set for the detected card type, and the expiry
 * check compares the end of the given month with the current time.
 */
package com.cyridor.app.payment.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.widget.EditText;

import com.cyridor.app.R;
import com.cyridor.app.payment.util.CardTypeParser.CardType;

import java.util.Calendar;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("ResourceAsColor")
public class CreditCardValidator {

    private static final String TAG = CreditCardValidator.class.getSimpleName();

    /**
     * Only CardType.Invalid is rejected; every other type passes.
     */
    public static boolean isValidCardType(Context ctx, EditText editText, CardType cardType) {
        boolean valid = true;

        if (cardType == CardType.Invalid) {
            valid = false;
            editText.setError(ctx.getString(R.string.card_number_invalid_number));
        }

        return valid;

    }

    /**
     * An empty value, or one Long.parseLong rejects, such as text with non-digits or more digits
     * than a long holds, fails instead of throwing.
     */
    public static boolean luhnCheck(String number) {
        if (TextUtils.isEmpty(number)) {
            return false;
        } else {
            try {
                return luhnCheck(Long.parseLong(number));
            } catch (NumberFormatException e) {
                return false;
            }
        }
    }


    public static boolean validate(Context ctx, EditText editText_name, EditText editText_creditcardNumber,
                                   EditText editText_expDate, EditText editText_checkNumber, CardType cardType,
                                   Collection<CardType> collection) {

        boolean valid = true;

        if (!validateName(ctx, editText_name)) {
            valid = false;
        }
        // Each check is called before the && valid test, so all four always run and each field
        // gets its own error even after an earlier one failed.
        if (!validateCreditCardNumber(ctx, editText_creditcardNumber, cardType, collection) && valid) {
            valid = false;
        }
        if (!validateDate(ctx, editText_expDate) && valid) {
            valid = false;
        }
        if (!validateCheckNumber(ctx, editText_checkNumber, cardType) && valid) {
            valid = false;
        }

        return valid;

    }


    public static boolean validateCheckNumber(Context ctx, EditText editText, CardType cardType) {
        editText.setError(null);

        if (validateIsEmpty(editText.getText().toString())) {
            editText.setError(ctx.getString(R.string.card_empty_field));
            return false;
        }

        // Any value of three or more characters passes.
        if (editText.getText().length() < 3) {
            editText.setError(ctx.getString(R.string.card_cvv_invalid_number));
            return false;
        }

        return true;

    }


    public static boolean validateCreditCardNumber(Context ctx, EditText editText, CardType cardType,
                                                   Collection<CardType> supportedCardtypes) {

        editText.setError(null);

        if (validateIsEmpty(editText.getText().toString())) {
            editText.setError(ctx.getString(R.string.card_empty_field));
            return false;
        }

        // Spaces from the formatted entry are removed before the digits are counted.
        String ccNumber = editText.getText().toString().replaceAll("\\s", "");

        // A type with one fixed length needs exactly that length, so min and max both 15 rejects
        // 16 digits.
        if (cardType.getMinLength() == cardType.getMaxLength()) {
            if (cardType.getMaxLength() != ccNumber.length()) {
                editText.setError(ctx.getString(R.string.card_number_invalid_number));
                return false;
            }
        }

        if (ccNumber.length() < cardType.getMinLength() || ccNumber.length() > cardType.getMaxLength()) {
            editText.setError(ctx.getString(R.string.card_number_invalid_number));
            return false;
        }


        // A wrong length is reported before an unsupported type, and both before a failed Luhn
        // check.
        if (!supportedCardtypes.contains(cardType)) {
            editText.setError(ctx.getString(R.string.card_not_supported));
            return false;
        }

        if (cardType.isLuhn() && !luhnCheck(ccNumber)) {

            editText.setError(ctx.getString(R.string.card_number_invalid_number));
            return false;
        }

        return true;
    }


    public static boolean validateDate(Context ctx, EditText editText) {

        editText.setError(null);
        String expDate = editText.getText().toString();

        if (validateIsEmpty(expDate)) {
            editText.setError(ctx.getString(R.string.card_empty_field));
            return false;
        }

        // Exactly five characters are required because validateDateFormat alone also accepts
        // partial entries.
        if (editText.getText().toString().length() != 5 || !validateDateFormat(editText.getText().toString())) {
            editText.setError(ctx.getString(R.string.card_date_invalid_date));
            return false;
        }

        String month = editText.getText().toString().substring(0, 2);
        String year = editText.getText().toString().substring(3, 5);

        boolean error = false;
        Calendar cal = Calendar.getInstance();
        Calendar expDateCal = Calendar.getInstance();

        try {
            // Calendar months are zero-based, so "03" sets MONTH to 2.
            expDateCal.set(Calendar.MONTH, Integer.parseInt(month) - 1);
        } catch (NumberFormatException e) {
            error = true;
            editText.setError(ctx.getString(R.string.card_date_invalid_format));
        }

        try {
            // Only two year digits are typed, so the century comes from the first two digits of
            // the current year: a year starting with 2 and 0 gives 1000*2 + 100*0 = 2000, and "27"
            // becomes 2027.
            expDateCal.set(
                    Calendar.YEAR,
                    Integer.parseInt(year)
                            + (1000 * Character.getNumericValue(Integer.toString(cal.get(Calendar.YEAR)).charAt(0)))
                            + (100 * Character.getNumericValue(Integer.toString(cal.get(Calendar.YEAR)).charAt(1))));

        } catch (NumberFormatException e) {
            error = true;
            editText.setError(ctx.getString(R.string.card_date_invalid_format));
        }

        if (error) {
            return false;
        }

        // Moving to the last day of the month at 23:59 keeps a card valid through the whole of its
        // expiry month.
        expDateCal.set(Calendar.DATE, expDateCal.getActualMaximum(Calendar.DATE));
        expDateCal.set(Calendar.HOUR_OF_DAY, 23);
        expDateCal.set(Calendar.MINUTE, 59);

        if (expDateCal.before(cal)) {
            editText.setError(ctx.getString(R.string.card_date_invalid_date));
            return false;
        }

        return true;

    }

    public static boolean validateDateFormat(String expDate) {
        // Accepts months 01 to 09 or 10 to 12, optionally followed by a slash and up to two
        // digits; the lookaheads also let partial input such as "1" or "12/" match.
        Pattern pattern = Pattern.compile("((^0(?![^1-9])[1-9]?)|(^1(?![^012])[012]?))(?![^\\/])\\/?[0-9]{0,2}$");
        Matcher matcher = pattern.matcher(expDate);
        return matcher.find();
    }

    private static boolean validateIsEmpty(String fieldValue) {
        return TextUtils.isEmpty(fieldValue);
    }


    public static boolean validateName(Context ctx, EditText editText) {
        if (validateIsEmpty(editText.getText().toString())) {
            editText.setError(ctx.getString(R.string.card_empty_field));
            return false;
        }

        return true;
    }


    /**
     * Doubles every second digit counting from the rightmost, starting with the one just left of
     * it, which are the digits whose index parity matches the length's. A doubled digit over 9
     * loses 9, the same as adding its two digits. For 18 the length is 2, so index 0 is doubled to
     * 2, and adding 8 gives 10, which passes.
     */
    public static boolean luhnCheck(long number) {
        String ccNumber = String.valueOf(number);
        int digits = ccNumber.length();
        int oddOrEvent = digits & 1;
        long sum = 0;
        for (int count = 0; count < digits; count++) {
            int digit = 0;
            digit = Integer.parseInt(ccNumber.substring(count, (count + 1)));
            if (((count & 1) ^ oddOrEvent) == 0) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
        }
        if (sum % 10 == 0) return true;
        return false;
    }

}
