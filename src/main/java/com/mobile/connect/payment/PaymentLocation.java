/*
 * Stores a device position as three strings. Latitude and longitude are formatted with six
 * decimals and a dot separator, and accuracy is stored as non-negative integer text. The numeric
 * setters do all the converting, and the getters return the stored text. equals compares all three
 * strings, and the Parcel methods write and read them in the same order.
 */
package com.mobile.connect.payment;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public class PaymentLocation implements PWPaymentLocation {

    private String _latitude;
    private String _longitude;
    private String _accuracy;

    @Override
    public boolean equals(Object o) {
        if (o == null)
            return false;

        if (this == o)
            return true;

        // An instanceof test is used, so an instance of a subclass can compare equal to a
        // PaymentLocation.
        if (!(o instanceof PaymentLocation))
            return false;

        PaymentLocation paymentLocation = (PaymentLocation) o;

        // Comparison is textual, so two latitudes that differ only past the sixth decimal compare
        // equal once formatted.
        if (!_latitude.equals(paymentLocation._latitude))
            return false;

        if (!_longitude.equals(paymentLocation._longitude))
            return false;

        if (!_accuracy.equals(paymentLocation._accuracy))
            return false;

        return true;
    }

    @Override
    public String getAccuracy() {
        return _accuracy;
    }

    @Override
    public String getLatitude() {
        return _latitude;
    }

    @Override
    public String getLongitude() {
        return _longitude;
    }

    @Override
    public void setAccuracy(int accuracy) {
        // Negative accuracy is clamped, so -5 is stored as "0" and 25 is stored as "25".
        _accuracy = "" + Math.max(accuracy, 0);
    }

    @Override
    public void setLatitude(double latitude) {
        // Locale.US forces a dot separator whatever the device locale is, and "%f" gives six
        // decimals, so 52.5 becomes "52.500000".
        _latitude = String.format(Locale.US, "%f", latitude);
    }

    @Override
    public void setLongitude(double longitude) {
        _longitude = String.format(Locale.US, "%f", longitude);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    //Parcel
    public PaymentLocation(double latitude, double longitude, int accuracy) {
        // Goes through the setters so that values given to the constructor are formatted and
        // clamped the same way as later updates.
        setLatitude(latitude);
        setLongitude(longitude);
        setAccuracy(accuracy);
    }

    public PaymentLocation() {
        // Empty strings rather than null, so equals can call equals on these fields of a
        // default-built instance.
        _latitude = "";
        _longitude = "";
        _accuracy = "";
    }

    private PaymentLocation(Parcel in) {
        // Same order as writeToParcel: latitude, longitude, then accuracy.
        _latitude = in.readString();
        _longitude = in.readString();
        _accuracy = in.readString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(_latitude);
        out.writeString(_longitude);
        out.writeString(_accuracy);
    }

    public static final Parcelable.Creator<PaymentLocation> CREATOR =
            new Parcelable.Creator<PaymentLocation>() {

                @Override
                public PaymentLocation createFromParcel(Parcel in) {
                    return new PaymentLocation(in);
                }

                @Override
                public PaymentLocation[] newArray(int size) {
                    return new PaymentLocation[size];
                }
            };
}
