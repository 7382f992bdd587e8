package com.dortaren.ezypos_prod;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.dortaren.ezypos_prod";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 335;
  public static final String VERSION_NAME = "7.8.4";
}
