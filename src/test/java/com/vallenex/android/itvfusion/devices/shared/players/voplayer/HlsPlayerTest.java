/*
 * Plays an HLS VOD asset served by a ContentServer through HlsPlayer under Robolectric. setUp
 * signs the shared ItvSession in and waits for home(). It then builds a bare activity, attaches
 * the player to a RelativeLayout and wires in a proxy PlayerManager that records bookmarks, plus a
 * Listener that records playback events. Each test calls play(), which parses an asset, hands it
 * to the player, fires the fake surface callbacks and waits for onStartPlayback. The tests then
 * move the main-looper clock or the seek bar and check the position the player reports. tearDown
 * cleans up the player, the session and the server, in that order.
 */
package com.vallenex.android.itvfusion.devices.shared.players.voplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.vod.ItvVodAssetObject;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableCopy;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.players.PlayerListener;
import com.vallenex.android.itvfusion.devices.shared.players.PlayerManager;
import com.vallenex.android.utils.async.Promise;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import backoffice.ContentServer;

/**
 * HlsPlayer playing an on-demand stream of the content-server stand-in through the SDK stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ItvFusionApp.class)
public class HlsPlayerTest {

    private ContentServer server;
    private HlsPlayer player;
    private RelativeLayout parent;
    /**
     * Holds the argument array of each setBookmark call made on the proxy manager; index 0 is the
     * Playable being bookmarked.
     */
    private final List<Object[]> bookmarks = new ArrayList<>();
    private final Listener listener = new Listener();

    @Before
    public void setUp() throws Exception {
        server = new ContentServer(0, new File(ContentServer.DEFAULT_DATA_FILE));
        server.start();
        ItvSession session = ItvSession.getInstance();
        // The login data points at the local server's URL, so the session signs in against it.
        final ItvSession.LoginData login = new ItvSession.LoginData(server.getUrl(), "demo@example.com", "demo1234",
                "Living room tablet", SessionDataManager.UsernameType.CVA, true, true, true, false);
        // The provider resolves at once with the fixed login and picks the first account offered;
        // an empty account list would make get(0) throw.
        session.setCredentialsProvider(new ItvSession.CredentialsProvider() {
            @Override
            public Promise<ItvSession.LoginData> promiseLoginData(ItvSession s) {
                return Promise.forValue(login);
            }

            @Override
            public Promise<UserAccountObject> promiseSelectAccount(ItvSession.LoginData data, List<UserAccountObject> accounts) {
                return Promise.forValue(accounts.get(0));
            }
        });
        // Waiting for home() means the session is signed in before the player asks it for
        // anything.
        await(session.home());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat);
        parent = new RelativeLayout(activity);
        // The player's views end up inside parent, which is why the tests can find the seek bar
        // and surface through parent.
        activity.setContentView(parent);
        player = new HlsPlayer(activity, parent);
        // A dynamic proxy implements PlayerManager. Only setBookmark is recorded; boolean methods
        // answer FALSE and all others return null, so any method with another primitive return
        // type would throw on unboxing.
        player.setFullScreenManager((PlayerManager) Proxy.newProxyInstance(PlayerManager.class.getClassLoader(),
                new Class<?>[] {PlayerManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("setBookmark")) {
                        bookmarks.add(args);
                    }
                    return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                }));
        player.setPlayerListener(listener);
    }

    @After
    public void tearDown() {
        player.cleanup();
        ItvSession.getInstance().shutdown();
        server.stop();
    }

    @Test
    public void stoppingKeepsThePositionReachedAsTheBookmark() throws Exception {
        play();
        // Advancing the main-looper clock by 65 s drives the playback position to 65 s without
        // real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65));

        player.stop(true);

        // Stopping must write exactly one bookmark, and both it and the onStop report carry the 65
        // s position reached.
        assertEquals(1, bookmarks.size());
        assertEquals(65, ((Playable) bookmarks.get(0)[0]).getPosition());
        assertEquals(65, listener.stopped.getPosition());
        assertFalse(player.isActive());
    }

    @Test
    public void releasingTheSeekBarSeeksThereAndReportsAForwardSeek() throws Exception {
        play();
        player.showController();
        SeekBar seekBar = parent.findViewById(R.id.hls_controls_seek);
        SeekBar.OnSeekBarChangeListener seekListener = shadowOf(seekBar).getOnSeekBarChangeListener();

        // The calls follow a user drag: start tracking, move the progress, release. The seek
        // happens on release.
        seekListener.onStartTrackingTouch(seekBar);
        // The seek bar progress is in milliseconds: 600000 ms becomes position 600 s, and
        // getCurrentPlaybackTimeMillis returns 600000.
        seekBar.setProgress(600000);
        seekListener.onStopTrackingTouch(seekBar);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(600, player.getPosition());
        assertEquals(600000L, player.getCurrentPlaybackTimeMillis());
        // Playback had only just started, so moving to 600 s is reported as a forward seek
        // (rewinding false) to 600 s.
        assertEquals(Boolean.FALSE, listener.seekRewinding);
        assertEquals(600, listener.seekSeconds);
    }

    /**
     * Plays asset 800 (5,700 s) and waits for its first frame.
     */
    private void play() throws Exception {
        // The asset is built from JSON through ItvJSONParser. Its 5700 s runtime covers both the
        // 65 s and 600 s positions, and vsFile points at the server's playlist.
        ItvVodAssetObject asset = new ItvJSONParser<>(ItvVodAssetObject.class).parse(new JSONObject()
                .put("contentType", "ASSET").put("uri", "/vod/asset/800").put("contentId", "vod-800")
                .put("title", "Deep Blue").put("runtime", 5700).put("protocol", "HLS")
                .put("vsFile", server.getUrl() + "/media/vod/800.m3u8"));
        player.setItvObject(asset, asset.getDefaultPlayableResource(), true);
        // The player tags its SurfaceView "SURFACE"; no surface means the player never set up a
        // video view.
        SurfaceView surface = parent.findViewWithTag("SURFACE");
        assertNotNull(surface);
        SurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // The callbacks are copied into a new list before the loop, so a callback that registers
        // or removes callbacks inside surfaceCreated cannot break the iteration.
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(surface).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        // This waits up to 10 s of wall-clock time. Each pass idles the main looper and sleeps 5
        // ms so background work can post onStartPlayback.
        long deadline = System.currentTimeMillis() + 10000;
        while (listener.started == null) {
            if (System.currentTimeMillis() > deadline) {
                fail("playback did not start");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /**
     * Subscribes to the promise and stores a {value, error} pair. It spins the main looper until
     * the pair is set, then rethrows the error or returns the value. It fails after 10 s.
     */
    private static <T> T await(Promise<T> promise) throws Exception {
        final AtomicReference<Object[]> result = new AtomicReference<>();
        promise.subscribe((value, error) -> result.set(new Object[] {value, error}));
        long deadline = System.currentTimeMillis() + 10000;
        while (result.get() == null) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + promise);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        if (result.get()[1] != null) {
            throw (Exception) result.get()[1];
        }
        @SuppressWarnings("unchecked")
        T value = (T) result.get()[0];
        return value;
    }

    /**
     * Records what the player reports: the copies given to start and stop, and the direction and
     * position of the last seek.
     */
    private static class Listener implements PlayerListener {
        PlayableCopy started;
        PlayableCopy stopped;
        /**
         * This is a Boolean rather than a boolean, so null means no seek has been reported yet.
         */
        Boolean seekRewinding;
        int seekSeconds;

        @Override
        public void startPlayback(CommonInfo playable, int fromPositionSec, boolean resetTrickPlayBar, boolean reportAnalytics) {
        }

        @Override
        public void onError(PlayableCopy playable, PlayableResource resource, PlayMode playMode, int errorType, Exception exception) {
            // Any playback error ends the test at once, with the error type in the message.
            fail("playback error " + errorType);
        }

        @Override
        public void onStartPlayback(PlayableCopy playableCopy, PlayMode playMode, boolean resetTrickplayBar) {
            started = playableCopy;
        }

        @Override
        public void onPause(PlayableCopy playableCopy, PlayMode playMode) {
        }

        @Override
        public void onSeek(PlayableCopy playableCopy, PlayMode playMode, boolean rewinding, int position) {
            seekRewinding = rewinding;
            seekSeconds = position;
        }

        @Override
        public void onStop(PlayableCopy objectStopped, CommonInfo currentItem, PlayMode playMode, boolean assetFinished,
                           boolean skipDetailsFragment, boolean shouldPresentDetails, int timeSpent) {
            stopped = objectStopped;
        }

        @Override
        public void onPlayerStopEvent(PlayableCopy playable, PlayMode playMode, boolean completed, long positionInMs) {
        }

        @Override
        public void onFinish(PlayableCopy playedObject, PlayMode playMode) {
        }

        @Override
        public void onGesture(int gesture) {
        }
    }
}
