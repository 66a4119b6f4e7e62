/*
 * Names the two account kinds and converts them to and from the strings used in serialized data.
 * Within the parcel they travel as their ordinal.
 */
package com.mobile.connect.payment;

import android.os.Parcel;
import android.os.Parcelable;

public enum AccountType implements Parcelable {
	DIRECT_DEBIT, CREDIT_CARD;

	/**
	 * Any string other than the two known forms throws IllegalArgumentException, and a null
	 * argument fails on the equals call. DIRECT_DEBIT's serialized form is "DIRECT_DEBIT_CARD", so
	 * passing "DIRECT_DEBIT" throws.
	 */
	public static AccountType fromSerialized(String serialized) {
		if (serialized.equals("DIRECT_DEBIT_CARD")) {
			return DIRECT_DEBIT;
		} else if (serialized.equals("CREDIT_CARD")) {
			return CREDIT_CARD;
		} else {
			throw new IllegalArgumentException("Cannot map " + serialized + " to a valid Account Type!");
		}
	}

	public String toSerializable() {
		switch (this) {
		case CREDIT_CARD: return "CREDIT_CARD";
		case DIRECT_DEBIT: return "DIRECT_DEBIT_CARD";
		default: return "UNKNOWN";
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	//Parcel

	@Override
    public void writeToParcel(Parcel out, int flags) {
	    // Only the ordinal is written, so CREDIT_CARD goes out as 1. Reordering the constants
	    // changes which value a stored index maps to.
	    out.writeInt(this.ordinal());
    }

    public static final Parcelable.Creator<AccountType> CREATOR =
            new Parcelable.Creator<AccountType>() {
                @Override
                public AccountType createFromParcel(Parcel source) {
	                // An index outside 0..1 throws ArrayIndexOutOfBoundsException.
	                return AccountType.values()[source.readInt()];
                }

                @Override
                public AccountType[] newArray(int size) {
                    return new AccountType[size];
                }
            };
}
