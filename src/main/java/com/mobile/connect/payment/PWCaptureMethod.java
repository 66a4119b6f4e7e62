/*
 * Lists card-data capture methods, each paired with an identifier string. getByIdentifier turns an
 * identifier back into a constant. Parcels carry only the ordinal.
 */
package com.mobile.connect.payment;

import android.os.Parcel;
import android.os.Parcelable;

public enum PWCaptureMethod implements Parcelable {

	PWUnknownCaptureMethod(""),
	/**
	 * Capture method: credit card or debit card data was manually entered
	 */
	PWManualEntry("manual");

	private String _identifier;

	private PWCaptureMethod(String identifier) {
		_identifier = identifier;
	}

	/**
	 * Scans all constants in declaration order. An identifier with no match, including null,
	 * yields PWUnknownCaptureMethod, never null. For example, "manual" returns PWManualEntry and
	 * "swipe" returns PWUnknownCaptureMethod.
	 */
	public static PWCaptureMethod getByIdentifier(String value) {
		for (PWCaptureMethod method : PWCaptureMethod.values()) {
			if (method.getIdentifier().equals(value)) {
				return method;
			}
		}
		return PWUnknownCaptureMethod;
	}

	public String getIdentifier() {
		return _identifier;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	//Parcel
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The ordinal is used as the wire value, so the reading side must use the same constant
		// order.
		out.writeInt(ordinal());
	}

	public static final Parcelable.Creator<PWCaptureMethod> CREATOR = new Parcelable.Creator<PWCaptureMethod>() {
		public PWCaptureMethod createFromParcel(Parcel in) {
			return PWCaptureMethod.values()[in.readInt()];
		}

		public PWCaptureMethod[] newArray(int size) {
			return new PWCaptureMethod[size];
		}
	};

}
