package com.vallenex.android.itvfusion.devices.shared;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.util.Pair;

import com.vallenex.android.pushnotifications.PushNotifications;

/**
 * Hands an opened push notification to the main screen, which shows its title and message in a
 * dialog; with no main screen up, App keeps it for the next one.
 */
public class OneSignalNotificationHandler implements PushNotifications.NotificationHandler {

    private static final String ACTION_NOTIFICATION_OPENED = "com.vallenex.itvfusion.tv.yourtv.ONE_SIGNAL_NOTIFICATION_OPENED";
    private static final String EXTRA_TITLE = "one_signal_notification_title";
    private static final String EXTRA_MESSAGE = "one_signal_notification_msg";

    @Override
    public void notificationOpened(Context context, final String title, final String message) {
        Intent intent = new Intent(ACTION_NOTIFICATION_OPENED)
                .setPackage(context.getPackageName())
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_MESSAGE, message);
        // A main screen's receiver takes it (RESULT_OK); else it is kept for the next main screen.
        context.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (getResultCode() != Activity.RESULT_OK) {
                    App.oneSignalMessageData = new Pair<>(title, message);
                }
            }
        }, null, Activity.RESULT_CANCELED, null, null);
    }
}
