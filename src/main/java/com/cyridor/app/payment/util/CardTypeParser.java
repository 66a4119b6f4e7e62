package com.cyridor.app.payment.util;

import java.util.Collection;

/**
 * Card brands told apart by the leading digits of the card number (the issuer prefix), with the
 * number lengths each brand issues and whether its numbers carry a Luhn check digit.
 */
public class CardTypeParser {

	public enum CardType {
		Visa(13, 19, true, "4"),
		MasterCard(16, 16, true, "51-55", "2221-2720"),
		AmericanExpress(15, 15, true, "34", "37"),
		Discover(16, 19, true, "6011", "622126-622925", "644-649", "65"),
		JCB(16, 19, true, "3528-3589"),
		DinersClub(14, 19, true, "300-305", "3095", "36", "38-39"),
		/**
		 * No brand matched. Its lengths accept no number, so the validator rejects it.
		 */
		Invalid(0, 0, false);

		private final int minLength;
		private final int maxLength;
		private final boolean luhn;
		/**
		 * Each entry is a prefix ("34") or an inclusive range of prefixes of one length ("51-55").
		 */
		private final String[] prefixes;

		CardType(int minLength, int maxLength, boolean luhn, String... prefixes) {
			this.minLength = minLength;
			this.maxLength = maxLength;
			this.luhn = luhn;
			this.prefixes = prefixes;
		}

		/**
		 * Whitespace in the number is ignored, so a number formatted by CardNumberFormatWatcher
		 * matches too. The brand is found from the prefix alone and is returned even when it is not
		 * among supportedTypes: CreditCardValidator then says "not supported" rather than "invalid
		 * number". Invalid when no brand's prefix matches.
		 */
		public static CardType getCardType(String number, Collection<CardType> supportedTypes) {
			String digits = number.replaceAll("\\s", "");
			for (CardType type : values()) {
				if (type.matches(digits)) {
					return type;
				}
			}
			return Invalid;
		}

		private boolean matches(String digits) {
			for (String prefix : prefixes) {
				int dash = prefix.indexOf('-');
				String low = dash < 0 ? prefix : prefix.substring(0, dash);
				String high = dash < 0 ? prefix : prefix.substring(dash + 1);
				if (digits.length() >= low.length()) {
					// Both bounds have the same number of digits, so comparing the strings compares
					// the numbers.
					String start = digits.substring(0, low.length());
					if (start.compareTo(low) >= 0 && start.compareTo(high) <= 0) {
						return true;
					}
				}
			}
			return false;
		}

		public int getMinLength() {
			return minLength;
		}

		public int getMaxLength() {
			return maxLength;
		}

		public boolean isLuhn() {
			return luhn;
		}
	}
}
