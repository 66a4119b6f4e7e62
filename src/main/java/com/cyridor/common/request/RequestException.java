/*
 * Checked exception carrying a numeric result code, an optional JSON payload and a silent flag.
 * Static validate helpers throw it when a result code is nonzero or a condition is false. Payload
 * strings that do not parse as JSON are ignored, so jsonData keeps its prior value, which is null
 * in constructors.
 */
package com.cyridor.common.request;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestException extends Exception {

    /**
     * Result code. The validate helpers treat 0 as success and never throw for it.
     */
    public int mResult = 0;

    /**
     * Starts as true, and only the constructor taking a boolean can change it.
     */
    public boolean mSilent = true;

    public JSONObject jsonData;

    public JSONObject getData() {
        return jsonData;
    }

    public boolean isSilent() {
        return mSilent;
    }

    /**
     * A null string clears the payload, while an unparseable string leaves the old payload in
     * place. Returns this so it can be chained onto a constructor.
     */
    public RequestException setData(String str_response) {
        try {
            jsonData = str_response == null ? null : new JSONObject(str_response);
        }
        catch (JSONException ex){
        }
        return this;
    }

    public RequestException(int result, String message, String str_data) {
        super(message);
        mResult = result;
        try {
            this.jsonData = str_data == null ? null : new JSONObject(str_data);
        }
        catch (JSONException ex) {

        }
    }

    public RequestException(int result, String message, JSONObject data) {
        super(message);
        mResult = result;
        this.jsonData = data;
    }

    public RequestException(int result, String message, boolean silent){
        super(message);
        mSilent=silent;
        mResult = result;
    }

    public RequestException(int result, String message) {
        super(message);
        mResult = result;
    }

    public RequestException(int result){
        mResult = result;
    }

    public static void validate(int result, String message) throws RequestException {
        if (result != 0) throw new RequestException(result, message);
    }

    public static void validate(int resultcode) throws RequestException {
        if (resultcode != 0) throw new RequestException(resultcode);
    }

    /**
     * A code of 0 is replaced by 1, so a thrown exception never carries the success code.
     */
    public static void validate(boolean condition, int code, String msg) throws RequestException {
        if (!condition)
            throw new RequestException(code == 0 ? 1 : code, msg);
    }

    public RequestException(int result, Throwable ex) {
        super(ex);
        mResult = result;
    }
}
