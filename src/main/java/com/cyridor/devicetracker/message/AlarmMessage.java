/*
 * Wraps an Alarm as a TYPE_ALARM JSONMessage whose JSON becomes the envelope's data field.
 */
package com.cyridor.devicetracker.message;

import com.cyridor.devicetracker.datatypes.Alarm;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmMessage extends JSONMessage {

    public Alarm mAlarm;

    public AlarmMessage(Alarm alarm) {
        super(TYPE_ALARM);

        mAlarm = alarm;
    }

    /**
     * Package-private so JSONMessage.fromMessage can build it from the already-extracted data
     * object.
     */
    AlarmMessage(JSONObject src)  throws JSONException {
        super(TYPE_ALARM);

        fromJSON(src);
    }

    void fromJSON(JSONObject src) throws JSONException {
        mAlarm = new Alarm(src);
    }

    JSONObject toJSON() throws JSONException {
        return mAlarm.toJSON();
    }
}
