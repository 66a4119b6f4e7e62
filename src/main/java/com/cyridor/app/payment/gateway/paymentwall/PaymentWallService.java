/*
 * Sends form-encoded POST requests to a Paymentwall token endpoint and reports the JSON reply to a
 * JSONResponseListener. The constructor picks the test or production URL, and tokenize hands the
 * fields to doPost. doPost queues the request on HTTPManager's instance with a
 * JSONResponseHandler. That handler parses the reply in setResponse, and handleResponse acts on
 * what setResponse stored, routing it to handleSuccess or to the error handler and handleFailure.
 */
package com.cyridor.app.payment.gateway.paymentwall;

import com.cyridor.devicetracker.datatypes.Result;
import com.cyridor.web.HTTPManager;
import com.cyridor.web.JSONResponseListener;
import com.cyridor.web.JSONWebService;
import com.cyridor.web.NetErrorHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentWallService extends JSONWebService {
    private final String TAG = PaymentWallService.class.getName();
    public static final String TEST_URL = "https://api.paymentwall.com/api/brick/token";
    public static final String PRODUCTION_URL = "https://pwgateway.com/api/token";
    private NetErrorHandler mErrorHandler;

    public PaymentWallService(boolean isLive, NetErrorHandler errorHandler) {
        super(isLive ? PRODUCTION_URL : TEST_URL, errorHandler);
        mErrorHandler = errorHandler;
    }

    @Override
    protected void doGet(String command, String extra, JSONResponseListener listener, Object userData) {
        super.doGet(command, extra, listener, userData);
    }

    public void tokenize(HashMap<String, String> fields, JSONResponseListener listener, Object userData) {
        doPost(fields, listener, userData);
    }

    private void doPost(HashMap<String, String> fields, JSONResponseListener listener, Object userData) {
        //no command/extra needed because the url is already contructed

        try {
            // A millisecond timestamp in the query makes each request URL distinct, alongside the
            // no-cache header.
            HttpPost httppost = new HttpPost(mServiceURL + "?tcs_=" + Long.toString(System.currentTimeMillis()));

            httppost.setHeader("Cache-Control", "no-cache");
            httppost.setHeader("Content-Type", "application/x-www-form-urlencoded");
            List<NameValuePair> formParams = new ArrayList<NameValuePair>();

            // Every map entry becomes a form field, and the field order follows HashMap iteration,
            // not insertion.
            Set<String> keys = fields.keySet();
            Iterator<String> iter = keys.iterator();

            while (iter.hasNext()) {
                String name = iter.next();
                String value = fields.get(name);
                formParams.add(new BasicNameValuePair(name, value));
            }

            UrlEncodedFormEntity urlEntity = new UrlEncodedFormEntity(formParams);
            httppost.setEntity(urlEntity);

            HTTPManager.getInstance().executeRequest(httppost, new JSONResponseHandler("", userData, listener));

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    private class JSONResponseHandler implements HTTPManager.HTTPResponseListener {
        String mMethod;
        Object mUserData;
        /**
         * Stays 0 unless a status line was read, so a failed transfer always ends in
         * handleFailure.
         */
        int mHttpStatus = 0;
        JSONObject mJSONResponse;
        JSONResponseListener mListener;
        /**
         * The code passed to handleFailure; it stays 0 unless the transfer or the JSON parse
         * failed.
         */
        int result = 0;

        public JSONResponseHandler(String method, Object userData, JSONResponseListener listener) {
            mMethod = method;
            mUserData = userData;
            mListener = listener;
        }

        @Override
        public int setResponse(HttpResponse response, int error) {
            if ((error == 0) && (response != null)) {
                StatusLine status = response.getStatusLine();
                if (status != null) {
                    mHttpStatus = status.getStatusCode();
                }

                try {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    response.getEntity().writeTo(stream);
                    String resultString = stream.toString();
                    stream.close();

                    mJSONResponse = new JSONObject(resultString);
                    return 0;

                } catch (IOException e) {
                    result = Result.TRANSFERERROR;
                    e.printStackTrace();
                } catch (JSONException e) {
                    result = Result.MALFORMEDREPLY;
                }
            } else {
                result = Result.TRANSFERERROR;
            }

            return result;
        }

        @Override
        public void handleResponse() {
            // Success needs both a 201 status and a parsed body. A parsed reply with any other
            // status goes to handleFailure with result still 0.
            if ((mHttpStatus == 201) && (mJSONResponse != null)) {
                mListener.handleSuccess(mMethod, mUserData, mJSONResponse);
            } else {
                // The error handler hears about the failure before the caller's listener does.
                if (mErrorHandler != null) {
                    mErrorHandler.onError(result);
                }

                mListener.handleFailure(mMethod, mUserData, result);
            }
        }
    }
}
