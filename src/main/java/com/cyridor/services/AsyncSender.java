package com.cyridor.services;

import android.os.Handler;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Runs one request on its own thread and posts the wrapper, holding the reply or an error, to the
 * handler. All senders share one client, and so one cookie store; its connection manager serves one
 * request at a time, so each exchange, reading the reply included, holds a lock shared by all
 * senders. (A lock of its own, since the client's monitor guards its getters and setters.)
 */
public class AsyncSender extends Thread
{
	/**
	 * Error passed to the wrapper for a transport failure or a reply other than 200, the same mask
	 * the JSON services use for a network error.
	 */
	public static final int ERROR_NETWORK = 32768;

	public static DefaultHttpClient httpClient = new DefaultHttpClient();
	private static final Object sExchangeLock = new Object();

	private final HttpUriRequest mRequest;
	private final Handler mHandler;
	private final CallbackWrapper mWrapper;

	public AsyncSender(HttpUriRequest request, Handler handler, CallbackWrapper wrapper)
	{
		mRequest = request;
		mHandler = handler;
		mWrapper = wrapper;
		setName("asyncSender");
	}

	@Override
	public void run()
	{
		try
		{
			synchronized (sExchangeLock)
			{
				HttpResponse response = httpClient.execute(mRequest);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK && response.getEntity() != null)
				{
					// Reading the entity also releases the connection for the next request.
					mWrapper.setResponse(response);
				}
				else
				{
					mWrapper.setError(ERROR_NETWORK);
					if (response.getEntity() != null)
						response.getEntity().consumeContent();
				}
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			mRequest.abort();
			mWrapper.setError(ERROR_NETWORK);
		}
		mHandler.post(mWrapper);
	}
}
