/*
 * Represents a named map place with an id, location, tags, creator and parent id, and converts it
 * to and from JSON, singly or in arrays. Parcelable support goes through the same JSON:
 * writeToParcel writes the JSON text and the private Parcel constructor parses it back. So only
 * fields handled by fromJSON and toJSONObject survive being passed between Android components.
 */
package com.cyridor.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

import com.cyridor.devicetracker.datatypes.Coords;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Place implements Parcelable {
	public static String JS_ID = "id";
	public static String JS_NAME = "name";
	public static String JS_LOCATION = "location";
	public static String JS_TAGS = "tags";
	public static String JS_CREATORID = "creatorid";
	public static String JS_PARENTID = "parentid";
	public static String JS_AREA = "area";

	/**
	 * Boxed, so a Place made with the empty constructor has null ids. org.json's put with a null
	 * value leaves the key out, so such a place serialises without them.
	 */
	public Long mId;
	public Long mCreatorId;
	public Long mParentId;

	public String mName = "";
	public Coords mLocation = new Coords(0, 0);
	public String mTags = "";
	public float mArea = 0;

	public Place() {
	}

	/**
	 * Parses each entry through the JSON constructor, and throws JSONException if any entry is not
	 * an object.
	 */
	public static Place[] fromJSONArray(JSONArray jsonArray) throws JSONException {
		Place[] places = new Place[jsonArray.length()];

		for (int i = 0; i < jsonArray.length(); i++) {
			places[i] = new Place(jsonArray.getJSONObject(i));
		}

		return places;
	}

	public static JSONArray toJSONArray(Place[] places) throws JSONException {
		int index = 0;

		JSONArray jsonArray = new JSONArray();
		for (index = 0; index < places.length; index++) {
			jsonArray.put(index, places[index].toJSONObject());
		}

		return jsonArray;
	}

	public Place(JSONObject json) {
		fromJSON(json);
	}

	public void fromJSON(JSONObject json) {
		if (json != null) {
			mId = json.optLong(JS_ID, 0);
			mName = json.optString(JS_NAME, "");
			mLocation.fromJSON(json.optJSONObject(JS_LOCATION));
			// Without a default, optString yields "" for a missing key, which keeps isTagsValid
			// false.
			mTags = json.optString(JS_TAGS);
			mCreatorId = json.optLong(JS_CREATORID, 0);
			mParentId = json.optLong(JS_PARENTID, 0);
		}
	}

	public boolean isLocationValid() {
		return mLocation.isValid();
	}

	public boolean isNameValid() {
		return mName.length() > 0;
	}

	public boolean isTagsValid() {
		return mTags.length() > 0;
	}

	public JSONObject toJSONObject() {
		JSONObject lJSON = new JSONObject();
		try {
			lJSON.put(JS_ID, mId);
			lJSON.put(JS_NAME, mName);
			lJSON.put(JS_LOCATION, mLocation.toJSON());
			lJSON.put(JS_TAGS, mTags);
			lJSON.put(JS_CREATORID, mCreatorId);
			lJSON.put(JS_PARENTID, mParentId);
		} catch (JSONException e) {
			System.out.println("JSONException: " + e.toString());
		}

		return lJSON;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.toJSONObject().toString());
	}

	public static final Parcelable.Creator<Place> CREATOR = new Parcelable.Creator<Place>() {
		public Place createFromParcel(Parcel in) {
			return new Place(in);
		}

		public Place[] newArray(int size) {
			return new Place[size];
		}
	};

	/**
	 * If the string cannot be parsed, the exception is printed and the place keeps its default
	 * field values.
	 */
	private Place(Parcel in) {
		JSONObject json;
		try {
			json = new JSONObject(in.readString());
			fromJSON(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
