package com.talmeza.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.talmeza.android";
  public static final String BUILD_TYPE = "null";
  public static final int VERSION_CODE = 609;
  public static final String VERSION_NAME = "2025.06.100";
}
