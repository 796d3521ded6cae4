package com.calvilia.acbxt;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.calvilia.acbxt";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ydws";
  public static final int VERSION_CODE = 11247;
  public static final String VERSION_NAME = "2.2.18";
}
