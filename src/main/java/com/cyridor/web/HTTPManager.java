/*
 * Singleton dispatcher that queues HTTP requests and hands them, oldest first, to a fixed pool of
 * sender threads. Its own thread polls every 2 ms and gives the queue head to each sender that is
 * not busy. Senders run the request and post the wrapper to the shared Handler, and onResponse
 * invokes the listener, closes the wrapper and lowers the live-request count under the queue lock.
 */
package com.cyridor.web;

import android.os.Handler;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpUriRequest;

public class HTTPManager extends Thread
{
    private static final int SENDER_COUNT = 2;

    /**
     * Created on the thread that first calls getInstance, so posted wrappers run on that thread's
     * looper.
     */
    private Handler                mHandler       = new Handler();
    private final ArrayList<RequestWrapper> mRequests      = new ArrayList<>();
    private final ArrayList<HTTPSender>     mSenders       = new ArrayList<>();
    private int                    mLiveRequests  = 0;

    private static HTTPManager sHTTPManager;

    public interface HTTPResponseListener {
        /**
         * 
         * @param pResponse http response, or null if the request failed
         * @param pErrorMask error code of the failed request, zero otherwise
         * @return zero if the response was accepted
         */
        int setResponse(HttpResponse pResponse, int pErrorMask);
        void handleResponse();
    }

    public static HTTPManager getInstance() {
        if( sHTTPManager == null) {
                sHTTPManager = new HTTPManager();
                sHTTPManager.start();
        }
        return sHTTPManager;
    }

    /**
     * Every sender after the first gets the first sender's cookie store, so cookies set by one
     * response are sent by both senders.
     */
    private HTTPManager() {
        setName("httpManager");

        CookieStore lCookies = null;
        for (int i = 0; i < SENDER_COUNT; i++)
        {
            HTTPSender lSender = new HTTPSender(mHandler);
            if ( lCookies == null ) {
                lCookies = lSender.getCookieStore();
            } else {
                lSender.setCookieStore(lCookies);
            }
            lSender.start();
            mSenders.add(lSender);
        }
    }

    /**
     * Only queues the request; nothing is sent until the run loop finds an idle sender.
     */
    public void executeRequest(HttpUriRequest pRequest, HTTPResponseListener pListener) {
            synchronized (mRequests) {
                    mRequests.add( new RequestWrapper(pRequest, pListener, this));
            }
    }

    public void onResponse( RequestWrapper pWrapper) {
            pWrapper.mResponseListener.handleResponse();
            pWrapper.close();
            synchronized (mRequests) {
                    mLiveRequests--;
            }
    }


    @Override
    public void run()
    {
        while( true) {
            synchronized( mRequests)
            {
                // The pass stops once the queue is empty; if setRequest refuses, the head stays
                // queued for the next pass.
                for( int i = 0; !mRequests.isEmpty() && i < mSenders.size(); i ++)
                {
                    HTTPSender lSender = mSenders.get(i);
                    if( ! lSender.isBusy())
                    {
                        if ( lSender.setRequest(mRequests.get(0))) {
                            mRequests.remove(0);
                            mLiveRequests++;
                        }
                    }
                }
            }
            try {
                Thread.sleep( 2);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

}
