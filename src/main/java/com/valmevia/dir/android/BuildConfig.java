package com.valmevia.dir.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.valmevia.dir.and";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 46;
  public static final String VERSION_NAME = "0.4.13";
  public static final boolean PLAY_DISTRIBUTION = false;
}
