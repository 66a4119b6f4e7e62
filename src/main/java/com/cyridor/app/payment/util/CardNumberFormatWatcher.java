package com.cyridor.app.payment.util;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Shows a card number in groups of four digits: "4111111111111111" becomes "4111 1111 1111 1111".
 * Works like CardDateFormatWatcher, with a space every fifth character instead of a slash every
 * third. Callers strip the spaces before using the number.
 */
public class CardNumberFormatWatcher implements TextWatcher {

	private final static char space = ' ';

	@Override
	public void afterTextChanged(Editable s) {

		/* drop every space that is not after a group of four digits, and a trailing space */

		int i = 0;
		while (i < s.length()) {
			// A space survives only at index 4, 9, 14… ((i + 1) divisible by 5) and never as the
			// last character. Deleting shifts the text, so i advances only when nothing was removed.
			if (space == s.charAt(i) && (((i + 1) % 5) != 0 || (i + 1) == s.length())) {
				s.delete(i, i + 1);
			} else {
				i++;
			}
		}

		/* put a space in front of a digit standing where a space belongs */
		String digits = "0123456789";
		// "41111" becomes "4111 1", and a trailing "4111 " becomes "4111". Edits made here fire this
		// watcher again.
		for (i = 4; i < s.length(); i += 5) {
			if (digits.indexOf(s.charAt(i)) >= 0) {
				s.insert(i, " ");
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {


	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {


	}
}
