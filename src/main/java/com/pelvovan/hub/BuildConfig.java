package com.pelvovan.hub;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.pelvovan.hub";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "manager";
  public static final int VERSION_CODE = 13;
  public static final String VERSION_NAME = "0.1.12";
  public static final boolean IS_ADMIN = false;
}
