/*
 * Maps integer error codes to Android string resource ids. get unboxes the looked-up value, so it
 * expects a code for which contains returns true.
 */
package com.cyridor.app.payment.gateway.belvivio;

import com.cyridor.app.R;

import java.util.HashMap;

public class ErrorMapper {
	HashMap<Integer,Integer> mErrorStrings = null;


	public ErrorMapper() {
		mErrorStrings = new HashMap<Integer,Integer>();
		
		mErrorStrings.put(3145728, R.string.card_blacklisted);
		mErrorStrings.put(4194304, R.string.gateway_deny);
		mErrorStrings.put(5242880, R.string.ip_blacklisted);
		mErrorStrings.put(1048576, R.string.gateway_error);
		mErrorStrings.put(6291456, R.string.bank_deny);
	}
	
	
	public boolean contains(int code)
	{
		return mErrorStrings.containsKey(code);
	}
	
	public int get(int code)
	{
		return mErrorStrings.get(code);
	}

	
}
