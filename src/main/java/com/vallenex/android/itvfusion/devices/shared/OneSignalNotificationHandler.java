package com.vallenex.android.itvfusion.devices.shared;

import android.content.Context;
import android.content.Intent;

import com.vallenex.android.pushnotifications.PushNotifications;

/**
 * Hands an opened push notification to the main screen, which shows its title and message in a
 * dialog.
 */
public class OneSignalNotificationHandler implements PushNotifications.NotificationHandler {

    private static final String ACTION_NOTIFICATION_OPENED = "com.vallenex.itvfusion.tv.yourtv.ONE_SIGNAL_NOTIFICATION_OPENED";
    private static final String EXTRA_TITLE = "one_signal_notification_title";
    private static final String EXTRA_MESSAGE = "one_signal_notification_msg";

    @Override
    public void notificationOpened(Context context, String title, String message) {
        Intent intent = new Intent(ACTION_NOTIFICATION_OPENED)
                .setPackage(context.getPackageName())
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_MESSAGE, message);
        context.sendBroadcast(intent);
    }
}
