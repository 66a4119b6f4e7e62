/*
 * Base for typed messages carried inside a Message of type TYPE_JSON: toMessage wraps a subclass's
 * JSON as {"t": type, "d": data} and serializes it into the Message's string, while fromMessage
 * parses that string and dispatches on "t" to the matching subclass constructor. Subclasses fix
 * mType in their constructors and supply toJSON.
 */
package com.cyridor.devicetracker.message;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.LoggerFactory;

public abstract class JSONMessage {

    final public int mType;

    public static final int TYPE_INVALID = 0;
    public static final int TYPE_JOBOFFER = 1;
    public static final int TYPE_TEXTMSG = 2;
    public static final int TYPE_ALARM = 3;

    public static final String JS_TYPE = "t";
    public static final String JS_DATA = "d";

    protected JSONMessage(int type) {
        mType = type;
    }

    abstract JSONObject toJSON() throws JSONException;

    /**
     * Returns null instead of throwing when the subclass JSON cannot be built.
     */
    public Message toMessage() {
        try {
            JSONObject obj = new JSONObject();

            obj.put(JS_TYPE, mType);
            obj.put(JS_DATA, toJSON());

            return new Message(Message.TYPE_JSON, obj.toString());
        } catch (JSONException ex ) {
            LoggerFactory.getLogger(JSONMessage.class).error(null, ex);
        }

        return null;
    }

    /**
     * Returns null for a non-JSON Message, a "t" value with no case such as TYPE_INVALID, or
     * malformed data; only parse failures are logged.
     */
    public static JSONMessage fromMessage( Message msg ) {
        try {
           JSONObject obj;

            if ((msg.mType == Message.TYPE_JSON) && (null != (obj = new JSONObject(msg.mData)))) {

                int type = obj.getInt(JS_TYPE);

                switch (type) {
                    case TYPE_JOBOFFER:
                        return new JobOfferMessage(obj.getJSONObject(JS_DATA));

                    case TYPE_TEXTMSG:
                        return new TextMessage(obj.getJSONObject(JS_DATA));

                    case TYPE_ALARM:
                        return new AlarmMessage(obj.getJSONObject(JS_DATA));
                }
            }
        } catch (JSONException ex) {
            LoggerFactory.getLogger(JSONMessage.class).error(null, ex);
        }
        return null;
    }
}
