package com.belravo.trillian.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.belravo.trillian.android";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 66053;
  public static final String VERSION_NAME = "6.6.0.53";
}
