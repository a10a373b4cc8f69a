package com.cyrovio.schedule.core;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.cyrovio.schedule.core";
  public static final String BUILD_TYPE = "release";
  public static final String DORM_SIGN_BASIC_AUTH =
      "DORM_SIGN_BASIC_AUTH_PLACEHOLDER";
}
