package com.samsung.android.swsportplugin;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.samsung.android.swsportplugin";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 100120000;
  public static final String VERSION_NAME = "1.0.01.20";
}
