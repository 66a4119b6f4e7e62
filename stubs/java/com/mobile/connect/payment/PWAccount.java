// Stand-in for the mobile.connect payment SDK (com.mobile.connect, only partly vendored here): a
// stored payment account, as the vendored Account implements it.
package com.mobile.connect.payment;

import android.os.Parcelable;

public interface PWAccount extends Parcelable {
}
