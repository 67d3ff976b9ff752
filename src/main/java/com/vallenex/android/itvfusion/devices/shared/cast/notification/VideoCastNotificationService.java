/*
 * Keeps one notification in step with the current Cast session's remote media client. Each start
 * command reads the session manager's current session afresh, applies the requested action, and
 * moves a status and metadata callback onto that session's client; the callback rebuilds the
 * notification on every receiver update. The notification's play/pause and stop buttons send their
 * actions back to this same service through onStartCommand. onDestroy unregisters the callback and
 * cancels the notification, so stopping the service and removing the notification go together.
 */
package com.vallenex.android.itvfusion.devices.shared.cast.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.cast.ui.CastControllerActivity;

/**
 * Shows, while a Cast session plays something, a notification with the item's title, play/pause
 * and stop; tapping it opens the cast controller. Started with the visibility action ("visible"
 * true shows it, false hides it); stopping the service removes it.
 */
public class VideoCastNotificationService extends Service {

    public static final String ACTION_VISIBILITY = "com.google.android.libraries.cast.companionlibrary.action.notificationvisibility";
    static final String ACTION_TOGGLE_PLAYBACK = "com.vallenex.android.itvfusion.cast.TOGGLE_PLAYBACK";
    static final String ACTION_STOP = "com.vallenex.android.itvfusion.cast.STOP";

    /**
     * Channel id used on Android 8 and later, where a notification can't be posted unless its
     * channel exists.
     */
    private static final String CHANNEL_ID = "cast";
    private static final int NOTIFICATION_ID = 0xCA57;

    /**
     * The client the callback is registered on, held so it can be unregistered when the session's
     * client changes or the service is destroyed.
     */
    private RemoteMediaClient client;

    private final RemoteMediaClient.Callback clientCallback = new RemoteMediaClient.Callback() {
        @Override
        public void onStatusUpdated() {
            showNotification();
        }

        @Override
        public void onMetadataUpdated() {
            showNotification();
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches none of the three actions, so such a
        // start just refreshes the notification.
        String action = intent != null ? intent.getAction() : null;
        CastSession session = CastContext.getSharedInstance(this).getSessionManager().getCurrentCastSession();
        RemoteMediaClient current = session != null ? session.getRemoteMediaClient() : null;
        // With no current session or no client there is nothing to show or control, so the service
        // stops. A visibility intent with "visible" false takes the same exit; the extra defaults
        // to true, so a visibility intent without it shows the notification.
        if (current == null || (ACTION_VISIBILITY.equals(action) && !intent.getBooleanExtra("visible", true))) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (ACTION_TOGGLE_PLAYBACK.equals(action)) {
            current.togglePlayback();
        } else if (ACTION_STOP.equals(action)) {
            // true asks the receiver to stop casting as well as ending the local session; the
            // service then stops, and onDestroy cancels the notification.
            CastContext.getSharedInstance(this).getSessionManager().endCurrentSession(true);
            stopSelf();
            return START_NOT_STICKY;
        }
        // Moving the callback only when the client changes keeps it registered once, and takes it
        // off a client from an earlier session so that client's updates no longer touch the
        // notification.
        if (client != current) {
            if (client != null) {
                client.unregisterCallback(clientCallback);
            }
            client = current;
            client.registerCallback(clientCallback);
        }
        showNotification();
        // Not sticky: if the process is killed the service isn't recreated, and the next start
        // intent brings the notification back.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (client != null) {
            client.unregisterCallback(clientCallback);
            client = null;
        }
        getNotificationManager().cancel(NOTIFICATION_ID);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void showNotification() {
        MediaInfo info = client != null ? client.getMediaInfo() : null;
        // No loaded item means nothing to describe, so any notification still showing is taken
        // down.
        if (info == null) {
            getNotificationManager().cancel(NOTIFICATION_ID);
            return;
        }
        NotificationManager manager = getNotificationManager();
        // Creating the channel only when it is missing leaves a user's changes to it in place;
        // IMPORTANCE_LOW shows the notification without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.cast_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        MediaMetadata metadata = info.getMetadata();
        CastSession session = CastContext.getSharedInstance(this).getSessionManager().getCurrentCastSession();
        // The device's friendly name goes into the "casting to" text; with no session it becomes
        // empty.
        String device = session != null ? session.getCastDevice().getFriendlyName() : "";
        boolean playing = client.isPlaying();
        // The notification is ongoing only while playing, so a paused item's notification can be
        // swiped away; setOnlyAlertOnce keeps the frequent status updates from alerting each time
        // it is reposted under the same id.
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.cast_notification)
                .setContentTitle(metadata != null ? metadata.getString(MediaMetadata.KEY_TITLE) : null)
                .setContentText(getString(R.string.cast_casting_to, device))
                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, CastControllerActivity.class),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .addAction(playing ? R.drawable.cast_pause : R.drawable.cast_play,
                        getString(playing ? R.string.cast_pause : R.string.cast_play), serviceIntent(ACTION_TOGGLE_PLAYBACK))
                .addAction(R.drawable.cast_stop, getString(R.string.cast_stop), serviceIntent(ACTION_STOP))
                .setOngoing(playing)
                .setOnlyAlertOnce(true)
                .build();
        manager.notify(NOTIFICATION_ID, notification);
    }

    private PendingIntent serviceIntent(String action) {
        Intent intent = new Intent(this, VideoCastNotificationService.class).setAction(action);
        // Each action gets its own request code from its hash, and FLAG_UPDATE_CURRENT reuses the
        // matching PendingIntent on every rebuild instead of adding new ones.
        return PendingIntent.getService(this, action.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }
}
