/*
 * Base class for services at a fixed base URL. doGet appends the method name and a raw query
 * string; doPost sends a JSON body to the base URL itself. Each request goes to HTTPManager with a
 * private JSONResponseHandler. Its setResponse stores the HTTP status and the parsed JSON, and
 * handleResponse then takes the success or failure path of the listener. The whole reply object is
 * passed on without reading a retcode, and no usage is counted.
 */
package com.cyridor.web;

import com.cyridor.devicetracker.datatypes.Result;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONWebService
{
	protected JSONWebService (String serviceURL, NetErrorHandler handler)
	{
		mServiceURL = serviceURL;
		mErrorHandler = handler;
	}
	
	protected String mServiceURL  = "";
	private NetErrorHandler mErrorHandler;

    protected void doGet(String method, String query, JSONResponseListener listener, Object userData)
    {
        // No separator is added between the base URL and the method, and query is not encoded.
        // mServiceURL must end where the method name belongs, and callers must pass the query
        // already URL-encoded.
        String url = mServiceURL + method + "?" + query;

        HttpGet req = new HttpGet(url);

        HTTPManager.getInstance().executeRequest ( req, new JSONResponseHandler(method, userData, listener) );
    }

    protected void doPost(JSONObject param, JSONResponseListener listener, Object userData )
    {
        try {
            HttpPost httpPost = new HttpPost( mServiceURL +"?tcs_="+Long.toString(System.currentTimeMillis()));
            httpPost.setHeader("Cache-Control","no-cache");
            httpPost.setHeader("Content-Type", "application/json");

            String jsonString = param.toString();
            httpPost.setEntity( new StringEntity(jsonString, "UTF-8"));

            // POST replies reach the listener with an empty method name.
            HTTPManager.getInstance().executeRequest ( httpPost, new JSONResponseHandler( "", userData, listener) );

        } catch (java.nio.charset.UnsupportedCharsetException e) {
            e.printStackTrace();
        }
    }

    private class JSONResponseHandler  implements HTTPManager.HTTPResponseListener
    {
        JSONObject 	mJSONResponse;
        int mHttpStatus = 0;

        String					mMethod;
        Object 					mUserData;
        JSONResponseListener 	mListener;
        /**
         * The code given to listeners on failure. It stays 0 when the body parses but the status
         * is not 200, so a 404 with a JSON body is reported as failure with code 0.
         */
        int         result = 0;

        public JSONResponseHandler(String method, Object userData, JSONResponseListener listener)
        {
            mMethod = method;
            mUserData = userData;
            mListener = listener;
        }

        public void handleResponse ()
        {
            // Success needs both status 200 and a parsed body; either one alone goes to the
            // failure path.
            if (mHttpStatus == HttpStatus.SC_OK && mJSONResponse != null) {
                mListener.handleSuccess(mMethod, mUserData, mJSONResponse);
            } else {
                //error
                if (mErrorHandler != null) {
                    // The error handler may be null for this class, so it is checked before use.
                    mErrorHandler.onError(result);
                }
                mListener.handleFailure(mMethod, mUserData, result);
            }
        }

        public int setResponse (HttpResponse response, int errorCode )
        {
            if(errorCode != 0 || response == null) {
                // network request error
                result = Result.TRANSFERERROR;
            }

            else {
                StatusLine statusline = response.getStatusLine();
                // Without a status line mHttpStatus stays 0, so even a parsed body is treated as a
                // failure.
                if(statusline != null) {
                    mHttpStatus = statusline.getStatusCode();
                }
                try {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    response.getEntity().writeTo(bos);
                    String responseStr = bos.toString();

                    bos.close();

                    JSONObject json = new JSONObject(responseStr);
                    mJSONResponse = json;
                    // Returns 0 whenever the body parses, whatever the HTTP status; the status is
                    // judged later in handleResponse.
                    return 0;
                } catch (IOException e) {
                    result = Result.TRANSFERERROR;
                    e.printStackTrace();
                } catch (JSONException e) {
                    // malformed JSON response
                    result = Result.MALFORMEDREPLY;
                }
            }

            return result;
        }
    }


}
