package com.calrenix.myfami;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.calrenix.myfami";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 23070101;
  public static final String VERSION_NAME = "23070101";
}
