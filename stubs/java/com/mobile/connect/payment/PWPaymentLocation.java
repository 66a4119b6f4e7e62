// Stand-in for the mobile.connect payment SDK (com.mobile.connect, only partly vendored here): where
// a payment is made, as the vendored PaymentLocation implements it.
package com.mobile.connect.payment;

import android.os.Parcelable;

public interface PWPaymentLocation extends Parcelable {

	String getLatitude();

	void setLatitude(double latitude);

	String getLongitude();

	void setLongitude(double longitude);

	String getAccuracy();

	void setAccuracy(int accuracy);
}
