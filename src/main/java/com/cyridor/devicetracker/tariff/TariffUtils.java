/*
 * Rounds a number to n significant figures by scaling with a power of ten; for example, 1234.5
 * with n=2 gives power -2, then 12.345, rounded to 12, then 1200.
 */
package com.cyridor.devicetracker.tariff;

public class TariffUtils {

	static public double roundToSignificantFigures(double num, int n) {
		// Zero is returned directly because log10 of zero is negative infinity.
		if (num == 0) {
			return 0;
		}

		double d = Math.ceil(Math.log10(num < 0 ? -num : num));
		int power = n - (int) d;

		double magnitude = Math.pow(10, power);
		long shifted = Math.round(num * magnitude);
		return shifted / magnitude;
	}
}
