package com.melneria.sewerlink;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.melneria.mytana";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "mytana";
  public static final int VERSION_CODE = 2272;
  public static final String VERSION_NAME = "Sewerlink_v1.6.13";
}
