/*
 * Drives the Cast framework as Robolectric runs it: finds the media route that carries a
 * CastDevice, selects it, and loads a 95-minute movie (5,700,000 ms) starting at 90 seconds. It
 * then opens CastControllerActivity and lets 5.5 seconds of main-looper time pass. The checks read
 * the title and position labels and the bookmark pair that CastManager took from the item's custom
 * data. The looper idles between the steps are what let route discovery, session start and each
 * status update happen.
 */
package com.vallenex.android.itvfusion.devices.shared.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.cast.ui.CastControllerActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

/**
 * A Cast session with the stand-in receiver, picked as a media route: the cast controller shows
 * the item loaded on it and its progress, and the receiver's session data reaches the CastManager.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ItvFusionApp.class)
public class CastControllerActivityTest {

    @Test
    public void theControllerShowsTheLoadedItemAndItsProgress() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        CastContext castContext = CastContext.getSharedInstance(app);
        // Idling after getSharedInstance lets route discovery post its routes before they are
        // listed.
        shadowOf(Looper.getMainLooper()).idle();
        MediaRouter.RouteInfo castRoute = null;
        // If more than one route carries a CastDevice, the last one found is used.
        for (MediaRouter.RouteInfo route : MediaRouter.getInstance(app).getRoutes()) {
            if (CastDevice.getFromBundle(route.getExtras()) != null) {
                castRoute = route;
            }
        }
        assertNotNull(castRoute);
        castRoute.select();
        shadowOf(Looper.getMainLooper()).idle();
        CastSession session = castContext.getSessionManager().getCurrentCastSession();
        assertTrue(session.isConnected());
        // The custom channel is registered under its namespace before the item is loaded, so
        // messages from the receiver in that namespace reach the app.
        session.setMessageReceivedCallbacks(CustomCommunicationChannel.getNamespace(), new CustomCommunicationChannel());

        MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        metadata.putString(MediaMetadata.KEY_TITLE, "Deep Blue");
        RemoteMediaClient client = session.getRemoteMediaClient();
        // The custom data carries the edge URL and session token that come back later as
        // CastManager's bookmark pair.
        client.load(new MediaInfo.Builder("http://cdn.invalid/vod/800.m3u8")
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setMetadata(metadata)
                .setStreamDuration(5_700_000L)
                .setCustomData(new JSONObject().put("uri", "/vod/asset/800")
                        .put("edgeUrl", "http://edge").put("sessionToken", "token"))
                .build(), true, 90_000L, null);
        CastControllerActivity activity = Robolectric.buildActivity(CastControllerActivity.class).setup().get();
        // After 5.5 seconds of looper time the position reads 01:35: the 90 s start plus about 5 s
        // of play is 95 s, shown as minutes:seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5500));

        assertEquals("Deep Blue", ((TextView) activity.findViewById(R.id.cast_controller_title)).getText().toString());
        assertEquals("01:35", ((TextView) activity.findViewById(R.id.cast_controller_position)).getText().toString());
        assertEquals(new Pair<>("http://edge", "token"), CastManager.getInstance().getBookmarkData());
    }
}
