package com.vallenex.android;

import android.app.Application;
import android.content.Context;
import android.os.PowerManager;

import com.vallenex.android.interfaces.CommonInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * The application: reachable from anywhere through {@link #getInstance()}, and holder of the
 * wake lock that keeps the device awake while the app needs it.
 */
public class ItvFusionApp extends Application {

    private static ItvFusionApp sInstance;

    private PowerManager.WakeLock wakeLock;
    /** The item playing or last played; null before the first playback. */
    private CommonInfo selectedMovie;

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

    /** The app-wide managers that exist now, by class (see register). */
    private static final Map<Class<?>, Object> sManagers = new HashMap<>();

    /**
     * Makes {@code manager} the instance of its class that getInstance(Class) gives, or drops the
     * instance of {@code type} when {@code manager} is null.
     */
    public static <T> void register(Class<T> type, T manager) {
        synchronized (sManagers) {
            if (manager != null) {
                sManagers.put(type, manager);
            } else {
                sManagers.remove(type);
            }
        }
    }

    public static boolean isInstantiated(Class<?> type) {
        synchronized (sManagers) {
            return sManagers.containsKey(type);
        }
    }

    public static <T> T getInstance(Class<T> type) throws InstantiationException {
        synchronized (sManagers) {
            Object manager = sManagers.get(type);
            if (manager == null) {
                throw new InstantiationException(type.getSimpleName() + " is not instantiated");
            }
            return type.cast(manager);
        }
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

    public CommonInfo getSelectedMovie() {
        return selectedMovie;
    }

    public void setSelectedMovie(CommonInfo item) {
        selectedMovie = item;
    }
}
