package com.sollevio.mobile;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.sollevio.mobile";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 331;
  public static final String VERSION_NAME = "5.0.2.331";
  public static final boolean EXTERNAL_BILLING_ALLOWED = true;
  public static final boolean PLAY_BILLING_ENABLED = false;
  public static final boolean UDP_SMART_CORE = true;
  public static final boolean UDP_NATIVE_PILOT = true;
  public static final String PLAY_CATALOG_PATH = "";
  public static final String PLAY_VERIFY_PATH = "";
}
