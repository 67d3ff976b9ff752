package com.vallenex.android.itvfusion;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "bo.entel.android.itvfusion.devices";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "entel_enteltvBitmovin";
  public static final String FLAVOR_player = "bitmovin";
  public static final String FLAVOR_branding = "entel_enteltv";
  public static final String GOOGLE_PLAY_SERVICES_VERSION = "21.0.1";
  public static final String PLAYER_VERSION = "3.35.2";
  public static final String VIDEO_NAME_PHONE = "";
  public static final String VIDEO_NAME_TABLET = "";
  public static final int VERSION_CODE = 7825272;
  public static final String VERSION_NAME = "2.10.4-15268_09d6ce1230";
}
