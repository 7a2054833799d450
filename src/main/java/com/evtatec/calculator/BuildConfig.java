package com.evtatec.calculator;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.evtatec.calculator.lenovo";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "lenovo";
  public static final int VERSION_CODE = 10820;
  public static final String VERSION_NAME = "2.1.3";
  // Field from build type: release
  public static final int BUILD_NUMBER = 1082;
}
