/*
 * Turns long amounts into major units by dividing by 1000.
 */
package com.cyridor.util;

import java.text.DecimalFormat;

public class PriceFormatter{

	/**
	 * With 12340, df gives "12.34" and dfOptionalDecimals gives "12.34". With 12500, the second
	 * gives "12.5", and with 12000 it gives "12".
	 */
	static DecimalFormat df = new DecimalFormat("0.00");
	static DecimalFormat dfOptionalDecimals = new DecimalFormat("0.##");
	public static String formatAmount(long amount){
		double major = ((double) amount) / 1000.0;
		return df.format(major);
	}

	public static String formatAmountOptionalDeciamal(long amount){
		double major = ((double) amount) / 1000.0;
		return dfOptionalDecimals.format(major);
	}
	
	public static String formatAmountToDecimal(long amount){
		double major = ((double) amount) / 1000.0;
		// Math.floor rounds down, so 12999 gives "12" and -500 gives "-1".
		return Integer.toString((int)Math.floor(major));
	}
	
	public static String formatAmount(long amount, String currency){
		// A non-null currency is prefixed with a space, for example "EUR 12.34".
		if(currency != null)
			return currency + " " + formatAmount(amount);
		else
			return formatAmount(amount);
	}
}
