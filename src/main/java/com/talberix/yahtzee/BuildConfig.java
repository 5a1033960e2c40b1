package com.talberix.yahtzee;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.talberix.yahtzee";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 36;
  public static final String VERSION_NAME = "1.3.5";
  // Field from build type: release
  public static final boolean LOG_DEBUG = true;
}
