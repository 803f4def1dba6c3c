package com.landeza.canbusanalyzer;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.landeza.canbusanalyzer.robotell";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "robotell";
  public static final int VERSION_CODE = 17;
  public static final String VERSION_NAME = "0.27R";
}
