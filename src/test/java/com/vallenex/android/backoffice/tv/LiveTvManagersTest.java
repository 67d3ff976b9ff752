/*
 * Exercises the live TV managers after a login against a local ContentServer. The tests cover
 * guide pages over a time window, channel lists and switching the lineup, parental PIN unlocking,
 * a bookmark written and read back, and TrackingDataManager reporting the concurrent-stream limit.
 * Each test logs in through login(), which installs a credentials provider and awaits
 * session.home(); setUp only starts the server. Promise results come through await, which idles
 * the main looper. The guide test instead polls hasNewData, because getMultithreadedEpgPage
 * fetches on other threads.
 */
package com.vallenex.android.backoffice.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.vallenex.android.Bus;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.TrackingDataManager;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.utils.IdTitle;
import com.vallenex.android.utils.async.Promise;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import backoffice.ContentServer;

/**
 * The guide, parental control, bookmarks and stream management through the ManagerHolder against
 * the content-server stand-in (its tv.json).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ItvFusionApp.class)
public class LiveTvManagersTest {

    /**
     * One minute in milliseconds.
     */
    private static final long MINUTE = 60000L;
    /**
     * The titles KIDZ repeats in this order, used to check that each programme follows the one
     * before in a cycle.
     */
    private static final List<String> KIDZ_PROGRAMMES = Arrays.asList("Cartoon Hour", "Story Time", "Science Kids");

    private ContentServer server;
    private ItvSession session;

    @Before
    public void setUp() throws Exception {
        server = new ContentServer(0, new File(ContentServer.DEFAULT_DATA_FILE));
        server.start();
        session = ItvSession.getInstance();
    }

    @After
    public void tearDown() {
        session.shutdown();
        server.stop();
    }

    /**
     * Each call installs a new provider for the given user, so a test can log in as whichever
     * customer it needs.
     */
    private ManagerHolder login(final String username, final String password, SessionDataManager.UsernameType type) throws Exception {
        final ItvSession.LoginData loginData = new ItvSession.LoginData(server.getUrl(), username, password,
                "Living room tablet", type, false, true, false, false);
        session.setCredentialsProvider(new ItvSession.CredentialsProvider() {
            @Override
            public Promise<ItvSession.LoginData> promiseLoginData(ItvSession s) {
                return Promise.forValue(loginData);
            }

            @Override
            public Promise<UserAccountObject> promiseSelectAccount(ItvSession.LoginData data, List<UserAccountObject> accounts) {
                return Promise.forValue(null);
            }
        });
        // The managers are only returned once the session reaches home.
        return await(session.home());
    }

    @Test
    public void theGuideGivesTheProgrammesOfATimeWindowAndTheChannelLists() throws Exception {
        EpgDataManager epg = login("demo@example.com", "demo1234", SessionDataManager.UsernameType.CVA).epg;
        TvChannel[] lineup = epg.getChannelLineup();
        // Five channels, with KIDZ third, at index 2.
        assertEquals(5, lineup.length);
        TvChannel kidz = lineup[2];
        assertEquals("KIDZ", kidz.getCallSign());

        // The window starts 30 minutes ago, so the programme running now falls inside it.
        long start = System.currentTimeMillis() - 30 * MINUTE;
        // 3·60·60 = 10800 seconds, so the window spans 10,800,000 ms, as used in the end check
        // below.
        int rows = 3 * 60 * 60;
        // Before any fetch, filling a fresh empty page finds nothing collected for row 2.
        EpgPage page = epg.optEpgPage(0, 3, start, rows, lineup, new EpgPage(0, 0, 0));
        assertTrue(page.getPrograms(2).isEmpty());
        // With no guide data yet, asking for the current programme throws EpgNotCollectedException
        // rather than returning null.
        try {
            epg.getCurrentScheduledProgram(kidz);
            fail("nothing collected yet");
        } catch (EpgDataManager.EpgNotCollectedException expected) {
            // collected below
        }

        // Starts the fetch and returns before the data lands, hence the polling below.
        epg.getMultithreadedEpgPage(0, 3, start, rows, lineup);
        long deadline = System.currentTimeMillis() + 10000;
        // Polls every 10 ms for up to ten seconds until new data exists for this page.
        while (!epg.hasNewData(0, 3, start, page)) {
            assertTrue("guide not fetched", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
        // Fills the same page object again, now with the fetched programmes.
        epg.optEpgPage(0, 3, start, rows, lineup, page);

        List<TvProgram> programmes = page.getPrograms(2);
        // The first programme starts at or before the window start, and the last ends at or after
        // start + 10,800,000 ms, so the whole window is covered.
        assertTrue(programmes.get(0).getStartDateTime() <= start);
        assertTrue(programmes.get(programmes.size() - 1).getEndDateTime() >= start + rows * 1000L);
        for (int i = 0; i < programmes.size(); i++) {
            TvProgram programme = programmes.get(i);
            // Row 2 belongs to the channel with id 3: KIDZ's row index and its id differ by one.
            assertEquals(3, programme.getChannel().getChannelId());
            if (i > 0) {
                // Programmes are contiguous: each starts exactly when the one before ends.
                assertEquals(programmes.get(i - 1).getEndDateTime(), programme.getStartDateTime());
                int previous = KIDZ_PROGRAMMES.indexOf(programmes.get(i - 1).getTitle());
                // After "Science Kids" (index 2) comes (2+1)%3 = 0, "Cartoon Hour".
                assertEquals(KIDZ_PROGRAMMES.get((previous + 1) % 3), programme.getTitle());
            }
        }
        // Now that data is collected, the current programme is found and reports itself as
        // running.
        assertTrue(epg.getCurrentScheduledProgram(kidz).isCurrentlyRunning());
        assertTrue(page.getPrograms(3).isEmpty());

        List<ChannelListObject> lists = await(epg.promiseChannelLists());
        assertEquals(Arrays.asList("All channels", "News & Sport", "Family", "Movies"), names(lists));
        assertTrue(lists.get(0).isAllChannels());
        assertEquals(Arrays.asList("CINEMA", "AFTER"), callSigns(await(lists.get(3).getChannels())));
        // Selecting a list by name replaces what getChannelLineup() returns with that list's
        // channels.
        epg.setCurrentLineupName("Family");
        assertEquals(Arrays.asList("VNEWS", "KIDZ"), callSigns(epg.getChannelLineup()));
    }

    @Test
    public void aWrongParentalPinLeavesItLockedAndTheRightOneUnlocks() throws Exception {
        // the Kids account has no PIN of its own: the master PIN (1111) unlocks it
        ManagerHolder managers = login("A2002", "", SessionDataManager.UsernameType.ACCOUNT_ID);
        // The current programme on channel 4 is parentally restricted while the account is locked.
        TvProgram film = managers.epg.getCurrentProgram(managers.epg.getChannelWithId(4));
        assertTrue(managers.parental.isLocked());
        assertFalse(managers.parental.getPermissions(film.getParentallyRestrictedUnit()).isAllowed());

        // A wrong PIN returns false and leaves the lock and the permission unchanged.
        assertFalse(managers.parental.unlock("2468"));
        assertTrue(managers.parental.isLocked());
        assertFalse(managers.parental.getPermissions(film.getParentallyRestrictedUnit()).isAllowed());

        assertTrue(managers.parental.unlock("1111"));
        assertFalse(managers.parental.isLocked());
        assertTrue(managers.parental.getPermissions(film.getParentallyRestrictedUnit()).isAllowed());
    }

    @Test
    public void aBookmarkSetIsReadBack() throws Exception {
        ManagerHolder managers = login("demo@example.com", "demo1234", SessionDataManager.UsernameType.CVA);
        TvChannel news = managers.epg.getChannelWithId(1);
        ItvTvAssetObject programme = managers.epg.getCurrentProgram(news);
        // No bookmark exists yet, so the position starts at 0.
        assertEquals(0, programme.getPosition());

        programme.setPosition(300);
        // The position is set on the programme first, because setBookmark sends the programme's
        // current position.
        managers.edge.setBookmark(programme);

        // Browsing the same programme from an empty bundle fills in asset and channel from the
        // server; a position of 300 shows that the bookmark was stored and returned.
        TvInfoBundleObject browsed = await(managers.edge.createBrowseProgramPromise(new TvInfoBundleObject(null, null, null), programme));
        assertEquals(programme.getStartDateTime(), ((TvProgram) browsed.getAsset()).getStartDateTime());
        assertEquals(300, ((Playable) browsed.getAsset()).getPosition());
        assertEquals(news, browsed.getChannel());
    }

    @Test
    public void aStreamOverTheAccountsLimitIsForbidden() throws Exception {
        // Two other devices of the family account each take a stream before this tablet logs in.
        ItvEdgeManager phoneA = device("Phone A");
        ItvEdgeManager phoneB = device("Phone B");
        phoneA.requestStream();
        phoneB.requestStream();
        ManagerHolder managers = login("family@example.com", "family1234", SessionDataManager.UsernameType.CVA);
        // The tracker is created for this session's device id and released in the finally block,
        // so no later test sees it.
        TrackingDataManager.instantiate(ItvFusionApp.getInstance(), new TrackingDataManager.TrackingInfoProvider(
                managers.sessionData.getDeviceId()), managers.sessionData, managers.edge, true);
        final AtomicReference<Object[]> forbidden = new AtomicReference<>();
        // The listener stores the reported stream count and the list of streams already playing.
        TrackingDataManager.getInstance().attachListener((errorCode, concurrentStreams, streams) ->
                forbidden.set(new Object[] {concurrentStreams, streams}));
        try {
            Playable news = (Playable) managers.epg.getChannelWithId(1);
            // The refusal reaches the listener through the main looper, so the loop idles it while
            // waiting.
            TrackingDataManager.getInstance().requestStream(news.getDefaultPlayableResource());
            long deadline = System.currentTimeMillis() + 10000;
            while (forbidden.get() == null) {
                assertTrue("stream not refused", System.currentTimeMillis() < deadline);
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
        } finally {
            TrackingDataManager.release();
        }
        // Two concurrent streams are reported, and their titles are the names of the two other
        // devices.
        assertEquals(2, forbidden.get()[0]);
        List<String> playing = new ArrayList<>();
        for (Object stream : (List<?>) forbidden.get()[1]) {
            playing.add(((IdTitle) stream).title);
        }
        assertEquals(Arrays.asList("Phone A", "Phone B"), playing);
    }

    /** A session of the family customer on another device. */
    private ItvEdgeManager device(String name) throws Exception {
        ItvSession.LoginData loginData = new ItvSession.LoginData(server.getUrl(), "family@example.com", "family1234",
                name, SessionDataManager.UsernameType.CVA, false, true, false, false);
        // A separate edge manager with its own Bus logs in without ItvSession, acting as another
        // device on the same account.
        ItvEdgeManager edge = new ItvEdgeManager(new Bus(), loginData);
        edge.login(loginData);
        return edge;
    }

    private static List<String> names(List<ChannelListObject> lists) {
        List<String> names = new ArrayList<>();
        for (ChannelListObject list : lists) {
            names.add(list.getName());
        }
        return names;
    }

    private static List<String> callSigns(TvChannel[] channels) {
        List<String> callSigns = new ArrayList<>();
        for (TvChannel channel : channels) {
            callSigns.add(channel.getCallSign());
        }
        return callSigns;
    }

    /** Waits for the promise, running the main looper meanwhile (the session asks on it). */
    @SuppressWarnings("unchecked")
    private static <T> T await(Promise<T> promise) throws Exception {
        final AtomicReference<Object[]> result = new AtomicReference<>();
        promise.subscribe(new Promise.Callback<T>() {
            @Override
            public void onResult(T value, Exception error) {
                result.set(new Object[] {value, error});
            }
        });
        long deadline = System.currentTimeMillis() + 10000;
        while (result.get() == null) {
            // assertTrue stops the wait the same way fail() would, once the ten-second deadline
            // passes.
            assertTrue("timed out waiting for " + promise, System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        if (result.get()[1] != null) {
            throw (Exception) result.get()[1];
        }
        return (T) result.get()[0];
    }
}
