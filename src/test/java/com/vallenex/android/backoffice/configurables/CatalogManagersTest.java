/*
 * Logs in against a local ContentServer and walks the catalogue through the ManagerHolder. The
 * tests cover configManager navigation, pages and stripes; on-demand paging; a genre filter
 * stripe; a series' seasons and the next episode given by edge; and search with GroupPager
 * dropping empty stripes. setUp logs in with no account selected and keeps the managers for every
 * test. Most content arrives through paging promises that await resolves while idling the main
 * looper, and titles() flattens the results to titles for list comparisons.
 */
package com.vallenex.android.backoffice.configurables;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvParentObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.vod.ItvVodAssetObject;
import com.vallenex.android.backoffice.vod.ItvVodSeasonObject;
import com.vallenex.android.backoffice.vod.ItvVodSeriesObject;
import com.vallenex.android.backoffice.vod.VodFilterItem;
import com.vallenex.android.backoffice.vod.VodStorefrontManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.utils.async.Promise;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import backoffice.ContentServer;

/**
 * Navigation, the on-demand catalogue and search through the ManagerHolder, against the
 * content-server stand-in (catalog.json).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ItvFusionApp.class)
public class CatalogManagersTest {

    private ContentServer server;
    private ItvSession session;
    private ManagerHolder managers;

    @Before
    public void setUp() throws Exception {
        server = new ContentServer(0, new File(ContentServer.DEFAULT_DATA_FILE));
        server.start();
        session = ItvSession.getInstance();
        final ItvSession.LoginData login = new ItvSession.LoginData(server.getUrl(), "demo@example.com", "demo1234",
                "Living room tablet", SessionDataManager.UsernameType.CVA, true, true, true, false);
        session.setCredentialsProvider(new ItvSession.CredentialsProvider() {
            @Override
            public Promise<ItvSession.LoginData> promiseLoginData(ItvSession s) {
                return Promise.forValue(login);
            }

            @Override
            public Promise<UserAccountObject> promiseSelectAccount(ItvSession.LoginData data, List<UserAccountObject> accounts) {
                return Promise.forValue(null);
            }
        });
        managers = await(session.home());
    }

    @After
    public void tearDown() {
        session.shutdown();
        server.stop();
    }

    @Test
    public void navigationGivesTheItemsWithTheirPagesAndStripes() throws Exception {
        List<NavItem> items = managers.configManager.getNavigation();

        List<String> ids = new ArrayList<>();
        for (NavItem item : items) {
            ids.add(item.id);
        }
        // The navigation order, exactly as configured.
        assertEquals(Arrays.asList("home", "livetv", "movies", "series", "recordings", "downloads"), ids);
        NavItem home = items.get(0);
        assertTrue(home.isHome);
        assertEquals(Stripe.ContentType.EPG, items.get(1).contentType);
        // The live TV item carries EPG content and has no page of its own.
        assertNull(items.get(1).getPage());
        // With these arguments the lookup is expected to return the very same NavItem as index 3,
        // "series".
        assertSame(items.get(3), NavItem.getByContentType(items, false, true, Stripe.ContentType.UNKNOWN));
        assertEquals("My downloads", managers.configManager.getDownloadsItem().getTitle());
        // "kids" is not among the navigation ids, yet getPage still finds it, so pages can exist
        // without a navigation item.
        assertNotNull(managers.configManager.getPage("kids"));

        List<Stripe> stripes = home.getPage().getStripes();
        // The home page has four stripes: a superhero-styled MIXED one first, then new releases,
        // then a favourites stripe at index 2.
        assertEquals(4, stripes.size());
        assertEquals(Stripe.ContentType.MIXED, stripes.get(0).contentType);
        assertTrue(stripes.get(0).style.isSuperhero());
        assertTrue(VodStorefrontManager.isFavoriteStripe(stripes.get(2).category));

        Stripe newReleases = stripes.get(1);
        assertEquals("New releases", newReleases.getTitle());
        assertEquals(StripeButton.Visibility.CONDITIONAL, newReleases.button.visibility);
        assertTrue(newReleases.header.isHeaderItemPresented);
        // The stripe's first page is resolved and compared by title, in order.
        assertEquals(Arrays.asList("City Lights at Night", "Harbour", "Deep Blue"), titles(await(newReleases.category.getPagingPromise())));

        // The featured stripe mixes plain StripeItem entries with StripeItemParent groups.
        List<CommonInfo> featured = await(stripes.get(0).category.getPagingPromise());
        assertTrue(featured.get(0) instanceof StripeItem);
        assertTrue(featured.get(1) instanceof StripeItemParent);
        // promiseTarget() resolves a StripeItem to the content it points at, here "Deep Blue".
        assertEquals("Deep Blue", ((CommonInfo) await(((StripeItem) featured.get(0)).promiseTarget())).getTitle());
    }

    @Test
    public void theCatalogueAndASeriesEpisodesComeBack() throws Exception {
        Stripe movies = managers.configManager.getPage("movies").getStripes().get(0);
        assertEquals(Arrays.asList("Deep Blue", "Mountain Echo", "City Lights at Night"), titles(await(movies.category.getPagingPromise())));

        // Builds a single filter stripe whose only filter item selects the Comedy genre.
        List<ItvParentObject> filtered = Collections.<ItvParentObject>singletonList(new VodStorefrontManager.VodStorefrontFilterStripe(
                "1201", 0, Collections.singletonList(new VodFilterItem("genres.genre:Comedy", "Comedy", 1)), VodStorefrontManager.StripeType.FILTER));
        // buildStripes turns that filter stripe into a Stripe whose category pages only matching
        // titles, here one film.
        Stripe comedies = Stripe.buildStripes(RuntimeEnvironment.getApplication(), filtered, false, false, 20).get(0);
        assertEquals(Collections.singletonList("City Lights at Night"), titles(await(comedies.category.getPagingPromise())));

        Stripe series = managers.configManager.getPage("series-grid").getStripes().get(0);
        CommonInfo listed = await(series.category.getPagingPromise()).get(0);
        // The listed item is resolved through the VOD categories manager to the full series
        // object; the cast fails if it is not a series.
        ItvVodSeriesObject harbour = (ItvVodSeriesObject) session.getVodCategoriesManager().get(listed);
        List<List<String>> episodes = new ArrayList<>();
        for (ItvVodSeasonObject season : harbour.getSeasonsList()) {
            List<String> titles = new ArrayList<>();
            for (ItvVodAssetObject episode : season.getEpisodeList()) {
                titles.add(episode.getEpisodeTitle());
            }
            episodes.add(titles);
        }
        // Two seasons: the first with "Arrival" and "Storm", the second with "Return".
        assertEquals(Arrays.asList(Arrays.asList("Arrival", "Storm"), Collections.singletonList("Return")), episodes);
        ItvVodAssetObject storm = harbour.getSeasonsList().get(0).getEpisodeList().get(1);
        // The episode links back to the same series instance.
        assertSame(harbour, storm.getSeries());
        // "Storm" is the last episode of season one, so binge-watching moves across the season
        // boundary to "Return".
        assertEquals("Return", await(managers.edge.createBingePromise(storm, false)).next.getEpisodeTitle());
    }

    @Test
    public void searchFindsTitlesAndAnUnknownWordFindsNone() throws Exception {
        // "city NIGHT" finds "City Lights at Night", so the query's case is ignored; two
        // searchables come back, the results first.
        List<ItvParentObject> searchables = managers.search.getSearchables("city NIGHT", null);
        assertEquals(2, searchables.size());
        assertTrue(searchables.get(0).getRoot().isSearchable());
        assertEquals(Collections.singletonList("City Lights at Night"), titles(await(searchables.get(0).getPagingPromise())));

        List<ItvParentObject> nothing = managers.search.getSearchables("zebra", null);
        // An unknown word gives empty results, but the list still carries a second entry, the
        // fallback used below.
        assertTrue(await(nothing.get(0).getPagingPromise()).isEmpty());

        // as the search screen does: the empty results drop out, the fallback stripe stays
        List<Stripe> stripes = new ArrayList<>();
        stripes.add(Stripe.buildSearchStripe(nothing.get(0), 0));
        ItvParentObject fallback = nothing.get(1);
        // The fallback stripe is rebuilt from the JSON stored on its root's search stripe object.
        stripes.add(Stripe.parseStripe(fallback.getRoot().searchStripeObject.jsonStripe, session, null));
        GroupPager.GroupPagerPromise group = GroupPager.makePromise(stripes);
        // With empty filtering on, the group drops stripes that have no items once their pages
        // resolve.
        group.setFilterEmptyEnabled(true);
        List<Stripe> shown = await(group);
        // Only the fallback stripe is left, because the "zebra" results were empty.
        assertEquals(1, shown.size());
        assertEquals("Popular right now", shown.get(0).getTitle());
    }

    private static List<String> titles(List<CommonInfo> items) {
        List<String> titles = new ArrayList<>();
        for (CommonInfo item : items) {
            titles.add(item.getTitle());
        }
        return titles;
    }

    /** Waits for the promise, running the main looper meanwhile. */
    @SuppressWarnings("unchecked")
    private static <T> T await(Promise<T> promise) throws Exception {
        // A [value, error] pair is stored, so a null value still counts as arrived; errors are
        // rethrown to the test.
        final AtomicReference<Object[]> result = new AtomicReference<>();
        promise.subscribe(new Promise.Callback<T>() {
            @Override
            public void onResult(T value, Exception error) {
                result.set(new Object[] {value, error});
            }
        });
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
        return (T) result.get()[0];
    }
}
