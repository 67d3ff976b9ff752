package com.vallenex.android.offline;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's download settings: Wi-Fi only (the preferred network; on by default) and the video
 * quality downloads are made in, with its bitrate for estimating sizes.
 */
public final class DownloadSettings {

    static final String PREFERENCES = "download_settings";
    static final String WIFI_ONLY = "wifi_only";
    private static final String QUALITY_ID = "quality_id";
    private static final String QUALITY_BITRATE = "quality_bitrate";

    /** The bitrate sizes are estimated with before a quality is known: 1.5 Mbit/s. */
    static final int DEFAULT_BITRATE = 1500000;

    private DownloadSettings() {
    }

    static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static boolean isWifiOnly(Context context) {
        return getPreferences(context).getBoolean(WIFI_ONLY, true);
    }

    public static void setWifiOnly(Context context, boolean wifiOnly) {
        getPreferences(context).edit().putBoolean(WIFI_ONLY, wifiOnly).apply();
    }

    /** The chosen quality's id; null before one is chosen. */
    public static String getQualityId(Context context) {
        return getPreferences(context).getString(QUALITY_ID, null);
    }

    static int getQualityBitrate(Context context) {
        return getPreferences(context).getInt(QUALITY_BITRATE, DEFAULT_BITRATE);
    }

    public static void setQuality(Context context, String id, int bitrate) {
        getPreferences(context).edit().putString(QUALITY_ID, id).putInt(QUALITY_BITRATE, bitrate).apply();
    }
}
