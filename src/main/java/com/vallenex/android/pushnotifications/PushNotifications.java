package com.vallenex.android.pushnotifications;

import android.content.Context;
import android.content.SharedPreferences;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.utils.ItvLog;

/**
 * The device's registration for push notifications. The push service cannot be had: the
 * registration (subscribed or not, and the user's email) is kept on the device and sent nowhere,
 * so no notification arrives.
 */
public final class PushNotifications {

    private static final String TAG = "PushNotifications";
    private static final String PREFERENCES = "PushNotifications";
    private static final String SUBSCRIBED = "subscribed";
    private static final String EMAIL = "email";

    /**
     * Told when the user opens a push notification.
     */
    public interface NotificationHandler {
        void notificationOpened(Context context, String title, String message);
    }

    private static boolean sInitialized;

    private PushNotifications() {
    }

    public static synchronized boolean isInitialized() {
        return sInitialized;
    }

    /**
     * Starts the registration. {@code handler} would be told of opened notifications; without the
     * service none arrives.
     */
    public static synchronized void init(Context context, PushNotificationsOnBackgroundPolicy backgroundPolicy, NotificationHandler handler) {
        sInitialized = true;
        ItvLog.d(TAG, "initialized, background policy " + backgroundPolicy);
    }

    public static void subscribe() {
        preferences().edit().putBoolean(SUBSCRIBED, true).apply();
    }

    public static void unsubscribe() {
        preferences().edit().putBoolean(SUBSCRIBED, false).apply();
    }

    /**
     * The email the notifications of this device are addressed to.
     */
    public static void setEmail(String email) {
        preferences().edit().putString(EMAIL, email).apply();
    }

    /**
     * The device no longer belongs to a user: no email and no subscription.
     */
    public static void logout() {
        preferences().edit().remove(EMAIL).putBoolean(SUBSCRIBED, false).apply();
    }

    private static SharedPreferences preferences() {
        return ItvFusionApp.getInstance().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
