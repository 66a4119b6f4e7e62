/*
 * Delivers the outcome of one request to a ResponseListener as a Runnable. setResponse and
 * setError record the result first, and run then reports success only when no error code is set
 * and a JSON body was parsed. Otherwise run reports a failure carrying the stored code.
 */
package com.cyridor.services;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class CallbackWrapper implements Runnable{
    private String method;
    private Object mUserData;
    private ResponseListener callback;
    private JSONObject jsonResponse;
    private int mError = 0;

    public CallbackWrapper(String method, Object userData, ResponseListener callback) {
        this.callback = callback;
        this.method = method;
        this.mUserData = userData;
    }


    @Override
    public void run() {
            if (this.callback == null) return;
            if (this.mError == 0 && jsonResponse != null)
                this.callback.onResponseReceived(method, mUserData, jsonResponse);
            else this.callback.onRequestFailed(method, mUserData, mError);
        }


    public void setError(int error) {
        this.mError = error;
    }


    /**
     * If reading or parsing fails, the exception is printed and jsonResponse stays null. run then
     * reports a failure, with code 0 unless setError was called.
     */
    public void setResponse(HttpResponse resp) {
        try {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            resp.getEntity().writeTo(data);

            String res = data.toString();
            this.jsonResponse = new JSONObject(res);
        } catch (IOException e1) {
            e1.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
