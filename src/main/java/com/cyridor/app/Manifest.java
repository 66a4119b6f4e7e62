/*
 * Exposes the app's custom messaging permission name as a string constant.
 */
package com.cyridor.app;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.cyridor.greencabs.app.payment.gcm.permission.C2D_MESSAGE";
  }
}
