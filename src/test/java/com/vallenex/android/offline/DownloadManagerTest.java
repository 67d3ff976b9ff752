/*
 * Runs downloads through DownloadManager against a local ContentServer. setUp starts the server
 * and logs the ItvSession in through a credentials provider that answers at once with fixed login
 * data and the first account. It then waits for the home ManagerHolder, parses the asset, fakes
 * Wi-Fi and free space with Robolectric shadows, and builds a manager whose callbacks append to
 * the events list. Tests assert on that list, on the OfflineAssetObject the manager reports and on
 * files under the app's files directory. tearDown releases the manager, shuts the session down and
 * stops the server.
 */
package com.vallenex.android.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import androidx.core.util.Pair;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.vod.ItvVodAssetObject;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.offline.exception.DlInsufficientStorageException;
import com.vallenex.android.offline.exception.DlPreferredNetworkException;
import com.vallenex.android.playback.PlayerContentDownloader;
import com.vallenex.android.utils.async.Promise;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import backoffice.ContentServer;

/**
 * Downloads of the demo customer against the content-server stand-in, whose "Deep Blue"
 * (95 minutes) is stored as ten segments.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ItvFusionApp.class)
public class DownloadManagerTest {

    private ContentServer server;
    private ItvSession session;
    private ManagerHolder managers;
    private DownloadManager downloads;
    private ItvVodAssetObject deepBlue;
    /**
     * Ordered log of callback outcomes as short strings, with adjacent repeats dropped by record;
     * it persists across managers built in one test.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Errors from onAddError land here rather than in events, so tests that expect a refused add
     * poll this reference instead.
     */
    private final AtomicReference<Exception> addError = new AtomicReference<>();

    @Before
    public void setUp() throws Exception {
        // The login data below takes its URL from server.getUrl(), so the server has to be started
        // before that data is built.
        server = new ContentServer(0, new File(ContentServer.DEFAULT_DATA_FILE));
        server.start();
        session = ItvSession.getInstance();
        final ItvSession.LoginData loginData = new ItvSession.LoginData(server.getUrl(), "demo@example.com", "demo1234",
                "Phone", SessionDataManager.UsernameType.CVA, true, true, false, false);
        // Both answers are immediate values, so login needs no user input; accounts.get(0) throws
        // if the server offers no accounts.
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
        AtomicReference<ManagerHolder> home = new AtomicReference<>();
        // The error is ignored, so a failed login shows up only as waitFor's timeout.
        session.home().subscribe((value, error) -> home.set(value));
        waitFor(() -> home.get() != null);
        managers = home.get();
        // runtime 5700 is 95 * 60, the 95 minutes of the title; contentId vod-800 is also the
        // folder name folder() expects.
        deepBlue = new ItvJSONParser<>(ItvVodAssetObject.class).parse(new JSONObject(
                "{contentType: ASSET, uri: '/vod/asset/800', contentId: 'vod-800', title: 'Deep Blue', runtime: 5700, price: '3.99', downloadAllowed: true}"));
        // Network and storage are set before newDownloadManager so the manager sees Wi-Fi and
        // plenty of space; individual tests overwrite them afterwards.
        setNetwork(ConnectivityManager.TYPE_WIFI);
        ShadowStatFs.registerStats(context().getFilesDir(), 1000000, 1000000, 1000000);
        downloads = newDownloadManager();
    }

    @After
    public void tearDown() {
        downloads.release();
        session.shutdown();
        server.stop();
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Called again in the persistence test, so a second manager has to rebuild its items from what
     * the first one stored; each call adds a callback writing into the same events and addError.
     */
    private DownloadManager newDownloadManager() {
        DownloadManager manager = new DownloadManager(context(), null, managers.sessionData.getCustomerId(), new PlayerContentDownloader(),
                managers.sessionData, session.getPRM(), session.getVodCategoriesManager(), null, null);
        manager.addCallback(new DownloadManager.Callbacks() {
            @Override
            public void onItemStatusUpdate(OfflineAssetObject item) {
                // Records the bare status name, such as Pending, InProgress or Completed, while
                // additions are prefixed with added.
                record(item.getDownloadStatusCombined().name());
            }

            @Override
            public void onItemAdded(OfflineAssetObject item) {
                record("added " + item.getDownloadStatusCombined());
            }

            @Override
            public void onItemRemoved(OfflineAssetObject item) {
                record("removed");
            }

            @Override
            public void onAsyncRemoveCompleted(OfflineAssetObject item) {
                record("files deleted");
            }

            @Override
            public void onWaitingPreferredConnectionChanged(boolean waiting) {
                record("waiting " + waiting);
            }

            @Override
            public void onPurchased(Pair<VideoDetails, Playable> bought) {
                record("purchased");
            }

            @Override
            public void onAddError(ItvVodAssetObject asset, Exception error) {
                addError.set(error);
            }

            @Override
            public void onNoPreferredConnection() {
                record("no preferred connection");
            }
        });
        return manager;
    }

    /**
     * Only adjacent duplicates collapse: InProgress, InProgress, InProgress, Completed is recorded
     * as InProgress, Completed, but Pending, InProgress, Pending keeps all three.
     */
    private void record(String event) {
        // consecutive progress updates are one step
        if (events.isEmpty() || !events.get(events.size() - 1).equals(event)) {
            events.add(event);
        }
    }

    /**
     * Replaces the active network on the shadow ConnectivityManager with a connected one of the
     * given ConnectivityManager type.
     */
    private static void setNetwork(int type) {
        ConnectivityManager connectivity = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Checks the condition before each round, then drains the main looper so posted callbacks run
     * and sleeps 5 ms so worker threads can progress; after 10 seconds the test fails.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /**
     * Expected download directory: offline/<customerId>/vod-800 under the app's files directory.
     */
    private File folder() {
        return new File(context().getFilesDir(), "offline/" + managers.sessionData.getCustomerId() + "/vod-800");
    }

    @Test
    public void aDownloadIsQueuedRunsAndIsStoredOnTheDevice() throws Exception {
        downloads.addToDownloads(deepBlue);
        waitFor(() -> events.contains("Completed"));

        // An exact list: one added step, progress collapsed by record into a single InProgress,
        // then Completed.
        assertEquals(List.of("added Pending", "InProgress", "Completed"), events);
        OfflineAssetObject item = downloads.find(deepBlue);
        assertEquals(100f, item.getDownloadProgress(), 0f);
        // Ten segments of 32 KiB each give 327680 bytes.
        assertEquals(10 * 32 * 1024, item.getDownloadedBytes());
        assertTrue(new File(folder(), PlayerContentDownloader.LOCAL_PLAYLIST).exists());
        assertTrue(item.getDefaultPlayableResource().getPlaybackUrl().startsWith("file://"));

        // the download survives the app
        downloads.release();
        // Releasing and rebuilding the manager plays the part of an app restart; find is polled
        // because the new manager loads its items asynchronously.
        downloads = newDownloadManager();
        waitFor(() -> downloads.find(deepBlue) != null);
        assertEquals(DownloadInfoStatus.Completed, downloads.find(deepBlue).getDownloadStatusCombined());
    }

    @Test
    public void aDownloadIsPausedResumedAndDeleted() throws Exception {
        downloads.addToDownloads(deepBlue);
        // Waiting for the add callback first ensures the item exists before pause is called.
        waitFor(() -> events.contains("added Pending"));
        downloads.pause(deepBlue);
        assertEquals(DownloadInfoStatus.Paused, downloads.find(deepBlue).getDownloadStatusCombined());

        downloads.resume(deepBlue);
        waitFor(() -> events.contains("Completed"));
        // Only membership is checked, since the order around resume is not asserted here.
        assertTrue(events.containsAll(List.of("Paused", "Pending", "InProgress")));

        downloads.remove(deepBlue);
        // Deleting files is asynchronous and reported through onAsyncRemoveCompleted, so the
        // folder check waits for that event.
        waitFor(() -> events.contains("files deleted"));
        assertNull(downloads.find(deepBlue));
        assertFalse(folder().exists());
    }

    @Test
    public void onAMobileNetworkDownloadsAreRefusedAndWait() throws Exception {
        // Switched after the manager was built, so the network check happens when the asset is
        // added.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        downloads.addToDownloads(deepBlue);
        waitFor(() -> addError.get() != null);
        assertTrue(addError.get() instanceof DlPreferredNetworkException);

        downloads.onConnectionChanged(true);
        // The refused add produced no added event, so reporting the connection change is the only
        // recorded step.
        assertEquals(List.of("waiting true"), events);
    }

    @Test
    public void withTooLittleSpaceTheDownloadIsRefused() throws Exception {
        // Few blocks free and available on the files directory make the same asset too large to
        // store.
        ShadowStatFs.registerStats(context().getFilesDir(), 1000, 10, 10);
        downloads.addToDownloads(deepBlue);
        waitFor(() -> addError.get() != null);
        assertTrue(addError.get() instanceof DlInsufficientStorageException);
        assertTrue(downloads.getItems().isEmpty());
    }
}
