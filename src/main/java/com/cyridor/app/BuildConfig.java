package com.cyridor.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.cyridor.greencabs.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "GreenCabs";
  public static final int VERSION_CODE = 1905237;
  public static final String VERSION_NAME = "19.5.237";
}
