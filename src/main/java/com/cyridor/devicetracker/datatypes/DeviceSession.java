/*
 * Session for a device holding company and user ids, a salt and role bits, converted to and from
 * JSON with the salt as a hex string.
 */
package com.cyridor.devicetracker.datatypes;

import com.cyridor.devicetracker.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceSession {
    public static final String JS_ID = "id";
    public static final String JS_COMPANYID = "cid";
    public static final String JS_USERID = "uid";
    public static final String JS_SALT = "salt";
    public static final String JS_ROLES = "roles";

    /**
     * Role bits combine with OR, e.g. mRoles 3 means both driver and dispatch.
     */
    public static final int ROLE_DRIVER = 0x01;
    public static final int ROLE_DISPATCH = 0x02;

    public int mId = 0;
    public int mCompanyId = 0;
    public int mUserId = 0;
    public byte[] mSalt = null;
    public int mRoles = 0;

    public DeviceSession(int id, int company, int userid, byte[] salt, int roles) {
        mId = id;
        mCompanyId = company;
        mUserId = userid;
        mSalt = salt;
        mRoles = roles;
    }

    /**
     * All five keys are required. A missing one throws JSONException after the earlier fields have
     * already been assigned.
     */
    public void fromJSON(JSONObject js) throws JSONException {
        mId = js.getInt(JS_ID);
        mCompanyId = js.getInt(JS_COMPANYID);
        mUserId = js.getInt(JS_USERID);
        mRoles = js.getInt(JS_ROLES);
        mSalt = Utils.hexStringToByteArray(js.getString(JS_SALT));
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject js = new JSONObject();
        js.put(JS_ID, mId);
        js.put(JS_COMPANYID, mCompanyId);
        js.put(JS_USERID, mUserId);
        js.put(JS_ROLES, mRoles);
        js.put(JS_SALT, Utils.byteArrayToHexString(mSalt));

        return js;
    }

    /**
     * Copies the fields but shares the salt array with other.
     */
    public DeviceSession(DeviceSession other) {
        mId = other.mId;
        mCompanyId = other.mCompanyId;
        mUserId = other.mUserId;
        mSalt = other.mSalt;
        mRoles = other.mRoles;
    }

    public DeviceSession(JSONObject js) throws JSONException {
        fromJSON(js);
    }
}
