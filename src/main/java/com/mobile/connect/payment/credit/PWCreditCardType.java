/*
 * Lists the supported credit card brands, each with a lowercase identifier that the card params
 * store under their type key and later map back through getByIdentifier.
 */
package com.mobile.connect.payment.credit;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Enum values for credit card types
 * 
 */
public enum PWCreditCardType implements Parcelable {
	VISA("visa"),
	MASTERCARD("mastercard"),
	DINERS("diners"),
	JCB("jcb"),
	AMEX("amex");

	private String _identifier;

	PWCreditCardType(String identifier) {
		_identifier = identifier;
	}

	public String getIdentifier() {
		return _identifier;
	}

	public static PWCreditCardType getByIdentifier(String identifier) {
		for (PWCreditCardType act : values()) {
			if (act.getIdentifier().equals(identifier)) {
				return act;
			}
		}

		// Reached for a null or unknown identifier, since equals matches neither.
		return null;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(this.ordinal());
	}

	public static final Parcelable.Creator<PWCreditCardType> CREATOR = new Parcelable.Creator<PWCreditCardType>() {
		public PWCreditCardType createFromParcel(Parcel in) {
			// Indexes by the ordinal that writeToParcel wrote, so the order of the constants must
			// stay stable for parceled values to read back correctly.
			return PWCreditCardType.values()[in.readInt()];
		}

		public PWCreditCardType[] newArray(int size) {
			return new PWCreditCardType[size];
		}
	};

}
