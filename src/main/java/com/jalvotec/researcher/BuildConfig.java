package com.jalvotec.researcher;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.jalvotec.researcher";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "production_handheld";
  public static final int VERSION_CODE = 74;
  public static final String VERSION_NAME = "1.3.1.74";
}
