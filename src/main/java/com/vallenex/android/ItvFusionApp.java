package com.vallenex.android;

import android.app.Application;
import android.content.Context;
import android.os.PowerManager;

/**
 * The application: reachable from anywhere through {@link #getInstance()}, and holder of the
 * wake lock that keeps the device awake while the app needs it.
 */
public class ItvFusionApp extends Application {

    private static ItvFusionApp sInstance;

    private PowerManager.WakeLock wakeLock;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ItvFusion:app");
    }

    public static ItvFusionApp getInstance() {
        return sInstance;
    }

    /**
     * Drops what a previous main screen left behind before a new login: the wake lock.
     */
    public static void cleanup() {
        if (sInstance != null) {
            sInstance.releaseWakeLock();
        }
    }

    public void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
