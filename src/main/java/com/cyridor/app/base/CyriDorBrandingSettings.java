/*
 * Keeps app colors as mutable static hex strings and turns them into Android color ints each time
 * a getter is called. Because nothing is cached, a value assigned to a field takes effect on the
 * next getter call.
 */
package com.cyridor.app.base;

import android.graphics.Color;

public class CyriDorBrandingSettings {
	/**
	 * Public and static so other code can overwrite it at runtime; the matching getter parses
	 * whatever value is current.
	 */
	public static String backgroundColor = "#888888";
	
	public static String backgroundDarkColor = "#888888";
	
	public static String textTitleColor = "#888888";
	
	public static String formatDayOfMonth = "#888888";
	
	public static String signal_color1 = "#888888";
	public static String signal_color2 = "#888888";
	
	public static String signal1 = "#888888";
	public static String signal2 = "#888888";
	public static String signal3 = "#888888";
	
	// Expands the short "#rgb" form to "#rrggbb" before parsing
	private static int toColorInt(String str){
        // Only a four-character string starting with '#' is expanded, so "#1af" becomes "#11aaff".
        // Other strings go to parseColor unchanged, which throws IllegalArgumentException when it
        // cannot parse them.
        if(str.length() == 4 && str.startsWith("#"))
                str = "#"+str.substring(1,2)+str.substring(1,2) + str.substring(2,3) + str.substring(2,3) + str.substring(3,4) + str.substring(3,4);
		return Color.parseColor(str);
	}
	
	
	public static int getBackgroundColor(){
		return toColorInt(backgroundColor);
	}
	
	public static int getBackgroundDarkColor(){
		return toColorInt(backgroundDarkColor);
	}
	
	public static int getTextTitleColor(){
		return toColorInt(textTitleColor);
	}

	/**
	 * Unlike the color getters, this returns the raw string without parsing it.
	 */
	public static String getDayOfMonthFormat(){
		return formatDayOfMonth;
	}

	public static int getSignalColor1(){
		return toColorInt(signal_color1);
	}

	public static int getSignalColor2(){
		return toColorInt(signal_color2);
	}
}
