/*
 * A stand-in for Google Cast's com.google.android.gms.cast.framework.CastContext, which is not
 * served here. Instead of discovering receivers on the network it publishes one stand-in
 * receiver in this process as a media route (androidx.mediarouter) of the Cast control category;
 * selecting the route starts a session with it, unselecting ends it.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;

public class CastContext {

    /** The control category of Cast routes. */
    public static final String CATEGORY_CAST = "com.google.android.gms.cast.CATEGORY_CAST";

    private static final double VOLUME_STEP = 0.05;

    private static CastContext instance;

    private final SessionManager sessionManager;
    private final MediaRouteSelector selector;

    private CastContext(Context context) {
        sessionManager = new SessionManager(context);
        selector = new MediaRouteSelector.Builder().addControlCategory(CATEGORY_CAST).build();
        CastDevice receiver = new CastDevice("cast-stand-in-1", "Living room TV", "Cast stand-in");
        MediaRouter.getInstance(context).addProvider(new ReceiverRouteProvider(context, receiver));
    }

    public static synchronized CastContext getSharedInstance(Context context) {
        if (instance == null) {
            instance = new CastContext(context.getApplicationContext());
        }
        return instance;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    /** The selector of Cast routes, for route buttons and pickers. */
    public MediaRouteSelector getMergedSelector() {
        return selector;
    }

    /**
     * Volume keys change the receiver's volume while a session is connected.
     */
    public boolean onDispatchVolumeKeyEventBeforeJellyBean(KeyEvent event) {
        CastSession session = sessionManager.getCurrentCastSession();
        int code = event.getKeyCode();
        if (session == null || !session.isConnected()
                || (code != KeyEvent.KEYCODE_VOLUME_UP && code != KeyEvent.KEYCODE_VOLUME_DOWN)) {
            return false;
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            session.setVolume(session.getVolume() + (code == KeyEvent.KEYCODE_VOLUME_UP ? VOLUME_STEP : -VOLUME_STEP));
        }
        return true;
    }

    /** Publishes the receiver as a remote-playback route. */
    private final class ReceiverRouteProvider extends MediaRouteProvider {
        private final CastDevice receiver;

        ReceiverRouteProvider(Context context, CastDevice receiver) {
            super(context);
            this.receiver = receiver;
            IntentFilter filter = new IntentFilter();
            filter.addCategory(CATEGORY_CAST);
            filter.addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
            Bundle extras = new Bundle();
            receiver.putInBundle(extras);
            MediaRouteDescriptor route = new MediaRouteDescriptor.Builder(receiver.getDeviceId(), receiver.getFriendlyName())
                    .setDescription(receiver.getModelName())
                    .addControlFilter(filter)
                    .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                    .setDeviceType(MediaRouter.RouteInfo.DEVICE_TYPE_TV)
                    .setEnabled(true)
                    .setExtras(extras)
                    .build();
            setDescriptor(new MediaRouteProviderDescriptor.Builder().addRoute(route).build());
        }

        @Override
        public RouteController onCreateRouteController(String routeId) {
            return new RouteController() {
                @Override
                public void onSelect() {
                    sessionManager.startSession(receiver);
                }

                @Override
                public void onUnselect() {
                    sessionManager.onRouteUnselected();
                }
            };
        }
    }
}
