/*
 * Drives the app through Robolectric as a user would, against a ContentServer that each test
 * starts in setUp and stops in tearDown. One test searches from the toolbar and opens a result's
 * details; one opens the live TV guide on a tablet-sized screen, switches the channel list and
 * tunes by tapping a row; one zaps with vertical swipes over the player. Every test logs in first
 * through the Screens helpers and then polls with waitFor, because the screens fill in from server
 * answers rather than at once.
 */
package com.vallenex.android.itvfusion.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.vallenex.android.itvfusion.devices.Screens.*;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.tv.ChannelListObject;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.SharedMain;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.fragments.LiveTvFragment;
import com.vallenex.android.itvfusion.devices.shared.fragments.SearchFragment;
import com.vallenex.android.itvfusion.devices.shared.fragments.SharedDetailsInfo;
import com.vallenex.android.itvfusion.devices.shared.login.SharedLogin;
import com.vallenex.android.itvfusion.devices.shared.login.TabletLogin;
import com.vallenex.android.itvfusion.devices.shared.players.voplayer.HlsPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backoffice.ContentServer;

/**
 * Search, the live TV guide and zapping as a user goes through them, from the login on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ItvFusionApp.class)
public class SearchGuideJobsTest {

    private ContentServer server;

    @Before
    public void setUp() throws Exception {
        // Built from the default data file each time, so every test starts from the same content.
        server = new ContentServer(0, new File(ContentServer.DEFAULT_DATA_FILE));
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        // Runs after every test, failed or not. settle comes before the session singleton's
        // shutdown so that a login still under way finishes first. The server is stopped last,
        // after the session has been shut down.
        Screens.settle();
        ItvSession.getInstance().shutdown();
        server.stop();
    }

    @Test
    public void searchShowsTheResultsOrTheNoResultMessageAndATapOpensTheDetails() throws Exception {
        // Logs in with the default, phone-sized configuration.
        ActivityController<? extends SharedMain> screen = loginToMain(server.getUrl(), "demo@example.com", "demo1234");
        SharedMain main = screen.get();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // The search item may not be in the toolbar menu yet when the main screen opens, so the
        // test waits for it before tapping.
        waitFor(() -> toolbar.getMenu().findItem(R.id.main_menu_search) != null);
        toolbar.getMenu().performIdentifierAction(R.id.main_menu_search, 0);
        waitFor(() -> main.getCurrentFragmentOrNull() instanceof SearchFragment);
        View page = main.findViewById(R.id.main_fragment_holder);
        // Before any query, the informative text is the only text on the search page.
        assertEquals(List.of(main.getString(R.string.search_informative_text)), texts(page));

        SearchView field = (SearchView) toolbar.getMenu().findItem(R.id.search_menu_item).getActionView();
        // The true argument submits the query, as the keyboard's search key does.
        field.setQuery("city night", true);
        waitFor(() -> texts(page).contains("City Lights at Night"));
        // the on-demand tree's results, then the configured suggestions
        List<String> shown = texts(page);
        // The first shown text is the header of the on-demand results, and the asserts require
        // that section to come before the suggestions.
        assertEquals("On demand", shown.get(0));
        assertTrue(shown.toString(), shown.indexOf("Popular right now") > shown.indexOf("City Lights at Night"));
        // The analytics line holds the search tab's ordinal, the query as typed and the logged-in
        // customer; with the demo account that customer is C1001.
        assertTrue(analytics().contains("search tab=" + ItvFragmentType.SEARCH.ordinal() + " query=city night customer=C1001"));

        // nothing found and no suggestions either
        server.addHandler("/vod/category/popular", request -> new JSONObject().put("items", new JSONArray()).put("total", 0));
        // With the popular category answering an empty list (total 0), "zebra" has neither results
        // nor suggestions. The page must then show only the no-results message, which is built
        // with the query as its argument.
        field.setQuery("zebra", true);
        String none = main.getString(R.string.search_no_results, "zebra");
        waitFor(() -> texts(page).contains(none));
        assertEquals(List.of(none), texts(page));

        field.setQuery("city night", true);
        // The result is found by the item in its tag rather than by its text. Tapping it must open
        // the details page, which then shows the asset's description.
        waitFor(() -> tagged(page, "City Lights at Night") != null);
        tagged(page, "City Lights at Night").performClick();
        waitFor(() -> main.getCurrentFragmentOrNull() instanceof SharedDetailsInfo);
        waitFor(() -> texts(page).contains("A taxi driver's longest shift."));
        // Closes the main screen in the order Android would (pause, stop, destroy) before tearDown
        // runs.
        screen.pause().stop().destroy();
    }

    @Test
    @Config(qualifiers = "sw600dp-w960dp-h600dp-land")
    public void theGuideShowsTheLineupWithWhatIsOnFollowsTheChannelListAndATapPlays() throws Exception {
        // The guide is checked on a landscape tablet screen, so the login is built as TabletLogin
        // instead of through startLogin, and the main screen is opened from the intent that login
        // starts.
        SharedLogin login = Robolectric.buildActivity(TabletLogin.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        submit(login, server.getUrl(), "demo@example.com", "demo1234");
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        ActivityController<? extends SharedMain> screen = openMain(shadowOf(login).getNextStartedActivity());
        SharedMain main = screen.get();
        RecyclerView list = openGuide(main);
        // each channel with what is on now
        TvChannel[] lineup = ItvSession.getInstance().getEpg().getChannelLineup();
        // The demo lineup fills five rows. The loop compares row i with lineup entry i, so the
        // rows must come in lineup order.
        assertEquals(5, list.getChildCount());
        // Each row must show, in this order, the channel number, the call sign and the title of
        // the programme the EPG has as current for that channel.
        for (int i = 0; i < lineup.length; i++) {
            String now = ItvSession.getInstance().getEpg().getCurrentScheduledProgram(lineup[i]).getTitle();
            assertEquals(List.of(lineup[i].getChannelNumber(), lineup[i].getCallSign(), now), texts(list.getChildAt(i)));
        }

        List<ChannelListObject> lists = new ArrayList<>();
        // The channel lists arrive through a promise. The callback copies them into a local list,
        // and the test waits until something has arrived before picking one.
        ItvSession.getInstance().getEpg().promiseChannelLists().subscribe((value, error) -> lists.addAll(value));
        waitFor(() -> !lists.isEmpty());
        // the main screen's channel-list switch (the phone and tablet screens have no control for it)
        main.setChannelListObject(lists.get(2));
        // The third list (index 2) is Family, with two channels. The wait holds until the guide
        // has shrunk to two rows and the second row shows its three texts.
        waitFor(() -> list.getChildCount() == 2 && texts(list.getChildAt(1)).size() == 3);
        List<String> family = texts(main.findViewById(R.id.main_fragment_holder));
        // The page texts begin with the page title, the list's name and the first row: 101, VNEWS.
        // Index 4 is that row's current programme title and is skipped. Indexes 5 and 6 are the
        // second row's number and call sign, 103 and KIDZ.
        assertEquals(Arrays.asList("Live TV", "Family", "101", "VNEWS"), family.subList(0, 4));
        assertEquals(Arrays.asList("103", "KIDZ"), family.subList(5, 7));

        list.getChildAt(1).performClick();
        waitFor(() -> main.getCurrentPlayback() != null);
        // Tapping the Family list's second row, KIDZ, must play the channel with id 3.
        assertEquals(3, ((TvChannel) main.getCurrentPlayback()).getChannelId());
        screen.pause().stop().destroy();
    }

    @Test
    public void aVerticalFlingOnThePlayerTunesToTheNextOrPreviousChannel() throws Exception {
        ActivityController<? extends SharedMain> screen = loginToMain(server.getUrl(), "demo@example.com", "demo1234");
        SharedMain main = screen.get();
        openGuide(main).getChildAt(0).performClick();
        waitFor(() -> main.getCurrentPlayback() != null);
        assertEquals("VNEWS", ((TvChannel) main.getCurrentPlayback()).getCallSign());

        // A swipe up (dy -300) from VNEWS moves to the next channel, VSPORT. A swipe down (dy 300)
        // goes back to VNEWS.
        zap(main, -300);
        assertEquals("VSPORT", ((TvChannel) main.getCurrentPlayback()).getCallSign());
        zap(main, 300);
        assertEquals("VNEWS", ((TvChannel) main.getCurrentPlayback()).getCallSign());
        // down from the first goes round to the last
        zap(main, 300);
        // A second swipe down from VNEWS, the first channel, wraps round to AFTER, the last in the
        // lineup.
        assertEquals("AFTER", ((TvChannel) main.getCurrentPlayback()).getCallSign());
        // a zap is not the user's stop: the player still fills the screen
        assertEquals(View.GONE, main.findViewById(R.id.main_fragment_holder).getVisibility());
        screen.pause().stop().destroy();
    }

    private static RecyclerView openGuide(SharedMain main) throws Exception {
        NavigationView drawer = main.findViewById(R.id.drawer_navigation_view);
        // The drawer item is invoked by the id that "livetv".hashCode() gives, so the main screen
        // must have used that same id for its Live TV entry.
        drawer.getMenu().performIdentifierAction("livetv".hashCode(), 0);
        waitFor(() -> main.getCurrentFragmentOrNull() instanceof LiveTvFragment);
        RecyclerView list = main.findViewById(R.id.live_tv_channels);
        // A row counts as bound once it shows its three texts. Waiting on the last child therefore
        // waits for every row laid out so far.
        waitFor(() -> list.getChildCount() > 0 && texts(list.getChildAt(list.getChildCount() - 1)).size() == 3);
        return list;
    }

    /**
     * Once the picture shows (the display makes the player's surface, as a device does), a quick
     * vertical swipe over the player (dy < 0 goes up); waits for another channel.
     */
    private static void zap(SharedMain main, float dy) throws Exception {
        // Kept to compare by reference: the zap is over once getCurrentPlayback returns a
        // different object.
        CommonInfo before = main.getCurrentPlayback();
        waitFor(() -> main.findViewById(R.id.main_player_holder).findViewWithTag("SURFACE") != null);
        SurfaceView surface = main.findViewById(R.id.main_player_holder).findViewWithTag("SURFACE");
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // Each registered callback is told surfaceCreated by hand, as a display would do. The list
        // is copied first, so a callback that adds or removes callbacks while it runs does not
        // disturb the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        HlsPlayer player = (HlsPlayer) main.getPlayer();
        // The swipe is sent only after the player reports that it is playing and is past position
        // 0, so the gesture reaches a running player.
        waitFor(() -> player.isPlaying() && player.getPosition() > 0);

        // The touches go to the parent of the player's view, at its centre.
        View view = (View) main.findViewById(R.id.von_player_parent).getParent();
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        // Down, a move at half the distance, then up at the full distance, 10 ms apart: 300 pixels
        // in 20 ms with no sideways movement makes a fast vertical swipe.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y + dy / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y + dy, 0));
        waitFor(() -> main.getCurrentPlayback() != before);
    }

    /** The view whose tag is the item of that title. */
    private static View tagged(View view, String title) {
        // Matches on the title of the CommonInfo item in a view's tag, not on any shown text. The
        // search is depth first, so the first match in layout order wins.
        if (view.getTag() instanceof CommonInfo && title.equals(((CommonInfo) view.getTag()).getTitle())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = tagged(((ViewGroup) view).getChildAt(i), title);
                if (found != null) {
                    return found;
                }
            }
        }
        // null when no view at or under this one carries that title; the caller's waitFor keeps
        // polling until one does.
        return null;
    }
}
