package com.vallenex.android;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public final static boolean DEBUG = false;
  public final static String BUILD_TYPE = "release";
  public static final String BUILD_DATE_TIME = "2023-10-31 00:38:26";
  public static final int BUILD_TIME_SECONDS = 1698712706;
  public static final String LIBRARY_PACKAGE_NAME = "com.vallenex.android";
}
