// Stand-in for the Belvivio Android SDK (com.belvivio.android, only partly vendored here): a client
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

public class Client implements Parcelable {

	private final String json;

	private Client(String json) {
		this.json = json;
	}

	public static Client fromJson(String jsonString) throws JSONException {
		return new Client(new JSONObject(jsonString).toString());
	}

	public static Collection<Client> listFromJson(String jsonString) throws JSONException {
		JSONArray list = new JSONArray(jsonString);
		List<Client> result = new ArrayList<Client>();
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

	public static final Parcelable.Creator<Client> CREATOR = new Parcelable.Creator<Client>() {
		public Client createFromParcel(Parcel in) {
			return new Client(in.readString());
		}

		public Client[] newArray(int size) {
			return new Client[size];
		}
	};
}
