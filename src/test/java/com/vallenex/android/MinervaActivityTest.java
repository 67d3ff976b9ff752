/*
 * Drives MinervaActivity's playback start through a Screen subclass that records, in order, which
 * overridable hooks fire. setUp starts a local ContentServer and installs a credentials provider
 * that answers with fixed login data and picks no account. It then waits for session.home() to
 * yield the ManagerHolder and builds the Screen through Robolectric. Each test hands an MseBundle
 * to startPromisePlayback and compares Screen.calls with the expected hook names. tearDown shuts
 * the session down before stopping the server. The await helper pumps the main looper so that
 * promises resolved there can finish.
 */
package com.vallenex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.constants.PlayStatus;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableCopy;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.multiscreen.CompanionScreenType;
import com.vallenex.android.multiscreen.ItvScreenDevice;
import com.vallenex.android.multiscreen.MseBundle;
import com.vallenex.android.utils.async.Promise;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import backoffice.ContentServer;

/**
 * A request to play goes through the checks to play(), or to the hook of the check it fails.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ItvFusionApp.class)
public class MinervaActivityTest {

    private ContentServer server;
    private ItvSession session;
    private ManagerHolder managers;
    private Screen screen;

    @Before
    public void setUp() throws Exception {
        // The server's address is never fixed here; every use reads it back with getUrl().
        server = new ContentServer(0, new File(ContentServer.DEFAULT_DATA_FILE));
        server.start();
        // This same session object is shut down in tearDown, so each test leaves it closed.
        session = ItvSession.getInstance();
        final ItvSession.LoginData login = new ItvSession.LoginData(server.getUrl(), "demo@example.com", "demo1234",
                "Living room tablet", SessionDataManager.UsernameType.CVA, true, true, true, false);
        // The provider is installed before session.home() is awaited, so the login that home()
        // starts can obtain these values.
        session.setCredentialsProvider(new ItvSession.CredentialsProvider() {
            @Override
            public Promise<ItvSession.LoginData> promiseLoginData(ItvSession s) {
                return Promise.forValue(login);
            }

            @Override
            public Promise<UserAccountObject> promiseSelectAccount(ItvSession.LoginData data, List<UserAccountObject> accounts) {
                // Answering null chooses no account from the list offered.
                return Promise.forValue(null);
            }
        });
        // Blocks until the session is home; the ManagerHolder it yields supplies the guide and
        // configuration used by both tests.
        managers = await(session.home());
        ActivityController<Screen> controller = Robolectric.buildActivity(Screen.class);
        // The theme is set before setup() so that the views created while the activity is being
        // created resolve the app's themed attributes.
        controller.get().setTheme(R.style.AppTheme_Main);
        // setup() moves the activity through create, start and resume, so the tests call into a
        // fully started screen.
        screen = controller.setup().get();
        screen.validate();
    }

    @After
    public void tearDown() {
        session.shutdown();
        server.stop();
    }

    @Test
    public void aChannelIsPlayedWithItsStreamAfterItsDetailsAreSet() throws Exception {
        // The lineup is reloaded first because getChannelLineup() is read synchronously on the
        // next line and index 0 must exist.
        managers.epg.reloadChannelLineup();
        TvChannel channel = managers.epg.getChannelLineup()[0];

        // await rethrows a rejection, so reaching the asserts means the playback promise
        // succeeded.
        MinervaActivity.PlaybackTaskParams started = await(screen.startPromisePlayback(new MseBundle(channel, 0, null, null), false));

        // The exact list proves two things: details were set before play, and no refusal hook such
        // as playbackNotPurchased fired.
        assertEquals(List.of("setPlaybackDetails", "play"), screen.calls);
        assertSame(channel, started.playable);
        // The URL is expected to end in the channel's id, e.g. a channel with id 1 gives
        // ".../live/1.m3u8".
        assertTrue(started.resource.getPlaybackUrl().endsWith("/live/" + channel.getChannelId() + ".m3u8"));
    }

    @Test
    public void aFilmNotRentedIsNotPlayed() throws Exception {
        // Takes the first item of the first stripe on the movies page, which the data holds as a
        // film the account has not rented.
        CommonInfo film = await(managers.configManager.getPage("movies").getStripes().get(0).category.getPagingPromise()).get(0);

        // The refusal arrives as an IllegalStateException that await rethrows; if the promise
        // succeeds, fail() is reached instead.
        try {
            await(screen.startPromisePlayback(new MseBundle(film, 0, null, null), false));
            fail("played " + film.getTitle());
        } catch (IllegalStateException expected) {
            // refused
        }
        // Only the purchase hook ran, so the flow stopped before setPlaybackDetails or play.
        assertEquals(List.of("playbackNotPurchased"), screen.calls);
    }

    /** Waits for the promise, running the main looper meanwhile. */
    @SuppressWarnings("unchecked")
    private static <T> T await(Promise<T> promise) throws Exception {
        // The slot holds a [value, error] pair and stays null until the callback fires; because
        // the array itself is never null, a promise that resolves with null still ends the wait.
        final AtomicReference<Object[]> result = new AtomicReference<>();
        promise.subscribe((value, error) -> result.set(new Object[] {value, error}));
        // Gives the promise ten seconds before the test fails.
        long deadline = System.currentTimeMillis() + 10000;
        while (result.get() == null) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + promise);
            }
            // Runs everything queued on the main looper; without this, callbacks posted there
            // would never run and the loop would only end at the deadline.
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep lets work on other threads progress between looper passes.
            Thread.sleep(5);
        }
        if (result.get()[1] != null) {
            // The error is rethrown as it is, so callers can catch a specific type such as
            // IllegalStateException.
            throw (Exception) result.get()[1];
        }
        return (T) result.get()[0];
    }

    /** Records the hooks called. */
    public static class Screen extends MinervaActivity {
        /**
         * Each Screen instance starts with an empty list, and each hook appends its own name in
         * call order.
         */
        final List<String> calls = new ArrayList<>();

        @Override
        protected void playbackNonExistent(MseBundle bundle) {
            calls.add("playbackNonExistent");
        }

        @Override
        protected void requestTranscoding(Playable playback) {
            calls.add("requestTranscoding");
        }

        @Override
        protected void playbackTechnicallyUnavailable(MseBundle bundle, int code) {
            calls.add("playbackTechnicallyUnavailable");
        }

        @Override
        protected void playbackNotPurchased(MseBundle bundle) {
            calls.add("playbackNotPurchased");
        }

        @Override
        protected void playbackNoEncryptionInfo() {
            calls.add("playbackNoEncryptionInfo");
        }

        @Override
        protected void playbackRestricted(MseBundle bundle, PlayStatus playStatus) {
            calls.add("playbackRestricted");
        }

        @Override
        protected void scheduleParentalRecheck(long when, Playable playback) {
            calls.add("scheduleParentalRecheck");
        }

        @Override
        protected void setPlaybackDetails(CommonInfo info) {
            calls.add("setPlaybackDetails");
        }

        @Override
        protected void onScheduleSwitch(PlayableCopy current, CommonInfo currentInfo, CommonInfo nextInfo) {
            calls.add("onScheduleSwitch");
        }

        @Override
        protected void play(MseBundle bundle, Playable playable, PlayableResource resource, CommonInfo playableItem,
                            long timeUntilSessionExpires, boolean isParentlyRestrictedDueToOtherUserSession) {
            calls.add("play");
        }

        @Override
        protected void launchApplication(String source) {
            calls.add("launchApplication");
        }

        /**
         * Left empty and unrecorded, so this hook never shows up in calls.
         */
        @Override
        protected void stopRestrictedPlayback() {
        }

        @Override
        protected ItvScreenDevice getThisDevice() {
            // Returning null means the screen reports no device of its own.
            return null;
        }

        @Override
        protected Promise<Void> promiseUnlockParental(CommonInfo commonInfo) {
            // Records the request and resolves at once, so a flow that waits for a parental unlock
            // carries on without a dialog.
            calls.add("promiseUnlockParental");
            return Promise.forValue(null);
        }

        @Override
        public boolean showUnlockDialog(Runnable runnable) {
            // Returning false means no unlock dialog is shown.
            return false;
        }

        @Override
        public CompanionScreenType getCompanionScreenType() {
            // The screen reports itself as the LOCAL companion screen type.
            return CompanionScreenType.LOCAL;
        }

        @Override
        public ItvScreenDevice getCompanionDevice() {
            return null;
        }

        @Override
        public void itvScreenRemoved(ItvScreenDevice device) {
        }

        @Override
        public void onDataManagerUpdate(AbsDataManager dataManager, CommonInfo item, Exception exception) {
        }
    }
}
