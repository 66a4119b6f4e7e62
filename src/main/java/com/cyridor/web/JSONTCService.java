/*
 * Base class for services that send a method name plus JSON data to the URL a subclass supplies,
 * either as GET query parameters or as a POST body holding method and data. Each request goes to
 * HTTPManager with a private JSONResponseHandler. Its setResponse parses the reply into a
 * JSONResponse and returns a transfer error code. handleResponse later passes the data to the
 * listener, or on failure informs the NetErrorHandler, the listener and then the NetErrorHandler
 * again. A static monitor shared by all instances counts sends, successes and failures per method.
 */
package com.cyridor.web;

import android.util.Log;

import com.cyridor.devicetracker.datatypes.Result;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

abstract public class JSONTCService {
    /**
     * Static, so counts from every subclass and instance add up in one monitor.
     */
    static JSONMethodUsageMonitor usageMonitor = new JSONMethodUsageMonitor();

    public static JSONMethodUsageMonitor getUsageMonitor() {
        return usageMonitor;
    }

    private NetErrorHandler mErrorHandler;

    protected JSONTCService(NetErrorHandler handler) {
        mErrorHandler = handler;
    }

    abstract protected String getServiceURL();

    protected void doGet(String method, JSONObject data, JSONResponseListener listener, Object userData)  {
        try {
            // data must not be null, since toString is called on it. The tcs_ timestamp, together
            // with the no-cache header, gives each request a distinct URL.
            String l_url = getServiceURL()+"?get="+method+"&data="+ URLEncoder.encode(data.toString(), "UTF-8")
                    +"&tcs_="+Long.toString(System.currentTimeMillis());
            HttpGet httpGet = new HttpGet(l_url);
            httpGet.setHeader("Cache-Control","no-cache");
            HTTPManager.getInstance().executeRequest ( httpGet, new JSONResponseHandler(method, userData, listener, httpGet) );

            // A GET has no body, so zero sent bytes are recorded. The send is counted only after
            // executeRequest returns without throwing.
            usageMonitor.markSend(method, 0);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();

        }
    }

    protected void doPost( String method, JSONObject param, JSONResponseListener listener, Object userData )
    {
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("method", method);
            json.put("data", param);

            HttpPost httpPost = new HttpPost(getServiceURL() +"?tcs_="+Long.toString(System.currentTimeMillis()));
            httpPost.setHeader("Cache-Control","no-cache");


            String jsonString = json.toString();
            final StringEntity se = new StringEntity(jsonString, "UTF-8");

            httpPost.setEntity(se);

            HTTPManager.getInstance().executeRequest ( httpPost, new JSONResponseHandler( method, userData, listener, httpPost) );

            // Records the length of the UTF-8 encoded JSON body as sent bytes.
            usageMonitor.markSend(method, se.getContentLength());
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (java.nio.charset.UnsupportedCharsetException e) {
            e.printStackTrace();
        }
    }

    private class JSONResponseHandler  implements HTTPManager.HTTPResponseListener
    {
        JSONResponse 			mResponse = new JSONResponse();
        String					mMethod = null;
        Object 					mUserData;
        JSONResponseListener 	mListener = null;
        HttpRequest				mHttpRequest = null;
        /**
         * Makes markFailure count this handler at most once, even if setResponse is called again.
         */
        boolean					mFailureMarked = false;

        public JSONResponseHandler(String method, Object userData, JSONResponseListener listener, HttpRequest req)
        {
            mMethod = method;
            mUserData = userData;
            mListener = listener;
            mHttpRequest = req;
        }

        public void handleResponse ()
        {
            // mResponse starts as STATUS_FAILURE, and setResponse resets or replaces it, so
            // setResponse has to run first for this branch to reflect the reply.
            if (mResponse.mResult == JSONResponse.STATUS_OK)
                mListener.handleSuccess(mMethod, mUserData, mResponse.mData);
            else {
                // The error handler sees the raw result code first; the code the listener returns
                // is what gets displayed.
                mErrorHandler.onError(mResponse.mResult);

                int result  = mListener.handleFailure(mMethod, mUserData, mResponse.mResult);

                mErrorHandler.displayError( result );

            }
        }

        public int setResponse (HttpResponse response, int errorCode )
        {
            int result = JSONResponse.STATUS_OK;
            mResponse.mResult = JSONResponse.STATUS_OK;

            // Only an HTTP 200 without a transport error is read; any other status, or a null
            // response, becomes TRANSFERERROR.
            if (errorCode == 0 && response !=null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
            {
                try
                {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    response.getEntity().writeTo(bos);
                    // ByteArrayOutputStream.toString decodes with the platform default charset.
                    String responseStr = bos.toString();

                    bos.close();

                    JSONObject json = new JSONObject(responseStr);
                    // A reply whose retcode reports an error still leaves result as STATUS_OK. The
                    // failure is carried only in mResponse.mResult, and markSuccess still counts
                    // it.
                    mResponse = new JSONResponse( json );
                    if (Result.isOK(mResponse.mResult)==false)
                        Log.d ( "JSONTCService", "rest error:\n" + mHttpRequest.getRequestLine().getUri()+ " : " + mMethod + "\n" + json.toString(2) );
                    usageMonitor.markSuccess(mMethod, response.getEntity().getContentLength());
                }
                catch (IOException e)
                {
                    // network request error
                    result = Result.TRANSFERERROR;
                    e.printStackTrace();
                }
                catch (JSONException e)
                {
                    // malformed JSON response
                    result = Result.MALFORMEDREPLY;
                }
            }
            else
                result = Result.TRANSFERERROR;

            if (result!=JSONResponse.STATUS_OK)
            {
                // mResult is usually still the STATUS_OK (0) set above, so it becomes result. If a
                // parsed reply was already stored (for example when json.toString(2) throws while
                // logging), its retcode bits are ORed with the transfer code.
                mResponse.mResult |= result;
                if (!mFailureMarked) {
                    mFailureMarked = true;
                    usageMonitor.markFailure(mMethod,0);
                }
            }

            return result;
        }
    }
}
