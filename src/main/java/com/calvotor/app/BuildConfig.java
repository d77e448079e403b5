package com.calvotor.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.calvotor.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2193;
  public static final String VERSION_NAME = "2.0.3(193)";
  public static final String WXAccessAppId = "";
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;
  public static final boolean IS_HERMES_ENABLED = true;
  public static final String TencentIotLinkAppkey = "YOUR_TENCENT_IOT_LINK_APP_KEY";
  public static final String TencentIotLinkAppSecret = "YOUR_TENCENT_IOT_LINK_APP_SECRET";
}
