/*
 * Holds a client record with phone and email verification states, reads it from JSON, writes it
 * back, and builds display names from the first and last name.
 */
package com.cyridor.devicetracker.datatypes;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.LoggerFactory;

public class BaseClient {

    public static final String JS_ID = "id";
    public static final String JS_COMPANY_ID = "company_id";
    public static final String JS_FIRSTNAME = "first_name";
    public static final String JS_LASTNAME = "last_name";
    public static final String JS_PHONENUMBER = "phone";
    public static final String JS_EMAIL = "email";
    public static final String JS_PASSWORD = "pwd";
    public static final String JS_COUNTRY = "country";
    public static final String JS_PHONE_STATUS = "phone_status";
    public static final String JS_EMAIL_STATUS = "email_status";

    public enum VerificationStatus {
        /**
         * Numeric codes map to states through map, which the static block fills. fromInt returns
         * unverified for any code not listed, so a missing or unknown status reads as unverified.
         */
        unverified(0), pending(1), verified(2);

        public final int num;
        static HashMap<Integer, VerificationStatus> map = new HashMap<>();

        VerificationStatus(int num) {
            this.num = num;
        }

        static {
            for (VerificationStatus status : values()) {
                map.put(status.num, status);
            }
        }

        public static VerificationStatus fromInt(int n) {
            VerificationStatus val = map.get(n);
            if (val == null) {
                val = unverified;
            }
            return val;
        }

    }

    public long mId = 0;
    public int mCompanyId = 0;
    public String mFirstName = "";
    public String mLastName = "";
    public String mEmail = "";
    public String mPhoneNumber = "";
    public String mCountry = "";
    public String mFbId = "";
    public VerificationStatus mPhoneStatus = VerificationStatus.unverified;
    public VerificationStatus mEmailStatus = VerificationStatus.unverified;
    public int mLicense = 0;
    public int mSalt = 0;

    /**
     * Set to -1 by the constructor. Neither JSON method reads or writes it, or mFbId, mLicense or
     * mSalt.
     */
    public int mEntityId;


    public BaseClient() {
        mEntityId = -1;
    }

    /**
     * A null object leaves every field untouched. email, first_name, last_name, phone and country
     * are required and throw JSONException when missing. id and company_id default to 0.
     */
    public void fromJSON(JSONObject jsonObject) throws JSONException {
        if (jsonObject != null) {
            mId = jsonObject.optLong(JS_ID, 0);
            mCompanyId = jsonObject.optInt(JS_COMPANY_ID, 0);
            mEmail = jsonObject.getString(JS_EMAIL);
            mFirstName = jsonObject.getString(JS_FIRSTNAME);
            mLastName = jsonObject.getString(JS_LASTNAME);
            mPhoneNumber = jsonObject.getString(JS_PHONENUMBER);
            mCountry = jsonObject.getString(JS_COUNTRY);
            mPhoneStatus = VerificationStatus.fromInt(jsonObject.optInt(JS_PHONE_STATUS));
            mEmailStatus = VerificationStatus.fromInt(jsonObject.optInt(JS_EMAIL_STATUS));
        }
    }

    /**
     * Returns "Berg, Ann" for last name Berg and first name Ann, and just the first name when the
     * last name is empty.
     */
    public String getFullName() {
        String name = "";
        name += mLastName.length() > 0 ? mLastName+", " : "";
        name += mFirstName;
        return name;
    }

    /**
     * Returns "Ann B." for the same names: the first name plus the last name's initial and a
     * period.
     */
    public String getShortName() {
        String name = mFirstName;
        name += mLastName.length() > 0 ? " " + mLastName.charAt(0) + "." : "";
        return name;
    }

    /**
     * A JSONException is logged and the object built so far is returned, so callers never see the
     * error.
     */
    public JSONObject toJSONObject() {
        JSONObject jsonObjects = new JSONObject();
        try {
            jsonObjects.put(JS_ID, mId);
            jsonObjects.put(JS_COMPANY_ID, mCompanyId);
            jsonObjects.put(JS_FIRSTNAME, mFirstName);
            jsonObjects.put(JS_LASTNAME, mLastName);
            jsonObjects.put(JS_PHONENUMBER, mPhoneNumber);
            jsonObjects.put(JS_EMAIL, mEmail);
            jsonObjects.put(JS_COUNTRY, mCountry);
            jsonObjects.put(JS_PHONE_STATUS, mPhoneStatus.num);
            jsonObjects.put(JS_EMAIL_STATUS, mEmailStatus.num);
        } catch (JSONException e) {
            LoggerFactory.getLogger(BaseClient.class).error("JSONException: " + e.toString());
        }
        return jsonObjects;
    }
}
