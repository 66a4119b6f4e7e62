/*
 * Transport message with an id, a type and a string payload, exchanged as JSON whose type is a
 * name ("json", "text", "command") while the object keeps an int code. For TYPE_JSON the payload
 * is held as serialized JSON text but written and read as a nested object, so JSONMessage can
 * parse mData directly.
 */
package com.cyridor.devicetracker.message;

import org.json.JSONException;
import org.json.JSONObject;

public class Message {
    public static final String JS_TYPE_TEXT = "text";
    public static final String JS_TYPE_JSON = "json";
    public static final String JS_TYPE_COMMAND = "command";
    public static final String JS_TYPE_INVALID = "none";

    public static final int TYPE_INVALID = 0;
    public static final int TYPE_JSON = 1;
    public static final int TYPE_TEXT = 2;
    public static final int TYPE_COMMAND = 3;

    public static final String JS_ID = "id";
    public static final String JS_TYPE = "type";
    public static final String JS_DATA = "data";

    public int mType = TYPE_INVALID;
    public String mData = "";
    public int mId = 0;

    public Message(JSONObject obj) throws JSONException {
        fromJSON(obj);
    }

    /**
     * mId stays 0 here; only fromJSON sets it.
     */
    public Message(int type, String data) {
        mType = type;
        mData = data;
    }

    public static String typeToString(int type) {
        switch (type) {
            case TYPE_JSON:
                return JS_TYPE_JSON;
            case TYPE_TEXT:
                return JS_TYPE_TEXT;
            case TYPE_COMMAND:
                return JS_TYPE_COMMAND;
        }
        return JS_TYPE_INVALID;
    }

    /**
     * Any other name, including "none", maps to TYPE_INVALID, so TYPE_INVALID survives a round
     * trip through typeToString.
     */
    public static int typeToInt(String type) {
        if (type.equals(JS_TYPE_JSON)) return TYPE_JSON;
        if (type.equals(JS_TYPE_TEXT)) return TYPE_TEXT;
        if (type.equals(JS_TYPE_COMMAND)) return TYPE_COMMAND;

        return TYPE_INVALID;
    }

    public void fromJSON(JSONObject obj) throws JSONException {
        mType = typeToInt(obj.getString(JS_TYPE));
        // A "json" message needs an object under "data" and other types a string there; both
        // branches need an int "id".
        if ( mType == TYPE_JSON) {
            mData = obj.getJSONObject(JS_DATA).toString();
        }else {
            mData = obj.getString(JS_DATA);
        }
        mId = obj.getInt(JS_ID);
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject o = new JSONObject();
        o.put(JS_TYPE, typeToString(mType));
        o.put(JS_ID, mId);
        // Re-parsing mData throws JSONException if a TYPE_JSON payload is not valid JSON object
        // text.
        if ( mType == TYPE_JSON) {
            o.put(JS_DATA, new JSONObject(mData));
        }else {
            o.put(JS_DATA, mData);
        }
        return o;
    }
}
