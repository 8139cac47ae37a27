package com.calverex.libalgorithm;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "com.calverex.libalgorithm";
  public static final String BUILD_TYPE = "release";
}
