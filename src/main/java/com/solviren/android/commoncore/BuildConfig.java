package com.solviren.android.commoncore;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.solviren.android.commoncore";
  public static final String BUILD_TYPE = "release";
  public static final String GIT_COMMIT_HASH = "4bb3091";
  public static final String BUILD_TIME = "2025-06-10T21:19Z";
}
