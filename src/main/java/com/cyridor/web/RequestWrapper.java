/*
 * Binds one HTTP request to its response listener and to the HTTPManager that runs it. When run as
 * a Runnable, it hands itself back to that manager's onResponse. setResponse forwards the raw
 * response and error code to the listener, or returns 0 once close has dropped it.
 */
package com.cyridor.web;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

public class RequestWrapper  implements Runnable
{
	public static final int STATUS_OK = 0;
	public static final int STATUS_PROTOCOLEXCEPTION = 1;
	public static final int STATUS_IOEXCEPTION = 2;

	
	public boolean 		mDoSend				= true;
	
	HttpUriRequest 		mRequest 			= null;
	HTTPManager 		mHttpManager 		= null;

	public HTTPManager.HTTPResponseListener mResponseListener = null;
	
	
	HTTPSender mSender = null;
		
	public RequestWrapper(HttpUriRequest request, HTTPManager.HTTPResponseListener responseListener, HTTPManager httpManager)
	{
		mRequest = request;
		mResponseListener = responseListener;
		mHttpManager = httpManager;
	}
	
	/**
	 * After close, run throws NullPointerException because mHttpManager is null, so close must
	 * come after the response has been handled.
	 */
	public void close()
	{
		mRequest = null;
		mResponseListener = null;
		mHttpManager = null;
		mSender = null;
	}
	
	public void run()
	{		
		mHttpManager.onResponse(this);
	}



	public int setResponse (HttpResponse response, int errorCode)
	{
		return 
			(null!=mResponseListener)
			?mResponseListener.setResponse(response, errorCode)
			:0;
	}
	
}
