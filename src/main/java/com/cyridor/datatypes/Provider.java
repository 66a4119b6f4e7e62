/*
 * Holds one provider's details and moves them between three forms: an org.json object, an Android
 * ContentValues row and a Cursor row. toJSONObject writes each field and records in the "cat"
 * bitmask which category groups it filled. fromJSON reads the same keys back and falls back to
 * org.json's empty or zero defaults for absent keys. toContentValues stores the id, number and
 * timestamp as separate columns beside the full JSON text. createFromCursor rebuilds a provider
 * from that JSON column alone, so a field survives storage only if toJSONObject writes it.
 */
package com.cyridor.datatypes;

import android.content.ContentValues;
import android.database.Cursor;

import com.cyridor.devicetracker.datatypes.Coords;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Provider {
	// Affiliation levels
	public static final int AFFILATION_NONE 		= 0;
	public static final int AFFILATION_AFFILIATED 	= 1;
	public static final int AFFILATION_PREMIUM 		= 2;
	
	// JSON keywords
	public static final String JS_ID = "id";
	public static final String JS_IDX = "idx";
	public static final String JS_NAME = "name";
	public static final String JS_NUMBER = "number";
	public static final String JS_TIMESTAMP = "ts";
	public static final String JS_AFFILIATION = "afl";
	public static final String JS_CATEGORY = "cat";
	public static final String JS_DISPATCHID = "did";
	public static final String JS_COUNTRY = "country";
	public static final String JS_CITY = "city";
	public static final String JS_LOCATION = "location";
	public static final String JS_RATING = "rating";
	public static final String JS_EXTRAS = "extras";
	public static final String JS_CURRENCIES = "currency";
	public static final String JS_PAYMENTMETHODS = "payment";
	public static final String JS_PAYMENTPROCESSOR = "processor";
	public static final String JS_MESSAGE = "message";
	public static final String JS_EMAIL = "email";
	public static final String JS_WEBSITE = "website";
	public static final String JS_ADDRESS = "address";
    public static final String JS_PUBLIC_PAYMENT_KEY = "public_payment_key";

    public static final String JS_SHARE_ENABLED = "share_enabled";
	
	// Provider category group
	public static final int CATEGORY_BASIC 		= 1; // id, idx, name and number
	public static final int CATEGORY_LOCATION	= 2; // country, city and location
	public static final int CATEGORY_RATING	    = 4; // service, value, ratings
	public static final int CATEGORY_EXTRAS	    = 8; // extras, currencies and payment
	public static final int CATEGORY_CONTACT	= 16; // message, website, etc.
	public static final int CATEGORY_AREA		= 32;
	/**
	 * 0x80000000 is the int sign bit, so as an int this constant is negative.
	 */
	public static final int CATEGORY_ADMIN		= 0x80000000;
	/**
	 * -1 has every bit set, so it includes every group above, ADMIN too.
	 */
	public static final int CATEGORY_ALL		= -1; // All possible informations output
	
	/**
	 * Column names shared by toContentValues and createFromCursor; toContentValues does not write
	 * DB_INDEX.
	 */
	public static String DB_ID = "id";
	public static String DB_INDEX = "index";
	public static String DB_NUMBER = "number";
	public static String DB_JSON = "json";
	public static String DB_TIMESTAMP = "timestamp";

	public long mId = 0;
	public int mIdx = 0;
	public String mName = "";
	public String mNumber = "";
	public int mAffiliation = AFFILATION_NONE;
	/**
	 * fromJSON updates this Date in place through setTime instead of replacing the object.
	 */
	public Date mTimestamp = new Date();
	public int mDispatchId = 0;
	public String mCountry = "";
	public String mCity = "";
	public Coords mLocation = new Coords(0.0,0.0);
	public ProviderRating mRating = new ProviderRating();
	public String[] mExtras = new String[0];
	public String[] mCurrencies = new String[0];
	public int[] mPaymentMethods = new int[0];
	public int mPaymentProcessor = 0;
    /**
     * Unlike the other strings this starts null, and it stays null after fromJSON when the key is
     * absent; toJSONObject writes it only when it is non-null and non-empty.
     */
    public String mPublicPaymentKey;
	public String mMessage = "";
	public String mEmail = "";
	public String mWebsite = "";
	public String mAddress = "";
	public boolean mShareAllowed = false;

	
	// This is how many and what type of information is stored in this object
	public int mCategories = CATEGORY_ALL;
	
	// Creates a provider object from a cursor
	public static Provider createFromCursor(final Cursor cursor) {
		try {
			Provider provider = new Provider();
			// Only the json column is parsed; the id, number and timestamp columns are not read
			// back.
			final String json = cursor.getString(cursor.getColumnIndex(DB_JSON));
			JSONObject jsonObj = new JSONObject(json);
			provider.fromJSON(jsonObj);
			return provider;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached only when the stored text is not valid JSON, so callers must handle a null
		// provider.
		return null;
	}

	// import a provider from JSON
	public void fromJSON(JSONObject providerObj) {
		// An absent category key means every group is assumed present; the fields below are read
		// whatever bits are set.
		mCategories = providerObj.optInt(JS_CATEGORY, CATEGORY_ALL);
		
		// org.json's opt getters return 0 for missing numbers and "" for missing strings, so
		// absent keys reset fields rather than keeping earlier values.
		mId = providerObj.optLong(JS_ID);
		mIdx = providerObj.optInt(JS_IDX);
		mName = providerObj.optString(JS_NAME);
		mNumber = providerObj.optString(JS_NUMBER);
		mTimestamp.setTime(providerObj.optLong(JS_TIMESTAMP));
		
		mAffiliation = providerObj.optInt(JS_AFFILIATION);
		mDispatchId = providerObj.optInt(JS_DISPATCHID);
		mCountry = providerObj.optString(JS_COUNTRY);
		mCity = providerObj.optString(JS_CITY);
		
		mLocation.fromJSON(providerObj.optJSONObject(JS_LOCATION));
		mRating.fromJSON(providerObj.optJSONObject(JS_RATING));

		mCurrencies = DataHelper.optJsonArrayToStrings(providerObj.optJSONArray(JS_CURRENCIES));
		mPaymentMethods = DataHelper.optJsonArrayToInts(providerObj.optJSONArray(JS_PAYMENTMETHODS));
		mPaymentProcessor = providerObj.optInt(JS_PAYMENTPROCESSOR);
        // The null fallback keeps the key null when it is absent, instead of giving the empty
        // string.
        mPublicPaymentKey = providerObj.optString(JS_PUBLIC_PAYMENT_KEY, null);
		mExtras = DataHelper.optJsonArrayToStrings(providerObj.optJSONArray(JS_EXTRAS));
		
		mMessage = providerObj.optString(JS_MESSAGE);
		mEmail = providerObj.optString(JS_EMAIL);
		mWebsite = providerObj.optString(JS_WEBSITE);
		mAddress = providerObj.optString(JS_ADDRESS);

        // A missing key reads as false.
        mShareAllowed = providerObj.optBoolean(JS_SHARE_ENABLED);
	}

	public String getCompactNumber() {
		// Strips every non-digit character, e.g. "+1 (800) 555-0100" becomes "18005550100".
		return mNumber.replaceAll("[^0-9]", "");
	}
		
	public boolean isCityValid() {
		return mCity.length() > 0;
	}
	
	public boolean isCountryValid() {
		// Only an exact two-character code passes: "DE" does, while "DEU" or "" do not; the
		// characters themselves are not checked.
		return mCountry.length() == 2;
	}

	public boolean isIdValid() {
		// Zero is the unset default, so any non-zero id, negative ones included, counts as valid.
		return mId != 0;
	}

	public boolean isLocationValid() {
		return mLocation.isValid();
	}
	
	public boolean isNameValid() {
		return mName.length() > 0;
	}
	
	public boolean isNumberValid() {
		return mNumber.length() > 0;
	}
	
	/**
	 * Parses the string into the existing location object; on malformed text the error is printed
	 * before fromJSON runs, so the location keeps its previous value.
	 */
	public void setLocation(String locationStr) {
		try {
			JSONObject jsonObj;
			jsonObj = new JSONObject(locationStr);
			mLocation.fromJSON(jsonObj);
		} catch (JSONException e) {
			System.out.println("JSONException: "+e.toString());
		}
	}
	
	public void setNumber(String number) {
		mNumber = number;
	}
	
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put(DB_ID, mId);
		values.put(DB_NUMBER, mNumber);
		// Serialises the whole object so createFromCursor can rebuild it from this column alone.
		final String jsonStr = this.toJSONObject().toString();
		values.put(DB_JSON, jsonStr);
		// Stored as milliseconds since the epoch, the same form used for the ts JSON key.
		values.put(DB_TIMESTAMP, mTimestamp.getTime());
		return values;
	}
	
	// Export to JSON
	public JSONObject toJSONObject() {
		JSONObject providerObj = new JSONObject();

		try {
			// Collects the bits of the groups written. On a normal run BASIC, LOCATION, EXTRAS and
			// CONTACT are added, and RATING only when a rating exists, giving 27 or 31.
			int nrCategories = CATEGORY_BASIC;

			providerObj.put(JS_ID, mId);
			providerObj.put(JS_IDX, mIdx);
			providerObj.put(JS_NAME, mName);
			providerObj.put(JS_NUMBER, mNumber);
			providerObj.put(JS_TIMESTAMP, mTimestamp.getTime());
			providerObj.put(JS_AFFILIATION, mAffiliation);
			providerObj.put(JS_DISPATCHID, mDispatchId);

			providerObj.put(JS_COUNTRY, mCountry);
			providerObj.put(JS_CITY, mCity);
			providerObj.put(JS_LOCATION, mLocation.toJSON());
			nrCategories |= CATEGORY_LOCATION;

			// A rating with zero ratings is left out; fromJSON then gets null for it and resets
			// the rating to zeros.
			if (mRating.isValid()) {
				providerObj.put(JS_RATING, mRating.toJSONObject());
				nrCategories |= CATEGORY_RATING;
			}

			providerObj.put(JS_EXTRAS, DataHelper.toJSONArray(mExtras));
			providerObj.put(JS_CURRENCIES, DataHelper.toJSONArray(mCurrencies));
			providerObj.put(JS_PAYMENTMETHODS, DataHelper.toJSONArray(mPaymentMethods));
			providerObj.put(JS_PAYMENTPROCESSOR, mPaymentProcessor);
            if (mPublicPaymentKey != null && !mPublicPaymentKey.isEmpty()) {
                providerObj.put(JS_PUBLIC_PAYMENT_KEY, mPublicPaymentKey);
            }
			nrCategories |= CATEGORY_EXTRAS;

			providerObj.put(JS_MESSAGE, mMessage);
			providerObj.put(JS_EMAIL, mEmail);
			providerObj.put(JS_WEBSITE, mWebsite);
			providerObj.put(JS_ADDRESS, mAddress);
			providerObj.put(JS_SHARE_ENABLED, mShareAllowed);
			nrCategories |= CATEGORY_CONTACT;

			// Put last so the mask reflects only the groups actually written above.
			providerObj.put(JS_CATEGORY, nrCategories);

		} catch (JSONException e) {
			System.out.println("JSONException: "+e.toString());
		}

		return providerObj;
	}
}
