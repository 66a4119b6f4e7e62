/*
 * Wraps an InstantMessage as a TYPE_TEXTMSG JSONMessage; the instant message's JSON is the
 * envelope's data field.
 */
package com.cyridor.devicetracker.message;

import com.cyridor.im.base.InstantMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class TextMessage extends JSONMessage {

    /**
     * The reference is fixed, but getInstantMessage hands out this same object, so its contents
     * can still be changed by callers.
     */
    final InstantMessage msg;

    public TextMessage( InstantMessage message ) {
        super(TYPE_TEXTMSG);
        msg = message;
    }

    protected TextMessage() {
        super(TYPE_TEXTMSG);
        msg = new InstantMessage();
    }

    /**
     * Create a new instance of a TextMessage with passing along the given details
     */
    public TextMessage(int fromId, String senderName, String message, long time) {
        super(TYPE_TEXTMSG);
        msg = new InstantMessage(fromId, senderName, message, null, time);
    }

    /**
     * Starts from an empty InstantMessage and lets its fromJSON fill it, as
     * JSONMessage.fromMessage expects.
     */
    TextMessage(JSONObject src)  throws JSONException {
        super(TYPE_TEXTMSG);
        msg = new InstantMessage();
        msg.fromJSON(src);
    }

    public InstantMessage getInstantMessage() {
        return msg;
    }

    JSONObject toJSON() throws JSONException {
        return msg.toJSON();
    }
}
