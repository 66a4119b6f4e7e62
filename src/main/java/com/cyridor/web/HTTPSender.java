/*
 * Worker thread that owns one Apache HTTP client with 15-second connect and read timeouts and
 * UTF-8 charsets. The manager hands it a wrapper through setRequest. run polls that slot, sends
 * each wrapper whose mDoSend flag is set, gives GET a second attempt on failure, records the
 * response or error on the wrapper and posts it to the Handler. The slot is cleared only once the
 * wrapper's mSender refers to another object, so isBusy stays true until then.
 */
package com.cyridor.web;

import android.os.Handler;

import java.io.IOException;

import org.apache.http.HeaderElement;
import org.apache.http.HeaderElementIterator;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeaderElementIterator;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HttpContext;

public class HTTPSender extends Thread
{
    /**
     * Error codes passed to setResponse when no response was accepted.
     */
    public static final int ERROR_NONE                 = 0;
    public static final int ERROR_PROTOCOLEXCEPTION    = 1;
    public static final int ERROR_IO_EXCEPTION         = 2;
    public static final int ERROR_NULL                 = 3;

    private Handler handler;

    private final DefaultHttpClient mHTTPClient = new DefaultHttpClient();
    /**
     * Guards wrapper, which setRequest writes from the manager thread and run reads from this
     * thread.
     */
    private final Object            mLock       = new Object();

    private RequestWrapper          wrapper;

    protected HTTPSender(Handler pHandler) {
        handler = pHandler;
        setName("httpSender");
        final BasicHttpParams lHttpParameters = new BasicHttpParams();
        int lTimeoutMillis = 15000;
        HttpConnectionParams.setConnectionTimeout(lHttpParameters, lTimeoutMillis);
        HttpConnectionParams.setSoTimeout(lHttpParameters, lTimeoutMillis);
        mHTTPClient.setParams(lHttpParameters);
        mHTTPClient.getParams().setParameter("http.protocol.content-charset", "UTF-8");
        mHTTPClient.getParams().setParameter("http.protocol.element-charset", "UTF-8");
        mHTTPClient.setKeepAliveStrategy(new ConnectionKeepAliveStrategy()
        {
            // Reads the server's Keep-Alive timeout in seconds and keeps the connection one second
            // less: timeout=5 gives 4000 ms and timeout=0 clamps to 0, while a missing or
            // unparsable value gives 14000 ms.
            @Override
            public long getKeepAliveDuration(HttpResponse pResponse, HttpContext pContext)
            {
                HeaderElementIterator lHeaderItr = new BasicHeaderElementIterator(pResponse.headerIterator("Keep-Alive"));
                while (lHeaderItr.hasNext())
                {
                    HeaderElement lElement = lHeaderItr.nextElement();
                    String        lParam   = lElement.getName();
                    String        lValue   = lElement.getValue();

                    if ( lValue != null && lParam.equalsIgnoreCase("timeout"))
                    {
                        try
                        {
                            return Math.max(Long.parseLong(lValue) * 1000 - 1000, 0);
                        } catch (NumberFormatException pNumberFormatException)
                        {
                        }
                    }
                }
                return 14000;   // default timeout in milliseconds
            }
        });
    }

    public CookieStore getCookieStore()
    {
        return mHTTPClient.getCookieStore();
    }


    /**
     * True from setRequest until run clears the slot, including the time after the response has
     * been posted.
     */
    public boolean isBusy()
    {
        return wrapper != null;
    }


    @Override
    public void run()
    {
        // Poll delay in ms: 10 while idle, 1 after a send, and back to 10 when the slot is
        // released.
        int lSendIteration = 10;

        while (true)
        {
            RequestWrapper lWrapper = null;
            synchronized (mLock)
            {
                if (wrapper != null)
                {
                    // Once the wrapper's mSender no longer refers to this sender, the slot is
                    // freed and the poll delay reset.
                    if (wrapper.mSender != this)
                    {
                        wrapper = null;
                        lWrapper = null;
                        lSendIteration = 10;
                    }
                    else if (wrapper.mDoSend)
                    {
                        // Clearing the flag under the lock means each wrapper is sent once, even
                        // though the slot stays occupied afterwards.
                        wrapper.mDoSend = false;
                        lWrapper = wrapper;
                    }
                    else
                    {
                        lWrapper = null;
                    }
                }
            }
            if (lWrapper != null)
            {
                int lErrorCode   = ERROR_NONE;
                boolean lOk = false;
                try
                {
                    // only GET requests are retried
                    int lMaxTransientReTries = lWrapper.mRequest.getMethod().equals("GET") ? 2 : 1;
                    // A non-zero mask from setResponse counts as a failure and is followed by a
                    // 300 ms pause. An exception only records its error code before the next
                    // attempt.
                    for (int i = 0; !lOk && i < lMaxTransientReTries; i++)
                    {
                        try
                        {
                            // Locking the client keeps execute, handing the response over and
                            // consuming the entity together as one step.
                            synchronized (mHTTPClient)
                            {
                                HttpResponse lResponse  = mHTTPClient.execute(lWrapper.mRequest);
                                int          lErrorMask = lWrapper.setResponse(lResponse, 0);
                                // The body is consumed after setResponse returns, so the listener
                                // has to read the entity inside setResponse.
                                lResponse.getEntity().consumeContent();
                                if (lErrorMask == 0)
                                {
                                    lOk          = true;
                                }
                                if (!lOk)
                                {
                                    try
                                    {
                                        Thread.sleep(300);
                                    } catch (InterruptedException pE)
                                    {
                                    }
                                }
                            }
                        } catch (ClientProtocolException pE)
                        {
                            lErrorCode = ERROR_PROTOCOLEXCEPTION;
                        } catch( IOException pE) {
                            lOk = false;
                            lErrorCode = ERROR_IO_EXCEPTION;
                        }
                    }
                } catch (NullPointerException nPE) {
                    // abort the request and stop retrying
                    lWrapper.mRequest.abort();
                }
                // When no attempt succeeded, the wrapper gets a null response and the last error
                // code. That code is still ERROR_NONE if every attempt returned a non-zero mask
                // without throwing.
                if( ! lOk) {
                    // could not set response
                    lWrapper.setResponse(null, lErrorCode);
                }
                final RequestWrapper lFinalWrapper = lWrapper;
                // The wrapper itself is posted as a Runnable, so its completion runs on the
                // Handler's thread rather than on this one.
                handler.post(lFinalWrapper);
                lSendIteration = 1;
            }
            try
            {
                Thread.sleep(lSendIteration);
            } catch (InterruptedException pE)
            {
                pE.printStackTrace();
            }
        }
    }

    public void setCookieStore(final CookieStore cookies)
    {
        mHTTPClient.setCookieStore(cookies);
    }

    /**
     * Returns false without touching the wrapper if a request is already held; on success it
     * records this sender in the wrapper's mSender.
     */
    public boolean setRequest(RequestWrapper pWrapper)
    {
        synchronized (mLock)
        {
            if (wrapper == null )
            {
                wrapper = pWrapper;
                wrapper.mSender = this;
                return true;
            }
        }

        return false;
    }

}
