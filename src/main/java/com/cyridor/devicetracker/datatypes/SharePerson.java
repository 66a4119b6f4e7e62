/*
 * Holds one co-passenger's name, id, avatar link and phone. fromClientInfo fills the name, avatar
 * and phone from JSON using ShareExtra's key names, with empty strings for missing keys, and
 * leaves mId unset.
 */
package com.cyridor.devicetracker.datatypes;

import org.json.JSONObject;

public class SharePerson {
    public static final String SP_NAME = "name";
    public static final String SP_ID = "id";
    public String mName = null;
    public String avatar = null;
    public Long mId = null;
    public String phone = null;

    public void fromClientInfo(JSONObject js) {
        mName = js.optString(SP_NAME);
        avatar = js.optString(ShareExtra.JS_URL);
        phone = js.optString(ShareExtra.JS_PHONE);
    }

    public SharePerson(JSONObject js) {
        fromClientInfo(js);
    }

    public SharePerson() {

    }

}
