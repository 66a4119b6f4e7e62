/*
 * Parses a reply object holding retcode, data and err_msg into a result code, data and error
 * message; a missing retcode counts as STATUS_FAILURE.
 */
package com.cyridor.web;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONResponse {
    public static final int STATUS_OK 		= 0;
    public static final int STATUS_FAILURE 	= 1;

    public int mResult = STATUS_FAILURE;
    public JSONObject mData = null;
    public String err_msg = null;

    public JSONResponse() {

    }

    public JSONResponse (JSONObject json) throws JSONException {
        mResult = json.optInt("retcode",STATUS_FAILURE);
        if(mResult == STATUS_OK) {
            // On success "data" is required, so a reply without it throws JSONException; failure
            // replies read it optionally.
            mData = json.getJSONObject("data");
        } else {
            mData = json.optJSONObject("data");
            err_msg = json.optString("err_msg");
        }
    }

}
