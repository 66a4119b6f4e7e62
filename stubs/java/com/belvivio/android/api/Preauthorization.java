// Stand-in for the Belvivio Android SDK (com.belvivio.android, only partly vendored here): a preauthorization
// as the API returns it, kept as its JSON text, which is also what it writes to a Parcel.
package com.belvivio.android.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Preauthorization implements Parcelable {

	private final String json;

	private Preauthorization(String json) {
		this.json = json;
	}

	public static Preauthorization fromJson(String jsonString) throws JSONException {
		return new Preauthorization(new JSONObject(jsonString).toString());
	}

	public static Collection<Preauthorization> listFromJson(String jsonString) throws JSONException {
		JSONArray list = new JSONArray(jsonString);
		List<Preauthorization> result = new ArrayList<Preauthorization>();
		for (int index = 0; index < list.length(); index++) {
			result.add(fromJson(list.getJSONObject(index).toString()));
		}
		return result;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(json);
	}

	public static final Parcelable.Creator<Preauthorization> CREATOR = new Parcelable.Creator<Preauthorization>() {
		public Preauthorization createFromParcel(Parcel in) {
			return new Preauthorization(in.readString());
		}

		public Preauthorization[] newArray(int size) {
			return new Preauthorization[size];
		}
	};
}
