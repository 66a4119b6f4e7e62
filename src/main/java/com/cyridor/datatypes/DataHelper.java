/*
 * Converts between delimited strings, Java arrays and org.json JSONArrays for string and int
 * values, so lists can be stored as one string or sent as JSON. The split methods and the
 * stringFromArray join methods undo each other for simple separators. Every method returns an
 * empty array or empty string rather than null when there is nothing to convert.
 */
package com.cyridor.datatypes;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class DataHelper {

	/**
	 * The separator goes to String.split, so it is a regular expression: "." or "|" must be
	 * escaped, and trailing empty pieces are dropped. Null or "" gives an empty array.
	 */
	public static String[] arrayFromString(String str, String symbol) {
		String[] eles = new String[0];

		if (str != null && str.length() > 0) {
			eles = str.split(symbol);
		}

		return eles;
	}
	
	/**
	 * Splits the same way as arrayFromString, then parses each piece with Integer.parseInt:
	 * "3,5,8" with "," gives {3, 5, 8}, while "3,,8" throws NumberFormatException on the empty
	 * piece.
	 */
	public static int[] intArrayFromString(String str, String symbol) {
		String[] eles = new String[0];
		List<Integer> intEles = new ArrayList<Integer>(); 
		
		if (str != null && str.length() > 0) {
			eles = str.split(symbol);
		}
		
		for (String ele : eles) {
			intEles.add(Integer.parseInt(ele));
		}
		
		int[] iarr = new int[intEles.size()];
		for (int i=0; i<iarr.length; i++) {
			iarr[i] = intEles.get(i);
		}
		
		return iarr;
	}

	public static int[] optJsonArrayToInts(JSONArray jarr) {
		int[] iarr = new int[0];
		
		if (jarr != null) {
			List<Integer> intEles = new ArrayList<Integer>();
			
			for (int i=0; i<jarr.length(); i++) {
				// optInt turns entries that are not numbers into 0 instead of failing.
				intEles.add(jarr.optInt(i));
			}
			
			
			iarr = new int[intEles.size()];
			for (int i=0; i<iarr.length; i++) {
				iarr[i] = intEles.get(i);
			}			
		}
		
		return iarr;
	}	
	
	public static String[] optJsonArrayToStrings(JSONArray jarr) {
		String[] iarr = new String[0];
		
		if (jarr != null) {
			List<String> strEles = new ArrayList<String>();
			for (int i=0; i<jarr.length(); i++) {
				String str = jarr.optString(i);
				// Empty strings are skipped, so the result can be shorter than the JSON array.
				if (str.length() > 0) strEles.add(str);
			}
			
			iarr = strEles.toArray(new String[strEles.size()]);
		}
		
		return iarr;
	}	
	
	/**
	 * Puts the separator between elements only: {"a","b"} with ";" gives "a;b". An empty array
	 * gives "", and a null array throws.
	 */
	public static String stringFromArray(String[] elems, String symbol)  {
		String str = "";

		if (elems.length > 0) {
			str = elems[0];
			
			for (int i=1; i<elems.length; i++) {
				str += symbol + elems[i];
			}
		}

		return str;
	}
	
	public static JSONArray toJSONArray(String[] elems) {
		JSONArray jelems = new JSONArray();
			
		for (String elem : elems) {
			jelems.put(elem);
		}

		return jelems;
	}	
	
	public static JSONArray toJSONArray(int[] elems) {
		JSONArray jelems = new JSONArray();
			
		for (int elem : elems) {
			jelems.put(elem);
		}

		return jelems;
	}	
	
	public static String stringFromArray(int[] elems, String symbol)  {
		String str = "";

		if (elems.length > 0) {
			str = Integer.toString(elems[0]);
			
			for (int i=1; i<elems.length; i++) {
				str += symbol + Integer.toString(elems[i]);
			}
		}

		return str;
	}	
}
