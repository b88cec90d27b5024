package com.priletra.android.player;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.priletra.android.player";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "all";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "2.0";
  public static final int VALUE = 1;
}
