/*
 * Session identity made of an id and a salt, stored in JSON with the salt as a hex string through
 * Utils.
 */
package com.cyridor.devicetracker.datatypes;

import com.cyridor.devicetracker.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientSession {
    public static final String JS_ID = "id";

    public int mId = 0;
    public byte[] mSalt = null;
    /**
     * Only id and salt are kept; the company and roles arguments are accepted but not stored.
     */
    public ClientSession(int id, int company, byte[] salt, int roles) {
        mId = id;
        mSalt = salt;
    }

    public static final String JS_SALT = "salt";

    public void fromJSON(JSONObject js) throws JSONException {
        mId = js.getInt(JS_ID);
        mSalt = Utils.hexStringToByteArray(js.getString(JS_SALT));
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject js = new JSONObject();
        js.put(JS_ID, mId);
        js.put(JS_SALT, Utils.byteArrayToHexString(mSalt));

        return js;
    }

    /**
     * Shares the salt array with other, so changing its bytes affects both sessions.
     */
    public ClientSession(ClientSession other) {
        mId = other.mId;
        mSalt = other.mSalt;
    }

    public ClientSession(JSONObject js) throws JSONException {
        fromJSON(js);
    }
}
