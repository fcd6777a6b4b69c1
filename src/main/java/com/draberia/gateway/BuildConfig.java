package com.draberia.gateway;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.draberia.gateway";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.1.4";
  public static final int VERSION_CODE = 5;
}
