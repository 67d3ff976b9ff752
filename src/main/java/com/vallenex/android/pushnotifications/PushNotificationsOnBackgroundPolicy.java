package com.vallenex.android.pushnotifications;

/**
 * What happens to a push notification that arrives while the app is in the background.
 */
public enum PushNotificationsOnBackgroundPolicy {
    /** It is shown in the notification bar. */
    SHOW
}
