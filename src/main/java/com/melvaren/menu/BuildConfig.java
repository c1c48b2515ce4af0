package com.melvaren.menu;

public final class BuildConfig {
  public static final String ALLOWED_HOST = "app.example";
  public static final String APPLICATION_ID = "com.melvaren.menu";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String PANEL_URL = "https://app.example/panel";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0.0";
}
