/*
 * Holds one chat message, a statement, question or response, and maps it to and from a JSON object
 * with short keys. fromJSON requires only the text key and fills every other field from optional
 * keys with defaults. toJSON leaves out keys whose values mean "unset" (zero ids, codes, template
 * and expiry, an empty audio id, an invalid position, a negative vehicle number, no groups), and
 * fromJSON reads those absences back as the same defaults.
 */
package com.cyridor.im.base;

import com.cyridor.devicetracker.datatypes.FixCoords;
import com.cyridor.devicetracker.datatypes.JSONAble;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InstantMessage implements JSONAble {

  // JSON fields
  public static final String JS_ID = "id";
  public static final String JS_FROM = "sender";
  public static final String JS_SENDERNAME = "sendername";
  public static final String JS_SENDERROLE = "srole";
  public static final String JS_MSG_TYPE = "mt";
  public static final String JS_RESPONSE_TO_ID = "rtid";
  public static final String JS_RESPONSE_CODE = "rc";
  public static final String JS_TEXT = "text";
  public static final String JS_AUDIO_UUID = "audio_uuid";
  public static final String JS_PRIO = "prio";
  public static final String JS_POSITION = "pos";
  public static final String JS_TEMPLATE = "tmpl";
  public static final String JS_EXPIRES = "expire";
  public static final String JS_TIMESTAMP = "ts";
  public static final String JS_VEHICLE_NUM = "vehicle_num";
  public static final String JS_GROUPS = "groups";

  // Message types
  public static final int MSG_TYPE_STATEMENT = 0;     // regular statement
  public static final int MSG_TYPE_QUESTION = 1;      // question
  public static final int MSG_TYPE_RESPONSE = 2;      // response to a question

  // Response codes
  public static final int RESPONSE_NONE = 0;
  public static final int RESPONSE_YES = 1;
  public static final int RESPONSE_NO = 2;


  // Message info variable
  public int    mId;              // message id
  public int    mFrom;            // sender id
  public String mSenderName = ""; // sender name
  public int    mSenderRole;      // role of sender
  public int    mMsgType = 0;     // message type (see codes)
  public int    mResponseToId;    // id of message this is a response to
  public int    mResponseCode;    // code number if response
  public String mText = "";
  public String mAudioMsgUuid = "";
  public int    mPrio;  // message priority

  public FixCoords mPosition = new FixCoords(); // position as set by sender

  public int mTemplate;  // template offered
  public int mExpires;   // when message expires
  public long mTimestamp;
  /**
   * -1 means no vehicle; toJSON writes this field only when it is zero or more.
   */
  public long mVehicleNum = -1;
  /**
   * Stays null unless a non-empty group array is read or assigned.
   */
  public ArrayList<Integer> groupIds = null;

  public InstantMessage() {
  }

  public InstantMessage(int sender, String sendername, String text, String audio_uuid, long ts)
  {
    mFrom = sender;
    mSenderName = sendername;
    mText = text;
    mAudioMsgUuid = audio_uuid;
    mTimestamp = ts;
  }

  @Override
  public void fromJSON(JSONObject json) throws JSONException {
    mId = json.optInt(JS_ID);
    mFrom = json.optInt(JS_FROM);
    mSenderName = json.optString(JS_SENDERNAME);
    mSenderRole = json.optInt(JS_SENDERROLE);
    mMsgType = json.optInt(JS_MSG_TYPE);
    mResponseToId = json.optInt(JS_RESPONSE_TO_ID);
    mResponseCode = json.optInt(JS_RESPONSE_CODE);
    // The only required key: a missing text makes this throw JSONException, after the fields above
    // have already been overwritten.
    mText = json.getString(JS_TEXT);
    // Unlike the field initializer, an absent audio id becomes null rather than empty; toJSON
    // handles both the same way.
    mAudioMsgUuid = json.optString(JS_AUDIO_UUID,null);
    mPrio = json.optInt(JS_PRIO);
    // The position is parsed into the existing FixCoords, so a message without a position keeps
    // whatever mPosition already held.
    JSONArray jsa = json.optJSONArray(JS_POSITION);
    if (jsa != null) {
      mPosition.fromJSON(jsa);
    }
    mTemplate = json.optInt(JS_TEMPLATE);
    mExpires = json.optInt(JS_EXPIRES);
    mTimestamp = json.optLong(JS_TIMESTAMP);
    mVehicleNum = json.optLong(JS_VEHICLE_NUM,-1);
    jsa = json.optJSONArray(JS_GROUPS);
    // An absent or empty array leaves groupIds unchanged instead of clearing it.
    if (jsa!=null && jsa.length()>0) {
        groupIds = new ArrayList<>();
        for (int i=0;i<jsa.length();i++) {
          groupIds.add(jsa.getInt(i));
        }
    }

  }

  @Override
  public JSONObject toJSON() throws JSONException {
    JSONObject json = new JSONObject();

    json.put(JS_ID, mId);
    json.put(JS_FROM, mFrom);
    json.put(JS_SENDERNAME, mSenderName);
    json.put(JS_SENDERROLE, mSenderRole);
    json.put(JS_MSG_TYPE, mMsgType);

    // Zero is the default in fromJSON, so leaving the key out still round-trips to the same value.
    if (mResponseToId != 0) {
      json.put(JS_RESPONSE_TO_ID, mResponseToId);
    }

    if (mResponseCode != 0) {
      json.put(JS_RESPONSE_CODE, mResponseCode);
    }

    json.put(JS_TEXT, mText);
    if (mAudioMsgUuid != null && mAudioMsgUuid.length()>0) {
        json.put(JS_AUDIO_UUID, mAudioMsgUuid);
    }
    json.put(JS_PRIO, mPrio);

    if (mPosition != null && mPosition.isValid()) {
      json.put(JS_POSITION, mPosition.toJSON());
    }

    if (mTemplate != 0) {
      json.put(JS_TEMPLATE, mTemplate);
    }

    if (mExpires != 0) {
      json.put(JS_EXPIRES, mExpires);
    }

    json.put(JS_TIMESTAMP, mTimestamp);

    // Zero is a valid vehicle number, so the test is >= 0 rather than != 0.
    if (mVehicleNum >= 0) {
      json.put(JS_VEHICLE_NUM, mVehicleNum);
    }

    if (groupIds != null && !groupIds.isEmpty()) {
      JSONArray jsa = new JSONArray();
      for (Integer i : groupIds) {
        jsa.put(i);
      }
      json.put(JS_GROUPS, jsa);

    }
    return json;
  }
}
