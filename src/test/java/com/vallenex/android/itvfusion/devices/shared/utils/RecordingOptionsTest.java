/*
 * Checks RecordingOptions for the demo account on a ContentServer. setUp signs the shared
 * ItvSession in, waits for home() and builds RecordingOptions from the resulting ManagerHolder.
 * The tests build programmes with program(), ask promiseInfo for recording info and turn it into
 * choice string ids with RecordingOptions.getChoices at a given time. They also drive
 * promiseRecord and promiseQuota. settle, await and failure wait for promises by spinning the main
 * looper, and all three share the 10 s limit.
 */
package com.vallenex.android.itvfusion.devices.shared.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.ItvTvAssetObject;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.remotescheduler.ChoiceDefinition;
import com.vallenex.android.remotescheduler.RecAsset;
import com.vallenex.android.remotescheduler.RecordingsDataManager_v3;
import com.vallenex.android.throwables.InsufficientQuotaException;
import com.vallenex.android.utils.async.Promise;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import backoffice.ContentServer;

/**
 * Recording options of the demo customer (180 minutes of space, a 30-minute recording made)
 * against the content-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ItvFusionApp.class)
public class RecordingOptionsTest {

    /**
     * One hour in milliseconds, used to place programme starts relative to now.
     */
    private static final long HOUR = 3600 * 1000L;

    private ContentServer server;
    private ItvSession session;
    private ManagerHolder managers;
    private RecordingOptions options;

    @Before
    public void setUp() throws Exception {
        server = new ContentServer(0, new File(ContentServer.DEFAULT_DATA_FILE));
        server.start();
        session = ItvSession.getInstance();
        final ItvSession.LoginData loginData = new ItvSession.LoginData(server.getUrl(), "demo@example.com", "demo1234",
                "Phone", SessionDataManager.UsernameType.CVA, true, true, false, false);
        session.setCredentialsProvider(new ItvSession.CredentialsProvider() {
            @Override
            public Promise<ItvSession.LoginData> promiseLoginData(ItvSession s) {
                return Promise.forValue(loginData);
            }

            @Override
            public Promise<UserAccountObject> promiseSelectAccount(ItvSession.LoginData data, List<UserAccountObject> accounts) {
                return Promise.forValue(accounts.get(0));
            }
        });
        // The ManagerHolder from home() also gives the tests direct access to recordings_v3.
        managers = await(session.home());
        options = new RecordingOptions(managers);
    }

    @After
    public void tearDown() {
        session.shutdown();
        server.stop();
    }

    @Test
    public void theChoicesFollowTheRecordingOfTheProgramme() throws Exception {
        // now is read once, so every getChoices call in this test is judged as of the same moment
        // unless a later time is passed.
        long now = System.currentTimeMillis();
        ItvTvAssetObject film = program("prg-film", HOUR, 3600, 0);
        ItvTvAssetObject episode = program("prg-episode", HOUR, 3600, 2);
        // This programme starts two hours ago and lasts one hour, so it has already ended and
        // offers no choices.
        ItvTvAssetObject ended = program("prg-ended", -2 * HOUR, 3600, 0);

        assertEquals(List.of(R.string.record_single), ids(await(options.promiseInfo(film)), now));
        // A season above 0 marks the programme as an episode, which adds the series choice to the
        // single one.
        assertEquals(List.of(R.string.record_single, R.string.record_series), ids(await(options.promiseInfo(episode)), now));
        assertEquals(List.of(), ids(await(options.promiseInfo(ended)), now));

        await(options.promiseRecord(film, false, false));
        assertEquals(List.of(R.string.cancel_single_recording), ids(await(options.promiseInfo(film)), now));
        // getChoices takes the time as an argument, so the same recorded film is judged one hour
        // and 1 ms later without waiting. The answer becomes stop instead of cancel.
        assertEquals(List.of(R.string.stop_recording), ids(await(options.promiseInfo(film)), now + HOUR + 1));

        // The recording is looked up in the second category's paged list by uri rec-1001-1;
        // findFirst().get() throws if it is missing.
        RecAsset made = await(managers.recordings_v3.getCategoriesList().get(1).getPagingPromise()).stream()
                .map(item -> (RecAsset) item).filter(item -> item.getUri().equals("rec-1001-1")).findFirst().get();
        assertEquals(List.of(R.string.delete_recording), ids(await(options.promiseInfo(made)), now));
    }

    @Test
    public void pastTheQuotaARecordingIsRefusedUnlessRoomIsMade() throws Exception {
        // The quota is formatted through the ndvr_values string: 30 minutes used of 180 reads as
        // 0.5 of 3 hours.
        assertEquals("0.5 of 3 hours used", RecordingsDataManager_v3.getQuotaString(RuntimeEnvironment.getApplication(),
                R.string.ndvr_values, await(options.promiseQuota())));
        // A three-hour programme needs 180 minutes, more than the 150 left after the 30 already
        // used.
        ItvTvAssetObject longFilm = program("prg-long", HOUR, 3 * 3600, 0);

        Exception refused = failure(options.promiseRecord(longFilm, false, false));
        assertTrue(String.valueOf(refused), refused instanceof InsufficientQuotaException);

        // The third argument is true here, and the record then succeeds despite the quota.
        await(options.promiseRecord(longFilm, false, true));
        RecAsset recording = await(options.promiseInfo(longFilm)).getRecordingAsset();
        assertNotNull(recording);
        // The cache is dropped so the next quota request is fetched again instead of served from
        // the old values.
        managers.recordings_v3.invalidateCache();
        assertEquals(Long.valueOf(180), await(options.promiseQuota()).second);
    }

    /**
     * Turns the choices into their string ids, in the order getChoices returns them, so whole
     * lists can be compared.
     */
    private static List<Integer> ids(com.vallenex.android.remotescheduler.RecordingInfoBundleObject info, long now) {
        List<Integer> ids = new ArrayList<>();
        for (ChoiceDefinition choice : RecordingOptions.getChoices(info, now)) {
            ids.add(choice.getChoiceId());
        }
        return ids;
    }

    /** A programme of channel 1 starting {@code in} ms from now; an episode of season {@code season} when above 0. */
    private static ItvTvAssetObject program(String contentId, long in, int seconds, int season) throws Exception {
        // The start time is absolute. endDateTime adds the length in ms, for example 3600 s
        // becomes 3,600,000 ms, and duration repeats it in seconds.
        long start = System.currentTimeMillis() + in;
        JSONObject json = new JSONObject()
                .put("contentType", "TV_SCHEDULE")
                .put("uri", "/epg/item/" + contentId)
                .put("title", "Programme " + contentId)
                .put("contentId", contentId)
                .put("channelId", 1)
                .put("startDateTime", start)
                .put("endDateTime", start + seconds * 1000L)
                .put("duration", seconds);
        if (season > 0) {
            json.put("seasonNumber", season).put("episodeNumber", 1);
        }
        return new ItvJSONParser<>(ItvTvAssetObject.class).parse(json);
    }

    /** Waits for the promise, running the main looper meanwhile. */
    private static <T> Object[] settle(Promise<T> promise) throws InterruptedException {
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
        return result.get();
    }

    @SuppressWarnings("unchecked")
    private static <T> T await(Promise<T> promise) throws Exception {
        Object[] result = settle(promise);
        if (result[1] != null) {
            throw (Exception) result[1];
        }
        return (T) result[0];
    }

    /**
     * Asserts that the promise failed and returns its error for the caller to inspect.
     */
    private static Exception failure(Promise<?> promise) throws InterruptedException {
        Object[] result = settle(promise);
        assertNotNull("expected a failure", result[1]);
        return (Exception) result[1];
    }
}
