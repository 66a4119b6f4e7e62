/*
 * Static helpers that take a message, an exception or a parameter map and build Exception objects
 * from them, copying a given exception's stack trace onto the new one.
 */
package com.cyridor.app.util;

import java.util.HashMap;

public class CustomExceptionHandler {

	
	public static void saveException(Exception e){
		

	}
	
	/* the exceptions below are only built, nothing is stored */
	public static void saveException(String message){
		
		new Exception(message);
	}
	
	public static void saveException(String message, HashMap<String, String> params, Exception e){
		
		StringBuilder sb = new StringBuilder();
		
		// The message is followed by each pair as "(key : value) " in map order.
		sb.append(message + " - ");
		for (String key: params.keySet()) {
            sb.append("(" + key + " : " + params.get(key) + ") ");
        }
		
		new Exception(sb.toString()).setStackTrace(e.getStackTrace());

	}
	
	public static void saveException(String message, Exception e){
		
		new Exception(message).setStackTrace(e.getStackTrace());

	}
	
}
