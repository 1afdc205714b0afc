package com.almezo.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.almezo.eservice";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "EService";
  public static final int VERSION_CODE = 107;
  public static final String VERSION_NAME = "2.2i";

  public static final String app_name = "EService";
  public static final String app_title = "EService";
  public static final String DB_NAME = "eservice.db";

  public static final long TIMESTAMP = 1533777943072L;
}
