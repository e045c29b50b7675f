package com.peldetor.android;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.peldetor.android.debug";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 1226;
  public static final String VERSION_NAME = "0.1.0+1226.gae6d3a1-debug";
  public static final String CP_BASE_URL_OVERRIDE = "${cp.base.url.override}";
}
