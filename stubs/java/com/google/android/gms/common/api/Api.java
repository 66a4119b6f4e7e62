// Stand-in for Google Play services base (not available here): names an API a GoogleApiClient uses.
package com.google.android.gms.common.api;

public final class Api {
}
