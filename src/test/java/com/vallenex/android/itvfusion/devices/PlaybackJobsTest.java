package com.vallenex.android.itvfusion.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.vallenex.android.itvfusion.devices.Screens.*;

import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvSession;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.remotescheduler.RecAsset;
import com.vallenex.android.itvfusion.devices.shared.SharedMain;
import com.vallenex.android.itvfusion.devices.shared.fragments.LiveTvFragment;
import com.vallenex.android.itvfusion.devices.shared.fragments.SharedDetailsInfo;
import com.vallenex.android.itvfusion.devices.shared.login.SharedLogin;
import com.vallenex.android.itvfusion.devices.shared.login.TabletLogin;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.backoffice.tv.ItvTvAssetObject;
import com.google.android.material.navigation.NavigationView;
import androidx.recyclerview.widget.RecyclerView;
import android.preference.PreferenceManager;
import org.robolectric.Robolectric;
import com.vallenex.android.itvfusion.devices.shared.players.MinervaPlayer.PlayMode;
import com.vallenex.android.itvfusion.devices.shared.players.voplayer.HlsPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import backoffice.ContentServer;

/**
 * Playback as a user goes through it: login, the main screen, an item's details or the guide, then
 * HlsPlayer and its controls over the SDK stand-in (which accepts no licence; HlsPlayer's setup
 * stops at that check and plays on without its later settings) and the content-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ItvFusionApp.class)
public class PlaybackJobsTest {

    private ContentServer server;
    private static SurfaceView lastSurface;

    @Before
    public void setUp() throws Exception {
        server = new ContentServer(0, new File(ContentServer.DEFAULT_DATA_FILE));
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        Screens.settle();
        ItvSession.getInstance().shutdown();
        server.stop();
    }

    @Test
    public void anAssetPlaysFullscreenSeeksPausesWithABookmarkAndResumesThereFromItsDetails() throws Exception {
        ActivityController<? extends SharedMain> screen = loginToMain(server.getUrl(), "demo@example.com", "demo1234");
        SharedMain main = screen.get();
        details(main, "/vod/asset/801", "Play").performClick();
        HlsPlayer player = playing(main);
        assertEquals(PlayMode.VOD, player.getMode());
        assertEquals(View.GONE, main.findViewById(R.id.main_fragment_holder).getVisibility());
        tap(main, 1);
        assertTrue(player.isPlayerControllerShown());

        // the seek bar released at 20 min: the player goes there and the listener hears it
        SeekBar seekBar = main.findViewById(R.id.hls_controls_seek);
        SeekBar.OnSeekBarChangeListener seeking = shadowOf(seekBar).getOnSeekBarChangeListener();
        seeking.onStartTrackingTouch(seekBar);
        seekBar.setProgress(1200000);
        seeking.onStopTrackingTouch(seekBar);
        waitFor(() -> player.getPosition() >= 1200);

        // pause keeps a bookmark the server gets; resume; stop (rewind, fast-forward and stop, and pause and play,
        // are told apart)
        tap(main, 1);
        assertEquals(3, Set.of(color(main, R.id.hls_controls_rew), color(main, R.id.hls_controls_ff), color(main, R.id.hls_controls_stop)).size());
        int pause = color(main, R.id.hls_controls_pause_resume);
        main.findViewById(R.id.hls_controls_pause_resume).performClick();
        assertTrue(player.isPaused());
        assertNotEquals(pause, color(main, R.id.hls_controls_pause_resume));
        int paused = player.getPosition();
        main.findViewById(R.id.hls_controls_pause_resume).performClick();
        assertTrue(player.isPlaying());
        main.findViewById(R.id.hls_controls_stop).performClick();
        assertTrue(!player.isActive());
        // the stop leaves full screen: the details show again, with their toolbar
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_fragment_holder).getVisibility());
        assertTrue(main.findViewById(R.id.details_toolbar).isShown());

        // the details again: the server's bookmark makes it Resume, which starts there
        details(main, "/vod/asset/801", "Resume").performClick();
        playing(main);
        assertTrue(player.getPosition() >= paused);
        screen.pause().stop().destroy();
    }

    @Test
    public void aTrailerAChannelAndProgrammesOnAndPastPlayInTheirModes() throws Exception {
        ActivityController<? extends SharedMain> screen = loginToMain(server.getUrl(), "demo@example.com", "demo1234");
        SharedMain main = screen.get();
        details(main, "/vod/asset/800", "Trailer").performClick();
        playing(main);
        assertEquals(PlayMode.TRAILER, ((HlsPlayer) main.getPlayer()).getMode());
        tap(main, 1);
        main.findViewById(R.id.hls_controls_stop).performClick();

        // a channel from the guide (the stop left full screen): live, without a seek row
        NavigationView drawer = main.findViewById(R.id.drawer_navigation_view);
        drawer.getMenu().performIdentifierAction("livetv".hashCode(), 0);
        waitFor(() -> main.getCurrentFragmentOrNull() instanceof LiveTvFragment);
        RecyclerView list = main.findViewById(R.id.live_tv_channels);
        waitFor(() -> list.getChildCount() > 0 && texts(list.getChildAt(0)).size() == 3);
        list.getChildAt(0).performClick();
        HlsPlayer player = playing(main);
        assertEquals(PlayMode.LIVE, player.getMode());
        tap(main, 1);
        assertTrue(player.isPlayerControllerShown());
        assertEquals(View.GONE, main.findViewById(R.id.seek_bar_row).getVisibility());
        // Stop: the guide and the toolbar again
        main.findViewById(R.id.hls_controls_stop).performClick();
        assertTrue(main.findViewById(R.id.live_tv_channels).isShown() && main.getSupportActionBar().isShowing());

        // the programme on now, from its details: restarted, back to its start; the one before it:
        // catch-up, as long as it was (the sports channel's programmes are an hour or two)
        TvChannel channel = ItvSession.getInstance().getEpg().getChannelLineup()[1];
        TvProgram now = ItvSession.getInstance().getEpg().getCurrentScheduledProgram(channel);
        long running = System.currentTimeMillis() - now.getStartDateTime();
        playFromDetails(main, now);
        playing(main);
        assertEquals(PlayMode.RESTART_TV, player.getMode());
        SeekBar seekBar = main.findViewById(R.id.hls_controls_seek);
        tap(main, 1);
        assertTrue(seekBar.getMax() >= running);
        main.onBackPressed();
        CommonInfo past = new ItvJSONParser<>(ItvTvAssetObject.class).parse(new JSONObject().put("contentType", "TV_SCHEDULE")
                .put("channelId", channel.getChannelId()).put("startDateTime", now.getStartDateTime() - 1000));
        playFromDetails(main, past);
        playing(main);
        assertEquals(PlayMode.CUTV, player.getMode());
        tap(main, 1);
        assertEquals(View.VISIBLE, main.findViewById(R.id.seek_bar_row).getVisibility());
        TvProgram before = (TvProgram) ItvSession.getInstance().getEpg().get(past);
        assertEquals(before.getEndDateTime() - before.getStartDateTime(), seekBar.getMax());
        main.onBackPressed();

        // a recording
        playFromDetails(main, new ItvJSONParser<>(RecAsset.class).parse(new JSONObject().put("contentType", "SINGLE_RECORDING").put("id", "rec-1001-1")));
        playing(main);
        assertEquals(PlayMode.RECORDING, player.getMode());
        screen.pause().stop().destroy();
    }

    @Test
    @Config(qualifiers = "sw600dp-w960dp-h600dp-land")
    public void onATabletASubtitlePickIsSavedBackGoesHalfScreenAndTheButtonAndADoubleTapSwitchSize() throws Exception {
        SharedLogin login = Robolectric.buildActivity(TabletLogin.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        submit(login, server.getUrl(), "demo@example.com", "demo1234");
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        ActivityController<? extends SharedMain> screen = openMain(shadowOf(login).getNextStartedActivity());
        SharedMain main = screen.get();
        details(main, "/vod/asset/801", "Play").performClick();
        HlsPlayer player = playing(main);
        View fragments = main.findViewById(R.id.main_fragment_holder);
        assertEquals(View.GONE, fragments.getVisibility());

        // fullscreen offers the source's subtitles; a pick is saved as the CC preference (off: not CC)
        tap(main, 1);
        main.findViewById(R.id.hls_controls_subtitles).performClick();
        View window = main.getWindow().getDecorView();
        assertTrue(texts(window).containsAll(List.of("Subtitles", "Off", "English", "Spanish")));
        ((CompoundButton) button(window, "Spanish")).setChecked(true);
        assertEquals(Boolean.FALSE, PreferenceManager.getDefaultSharedPreferences(main).getAll().get("HlsPlayer.CC_ENABLED"));

        // Back: half screen beside the pages, still playing (picture in picture)
        main.onBackPressed();
        assertEquals(View.VISIBLE, fragments.getVisibility());
        assertTrue(main.isPipActive() && player.isPlaying());
        // the button goes fullscreen again, a double tap back to half screen
        tap(main, 1);
        main.findViewById(R.id.hls_controls_fullscreen).performClick();
        assertEquals(View.GONE, fragments.getVisibility());
        tap(main, 2);
        assertEquals(View.VISIBLE, fragments.getVisibility());
        // Stop in full screen: the details again, with their toolbar
        tap(main, 1);
        main.findViewById(R.id.hls_controls_fullscreen).performClick();
        main.findViewById(R.id.hls_controls_stop).performClick();
        assertTrue(!player.isActive() && main.findViewById(R.id.details_toolbar).isShown());
        screen.pause().stop().destroy();
    }

    @Test
    public void nearTheEndCreditsOfAnEpisodeTheNextIsOfferedAndPlays() throws Exception {
        ActivityController<? extends SharedMain> screen = loginToMain(server.getUrl(), "demo@example.com", "demo1234");
        SharedMain main = screen.get();
        details(main, "/vod/asset/711", "Play").performClick();
        HlsPlayer player = playing(main);
        // past the start of the end credits (2,700 s less 120 s)
        tap(main, 1);
        SeekBar seekBar = main.findViewById(R.id.hls_controls_seek);
        SeekBar.OnSeekBarChangeListener seeking = shadowOf(seekBar).getOnSeekBarChangeListener();
        seeking.onStartTrackingTouch(seekBar);
        seekBar.setProgress(2590000);
        seeking.onStopTrackingTouch(seekBar);
        View panel = main.findViewById(R.id.binge_play);
        waitFor(() -> panel.isShown());
        assertTrue(texts((View) panel.getParent()).containsAll(List.of("Next episode", "Harbour", "Play now")));
        panel.performClick();
        playing(main);
        assertEquals("vod-712", player.getPlaybackCopy().getContentId());
        // Stop: the next episode's details, presented as the player leaves full screen, with their toolbar
        tap(main, 1);
        main.findViewById(R.id.hls_controls_stop).performClick();
        waitFor(() -> button(main.findViewById(R.id.main_fragment_holder), "Play") != null);
        assertTrue(texts(main.findViewById(R.id.main_fragment_holder)).contains("S1 E2 - Storm") && main.findViewById(R.id.details_toolbar).isShown());
        screen.pause().stop().destroy();
    }

    @Test
    public void thePlayersErrorCodesShowTheirMessages() throws Exception {
        ActivityController<? extends SharedMain> screen = loginToMain(server.getUrl(), "demo@example.com", "demo1234");
        SharedMain main = screen.get();
        details(main, "/vod/asset/801", "Play").performClick();
        HlsPlayer player = playing(main);
        // the SDK's error with the player code: shown in the fullscreen player
        player.onError(0, 0, 35);
        assertTrue(texts(main.findViewById(R.id.main_player_holder)).contains(main.getString(R.string.device_not_in_white_list)));
        main.onBackPressed();
        details(main, "/vod/asset/801", "Play|Resume").performClick();
        playing(main);
        player.onError(0, 0, 47);
        assertTrue(texts(main.findViewById(R.id.main_player_holder)).contains(main.getString(R.string.rooted_device_error_message)));
        screen.pause().stop().destroy();
    }

    /** Taps the picture once, or twice in a row. */
    private static void tap(SharedMain main, int taps) {
        View picture = ((ViewGroup) main.findViewById(R.id.main_player_holder)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < taps; i++, t += 100) {
            picture.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
            picture.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 10, 10, 0));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** Opens the details and presses Play. */
    private static void playFromDetails(SharedMain main, CommonInfo item) throws Exception {
        main.showDetails(item, null);
        View page = main.findViewById(R.id.main_fragment_holder);
        waitFor(() -> main.getCurrentFragment() instanceof SharedDetailsInfo && main.getCurrentFragment().getParentObject() == item && button(page, "Play") != null);
        button(page, "Play").performClick();
    }

    /** Lets the display make the player's surface, as a device does, and waits for the picture. */
    private static HlsPlayer playing(SharedMain main) throws Exception {
        HlsPlayer player = (HlsPlayer) main.getPlayer();
        waitFor(() -> main.findViewById(R.id.main_player_holder).findViewWithTag("SURFACE") != null
                && main.findViewById(R.id.main_player_holder).findViewWithTag("SURFACE") != lastSurface);
        SurfaceView surface = main.findViewById(R.id.main_player_holder).findViewWithTag("SURFACE");
        lastSurface = surface;
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        int started = starts();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        // the first frame: the screen reports the start (for a channel 30 s later)
        waitFor(() -> starts() > started && player.isPlaying());
        return player;
    }

    private static int starts() {
        return (int) analytics().stream().filter(m -> m.startsWith("startPlayback")).count();
    }

}
