// Stand-in for the mobile.connect payment SDK (com.mobile.connect, only partly vendored here): how a
// payment is made. The BLANK_ schemes are requests whose account details are still to be added.
package com.mobile.connect.payment;

import android.os.Parcel;
import android.os.Parcelable;

public enum PWPaymentScheme implements Parcelable {
	CREDIT_CARD,
	BLANK_CREDIT_CARD,
	DEBIT_CARD,
	BLANK_DEBIT_CARD,
	DIRECT_DEBIT_INTERNATIONAL,
	BLANK_DIRECT_DEBIT_INTERNATIONAL,
	DIRECT_DEBIT_NATIONAL,
	BLANK_DIRECT_DEBIT_NATIONAL,
	GENERIC,
	TOKEN;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(ordinal());
	}

	public static final Parcelable.Creator<PWPaymentScheme> CREATOR = new Parcelable.Creator<PWPaymentScheme>() {
		public PWPaymentScheme createFromParcel(Parcel in) {
			return PWPaymentScheme.values()[in.readInt()];
		}

		public PWPaymentScheme[] newArray(int size) {
			return new PWPaymentScheme[size];
		}
	};
}
