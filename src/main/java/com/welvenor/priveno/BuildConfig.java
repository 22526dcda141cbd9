package com.welvenor.priveno;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.welvenor.priveno";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 781181;
  public static final String VERSION_NAME = "4.5.21";
}
