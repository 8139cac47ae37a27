package com.calverex.security.prompt;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "com.calverex.security.prompt";
  public static final String BUILD_TYPE = "release";
}
