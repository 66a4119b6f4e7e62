// Stand-in for the Belvivio Android SDK (com.belvivio.android, only partly vendored here): rebuilds
// a Transaction from a Parcel.
package com.belvivio.android.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.belvivio.android.api.Transaction;

public class TransactionCreator implements Parcelable.Creator<Transaction> {

	@Override
	public Transaction createFromParcel(Parcel in) {
		return new Transaction(in);
	}

	@Override
	public Transaction[] newArray(int size) {
		return new Transaction[size];
	}
}
