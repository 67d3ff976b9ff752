/*
 * Parses VOD JSON fixtures into assets, bundles and series, checks their details and playback, and
 * exercises episode navigation across a series' seasons. setUp starts a local ContentServer,
 * registers a handler for each season's URI and an empty apps list, then parses series.json and
 * links every episode back to the series. Cross-season navigation and app matching need a
 * logged-in session, which logIn sets up. The await helper drives Robolectric's main looper so
 * that promise callbacks posted to it can run. tearDown shuts the session down before stopping the
 * server.
 */
package com.vallenex.android.backoffice.vod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.utils.async.Promise;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicReference;

import backoffice.ContentServer;

/**
 * VOD assets, bundles and series built from server JSON, and episode navigation across the
 * seasons of a series, which fetches a season from the content-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ItvFusionApp.class)
public class VodObjectsTest {

    /**
     * A fresh server for each test, started in setUp and stopped in tearDown.
     */
    private ContentServer server;
    private ItvVodSeriesObject series;

    private static JSONObject json(String name) throws Exception {
        try (InputStream in = VodObjectsTest.class.getResourceAsStream(name)) {
            return new JSONObject(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
        }
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; logIn reads the real address back through
        // getUrl.
        server = new ContentServer(0, new File(ContentServer.DEFAULT_DATA_FILE));
        server.start();
        // An empty items list means no app matches any asset. The app-provider test registers this
        // path again with one item and expects that answer to win.
        server.addHandler("/apps/vod", request -> new JSONObject().put("items", new JSONArray()));
        final JSONObject seriesJson = json("series.json");
        final JSONArray seasons = seriesJson.getJSONObject("seasons").getJSONArray("season");
        for (int i = 0; i < seasons.length(); ++i) {
            // Declared final inside the loop, so each handler lambda captures its own season's
            // JSON and answers that season's URI with it.
            final JSONObject season = seasons.getJSONObject(i);
            server.addHandler(season.getString("uri"), request -> season);
        }
        // Cast unchecked: series.json must parse to a series.
        series = (ItvVodSeriesObject) new ItvJSONParser<>(ItvObject.class).parse(seriesJson);
        for (ItvVodSeasonObject season : series.getSeasonsList()) {
            for (ItvVodAssetObject episode : season.getEpisodeList()) {
                // Every episode is given the parsed series before any test runs; the navigation
                // tests rely on this link.
                episode.setSeries(series);
            }
        }
    }

    @After
    public void tearDown() {
        // The session is shut down while the server is still up, then the server is stopped.
        ItvSession.getInstance().shutdown();
        server.stop();
    }

    private ItvVodAssetObject episode(int season, int index) {
        // Both indexes are zero-based into the parsed lists; out-of-range values throw
        // IndexOutOfBoundsException.
        return series.getSeasonsList().get(season).getEpisodeList().get(index);
    }

    private void logIn() throws Exception {
        final ItvSession.LoginData loginData = new ItvSession.LoginData(server.getUrl(), "demo@example.com", "demo1234",
                "Living room tablet", SessionDataManager.UsernameType.CVA, true, true, false, false);
        // The provider answers at once with fixed login data and always picks the first account
        // offered, so logging in needs no user input.
        ItvSession.getInstance().setCredentialsProvider(new ItvSession.CredentialsProvider() {
            @Override
            public Promise<ItvSession.LoginData> promiseLoginData(ItvSession session) {
                return Promise.forValue(loginData);
            }

            @Override
            public Promise<UserAccountObject> promiseSelectAccount(ItvSession.LoginData data, List<UserAccountObject> accounts) {
                return Promise.forValue(accounts.get(0));
            }
        });
        // Blocks until home() settles, so the session is ready before the test continues.
        await(ItvSession.getInstance().home());
    }

    /** Waits for the promise, running the main looper meanwhile. */
    @SuppressWarnings("unchecked")
    private static <T> T await(Promise<T> promise) throws Exception {
        final AtomicReference<Object[]> result = new AtomicReference<>();
        // The callback stores value and error together; result stays null until it fires, which
        // ends the loop below.
        promise.subscribe((value, error) -> result.set(new Object[] {value, error}));
        // Gives the promise 10 seconds before the assertion fails.
        long deadline = System.currentTimeMillis() + 10000;
        while (result.get() == null) {
            assertTrue("timed out waiting for " + promise, System.currentTimeMillis() < deadline);
            // Runs queued main-looper tasks, where the promise callbacks arrive; the short sleep
            // leaves time for server threads.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // A failed promise is rethrown, so the test fails with its cause.
        if (result.get()[1] != null) {
            throw (Exception) result.get()[1];
        }
        return (T) result.get()[0];
    }

    @Test
    public void boughtAssetShowsItsDetailsAndPlaysItsFile() throws Exception {
        ItvVodAssetObject asset = (ItvVodAssetObject) new ItvJSONParser<>(ItvObject.class).parse(json("asset.json"));

        assertEquals("Deep Blue", asset.getTitle());
        // The asset is not episodic, so its episode title is expected to equal its title.
        assertEquals("Deep Blue", asset.getEpisodeTitle());
        assertEquals("2021", asset.getYear());
        assertEquals(5700, asset.getDuration());
        assertFalse(asset.isEpisodic());
        assertTrue(asset.isDownloadAllowed());
        assertTrue(asset.isPurchased());
        assertFalse(asset.isFree());
        assertEquals("vod-800", asset.getPlayableId());
        assertEquals("http://cdn.example/800.m3u8", asset.getDefaultPlayableResource().getPlaybackUrl());
        assertTrue(asset.hasAppProtocolResource());
        // No third-party match, because setUp's apps list is empty.
        assertFalse(asset.hasThirdPartyAppMatch());
        assertTrue(asset.isTechnicallyPlayable());
    }

    @Test
    public void bundleJoinsItsVodIdsAndPlaysThroughItsPlayable() throws Exception {
        ItvVodBundleObject bundle = new ItvJSONParser<>(ItvVodBundleObject.class).parse(json("bundle.json"));
        ItvVodAssetObject asset = (ItvVodAssetObject) new ItvJSONParser<>(ItvObject.class).parse(json("asset.json"));

        assertEquals("Ocean Pack", bundle.getTitle());
        // The sub-object id joins the bundle's resource ids with commas, in fixture order.
        assertEquals("res-800,res-801", bundle.getAnalyticsSubObjectId());
        assertEquals("bundle-5", bundle.getPlayableId());
        assertFalse(bundle.isFree());
        // Playback goes through the asset set here: the bundle's default resource is the asset's
        // HLS file.
        bundle.setPlayable(asset);
        assertEquals("http://cdn.example/800.m3u8", bundle.getDefaultPlayableResource().getPlaybackUrl());
    }

    /**
     * These checks need no login or server: (1,1), the last episode of the second season, has no
     * next one, and (0,0) has no previous one.
     */
    @Test
    public void everyEpisodeButTheSeriesLastHasANextOne() {
        assertTrue(episode(0, 1).hasNextEpisode());
        assertTrue(episode(0, 2).hasNextEpisode());
        assertTrue(episode(1, 0).hasNextEpisode());
        assertFalse(episode(1, 1).hasNextEpisode());
        assertFalse(episode(0, 0).hasPrevEpisode());
        assertTrue(episode(1, 0).hasPrevEpisode());
    }

    @Test
    public void adjacentEpisodesAreFoundInTheNeighbouringSeasons() throws Exception {
        // Login is needed because crossing into a neighbouring season fetches it from the server.
        logIn();

        assertEquals(episode(0, 1), await(episode(0, 0).getAdjacentEpisode(1)));
        // The offset counts across seasons: (0,1) plus 1 is (0,2), the first season's last, and
        // plus 2 is (1,0).
        assertEquals(episode(1, 0), await(episode(0, 1).getAdjacentEpisode(2)));
        assertEquals(episode(1, 1), await(episode(0, 2).getAdjacentEpisode(2)));
        assertEquals(episode(0, 1), await(episode(1, 0).getAdjacentEpisode(-2)));
        // Backward works the same way: (1,1) minus 1 is (1,0), and minus 2 is (0,2).
        assertEquals(episode(0, 2), await(episode(1, 1).getAdjacentEpisode(-2)));
    }

    @Test
    public void assetOfAnAppsProviderIsPlayableInTheApp() throws Exception {
        // Replaces the empty apps list with one app item whose tvnProviderId is "prov-9", and
        // registers it before logging in.
        server.addHandler("/apps/vod", request -> new JSONObject().put("items", new JSONArray().put(new JSONObject()
                .put("contentType", "APP_LIBRARY_ITEM").put("uri", "/apps/partner").put("title", "Partner TV")
                .put("tvnProviderId", "prov-9"))));
        logIn();
        JSONObject assetJson = json("asset.json").put("tvnProviderId", "prov-9");
        // Without rentId the asset is expected not to count as purchased, so playability has to
        // come from the app match.
        assetJson.remove("rentId");

        ItvVodAssetObject asset = (ItvVodAssetObject) new ItvJSONParser<>(ItvObject.class).parse(assetJson);

        assertFalse(asset.isPurchased());
        assertTrue(asset.hasThirdPartyAppMatch());
        assertEquals("Partner TV", asset.getAppForRedirection().getTitle());
        assertTrue(asset.isTechnicallyPlayable());
        // The unchanged fixture has no provider id, so no app is found for redirection.
        assertNull(((ItvVodAssetObject) new ItvJSONParser<>(ItvObject.class).parse(json("asset.json")))
                .getAppForRedirection());
    }
}
