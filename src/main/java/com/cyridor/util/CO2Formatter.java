/*
 * Formats a long amount as kilograms by dividing it by 1000, with " kg" appended.
 */
package com.cyridor.util;

import java.text.DecimalFormat;

public class CO2Formatter{

	static DecimalFormat df2 = new DecimalFormat("0.00");
	static DecimalFormat df3 = new DecimalFormat("0.000");
	
	public static String formatAmount(long amount){
		double kiloGrams = ((double) amount) / 1000.0;
		// Amounts below 10 get three decimals so they don't show as zero. For example, 5 gives
		// 0.005 kg and 1234 gives 1.23 kg.
		if(amount < 10)
			return df3.format(kiloGrams) + " kg";
		else
			return df2.format(kiloGrams) + " kg";
	}

}
