// Stand-in for the Belvivio Android SDK (com.belvivio.android, only partly vendored here): a payment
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

public class Payment implements Parcelable {

	private final String json;

	private Payment(String json) {
		this.json = json;
	}

	public static Payment fromJson(String jsonString) throws JSONException {
		return new Payment(new JSONObject(jsonString).toString());
	}

	public static Collection<Payment> listFromJson(String jsonString) throws JSONException {
		JSONArray list = new JSONArray(jsonString);
		List<Payment> result = new ArrayList<Payment>();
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

	public static final Parcelable.Creator<Payment> CREATOR = new Parcelable.Creator<Payment>() {
		public Payment createFromParcel(Parcel in) {
			return new Payment(in.readString());
		}

		public Payment[] newArray(int size) {
			return new Payment[size];
		}
	};
}
