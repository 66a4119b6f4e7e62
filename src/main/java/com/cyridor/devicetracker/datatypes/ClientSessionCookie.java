/*
 * Cookie holding a session id and a 64-bit token, stored in JSON under "sid" and "stoken".
 */
package com.cyridor.devicetracker.datatypes;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientSessionCookie {
    public static final String JS_ID = "sid";

    public int mId = 0;
    public long mToken = 0;

    public ClientSessionCookie(int id, long token) {
        mId = id;
        mToken = token;
    }

    public static final String JS_TOKEN = "stoken";

    public void fromJSON(JSONObject js) throws JSONException {
        mId = js.getInt(JS_ID);
        // The token is read from decimal text; text that is not a valid long makes Long.parseLong
        // throw NumberFormatException.
        mToken = Long.parseLong(js.getString(JS_TOKEN));
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject js = new JSONObject();
        js.put(JS_ID, mId);
        // Writing the token as text keeps all 64 bits for JSON readers that hold numbers as
        // doubles.
        js.put(JS_TOKEN, Long.toString(mToken));

        return js;
    }

    public ClientSessionCookie(JSONObject js) throws JSONException {
        fromJSON(js);
    }
}
