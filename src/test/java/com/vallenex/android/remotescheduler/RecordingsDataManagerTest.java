/*
 * Schedules and deletes network recordings through the recordings_v3 manager of a session logged
 * in against a local ContentServer. Programmes are built from guide JSON with start times relative
 * to now, so they always lie in the future. settle idles the main looper until a promise answers,
 * and await and failure turn its outcome into a value, a thrown exception or a returned exception.
 * Quota numbers rest on the server's data for the demo customer.
 */
package com.vallenex.android.remotescheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.core.util.Pair;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.ItvTvAssetObject;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.throwables.InsufficientQuotaException;
import com.vallenex.android.utils.async.Promise;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import backoffice.ContentServer;

/**
 * Network recordings through ManagerHolder.recordings_v3 against the content-server stand-in,
 * whose demo customer has 180 minutes of recording space and a 30-minute recording.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ItvFusionApp.class)
public class RecordingsDataManagerTest {

    /**
     * One hour in milliseconds, used for programme start offsets.
     */
    private static final long HOUR = 3600 * 1000L;

    private ContentServer server;
    private ItvSession session;
    private RecordingsDataManager_v3 recordings;

    @Before
    public void setUp() throws Exception {
        server = new ContentServer(0, new File(ContentServer.DEFAULT_DATA_FILE));
        server.start();
        session = ItvSession.getInstance();
        final ItvSession.LoginData loginData = new ItvSession.LoginData(server.getUrl(), "demo@example.com", "demo1234",
                "Living room tablet", SessionDataManager.UsernameType.CVA, true, true, false, false);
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
        // The first account is picked by the credentials provider above, so recordings_v3 belongs
        // to that account.
        ManagerHolder managers = await(session.home());
        recordings = managers.recordings_v3;
    }

    @After
    public void tearDown() {
        session.shutdown();
        server.stop();
    }

    @Test
    public void schedulingPastTheQuotaIsRefused() throws Exception {
        // A 120-minute programme starting in two hours; its returned id is not needed here.
        await(recordings.promiseRecord(program("sch-1", 2 * HOUR, 120 * 60), null));
        Pair<Long, Long> quota = await(recordings.promiseGetQuota());
        // The pair fits (total, used) minutes: 30 already recorded plus 120 just scheduled gives
        // 150 of 180.
        assertEquals(Long.valueOf(180), quota.first);
        assertEquals(Long.valueOf(150), quota.second);

        // Another 60 minutes would bring use to 210, past the 180 total, so this request must
        // fail.
        Exception refused = failure(recordings.promiseRecord(program("sch-2", 5 * HOUR, 60 * 60), null));

        assertTrue(String.valueOf(refused), refused instanceof InsufficientQuotaException);
        // A freshly parsed copy of the refused programme has no future task, showing the refusal
        // left nothing scheduled.
        assertNull(await(program("sch-2", 5 * HOUR, 60 * 60).getFutureTaskPromise()));
    }

    @Test
    public void aDeletedRecordingIsGone() throws Exception {
        ItvTvAssetObject program = program("sch-3", HOUR, 30 * 60);
        String id = await(recordings.promiseRecord(program, null));
        assertTrue(uris(scheduled()).contains(id));
        // The programme's future task carries the same id the record call returned.
        assertEquals(id, await(program.getFutureTaskPromise()).id);

        // Stopping resolves with the id it removed.
        assertEquals(id, await(recordings.promiseStopRecording(id)));

        assertFalse(uris(scheduled()).contains(id));
        assertNull(await(program.getFutureTaskPromise()));
        // Use drops back to the 30 minutes already recorded once the scheduled 30-minute programme
        // is gone.
        assertEquals(Long.valueOf(30), await(recordings.promiseGetQuota()).second);
    }

    /** A programme of the guide starting {@code in} ms from now. */
    private static ItvTvAssetObject program(String contentId, long in, int seconds) throws Exception {
        // End time is start plus seconds * 1000L; the long literal keeps the product from
        // overflowing int.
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
        return new ItvJSONParser<>(ItvTvAssetObject.class).parse(json);
    }

    /**
     * The category at index 2 is the one whose pages are read as the scheduled recordings.
     */
    private List<CommonInfo> scheduled() throws Exception {
        return await(recordings.getCategoriesList().get(2).getPagingPromise());
    }

    private static List<String> uris(List<CommonInfo> items) {
        // Besides collecting uris, the loop asserts every item is a SingleRecording.
        List<String> uris = new ArrayList<>();
        for (CommonInfo item : items) {
            assertTrue(item instanceof SingleRecording);
            uris.add(item.getUri());
        }
        return uris;
    }

    /** Waits for the promise, running the main looper meanwhile (the session asks on it). */
    private static <T> Object[] settle(Promise<T> promise) throws InterruptedException {
        // Holds {value, error} once the callback fires; a null reference means no answer yet, so a
        // null value still ends the wait.
        final AtomicReference<Object[]> result = new AtomicReference<>();
        promise.subscribe(new Promise.Callback<T>() {
            @Override
            public void onResult(T value, Exception error) {
                result.set(new Object[] {value, error});
            }
        });
        // Fails after 10 seconds, naming the promise in the message.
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
     * Asserts the promise answered with an error and returns that error instead of throwing it, so
     * the test can check its type.
     */
    private static Exception failure(Promise<?> promise) throws InterruptedException {
        Object[] result = settle(promise);
        assertNotNull("expected a failure", result[1]);
        return (Exception) result[1];
    }
}
