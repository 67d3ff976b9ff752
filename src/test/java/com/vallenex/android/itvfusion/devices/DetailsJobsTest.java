/*
 * Drives the details, recording, download and live-player screens under Robolectric the way a user
 * would. Each test starts its own ContentServer and logs in through Screens.loginToMain. It then
 * acts only through what is on screen: drawer items, clickable views found by their text, and
 * items found by their CommonInfo tag. After each action it uses waitFor on the shown texts or the
 * current fragment rather than assuming the screen is ready. The helpers read the fields main and
 * page set in setUp, so they only work after it has run. tearDown undoes setUp in reverse order.
 */
package com.vallenex.android.itvfusion.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.vallenex.android.itvfusion.devices.Screens.*;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvSession;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.SharedMain;
import com.vallenex.android.itvfusion.devices.shared.downloads.DownloadsEpisodesFragment;
import com.vallenex.android.itvfusion.devices.shared.downloads.DownloadsFragment;
import com.vallenex.android.itvfusion.devices.shared.fragments.RecordingOptionFragment;
import com.vallenex.android.itvfusion.devices.shared.fragments.SharedDetailsInfo;
import com.vallenex.android.itvfusion.devices.shared.fragments.StripeFragment;
import com.vallenex.android.itvfusion.devices.shared.players.MinervaPlayer;
import com.vallenex.android.offline.DownloadSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.List;

import backoffice.ContentServer;

/**
 * Details, recordings and downloads as a user reaches them: login, the main screen, a page, the
 * item, against the content-server stand-in (demo: "Evening News" recorded, 3 hours of space;
 * the home page's "Coming up: Deep Oceans" is that programme's next airing).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ItvFusionApp.class)
public class DetailsJobsTest {

    /**
     * A new server per test, reached only through the URL it reports, so no address is fixed in
     * the test.
     */
    private ContentServer server;
    /**
     * Kept so tearDown can run the main activity through pause, stop and destroy.
     */
    private ActivityController<? extends SharedMain> screen;
    private SharedMain main;
    /**
     * The fragment holder that every text and button lookup searches, which keeps drawer and
     * player views out of the matches.
     */
    private View page;

    @Before
    public void setUp() throws Exception {
        server = new ContentServer(0, new File(ContentServer.DEFAULT_DATA_FILE));
        server.start();
        screen = loginToMain(server.getUrl(), "demo@example.com", "demo1234");
        main = screen.get();
        page = main.findViewById(R.id.main_fragment_holder);
    }

    @After
    public void tearDown() throws Exception {
        // Queued work is settled before the activity is destroyed; then the session is shut down
        // and the server stopped last.
        Screens.settle();
        screen.pause().stop().destroy();
        ItvSession.getInstance().shutdown();
        server.stop();
    }

    @Test
    public void aMovieAndASeriesOpenTheirDetails() throws Exception {
        open("Dive in", "A diver finds a city under the sea.");
        // The failure message is the whole text list, so a failing run shows what the page did
        // hold.
        assertTrue(texts(page).toString(), texts(page).containsAll(List.of("Deep Blue", "Play", "Trailer", "Download", "Ana Reyes")));
        // The poster is filled in after the texts appear, so it is waited for separately rather
        // than asserted at once.
        waitFor(() -> ((ImageView) page.findViewById(R.id.details_image)).getDrawable() != null);

        // Back to the home page, where the series' item is found the same way as the movie's.
        main.onBackPressed();
        open("Harbour", "Life in a fishing town.");
        assertTrue(texts(page).toString(), texts(page).containsAll(List.of("Season 1", "Season 2", "Arrival", "Storm")));
        // The season list gets a touch sequence rather than performClick, so its own touch
        // handling chooses the row.
        tap(page.findViewById(R.id.details_seasons), "Season 2");
        // The episode rows follow the chosen season: season 2's "Return" shows and season 1's
        // "Arrival" is gone.
        assertTrue(texts(page).contains("Return") && !texts(page).contains("Arrival"));
        click("Return");
        waitFor(() -> texts(page).contains("Download"));
        // Episode titles read "S<season> E<episode> - <title>", so the first episode of season 2
        // shows as "S2 E1 - Return".
        assertTrue(texts(page).toString(), texts(page).containsAll(List.of("Harbour", "S2 E1 - Return", "Play")));
    }

    @Test
    public void aProgrammeIsRecordedUpToTheQuotaAndItsSeriesCancelled() throws Exception {
        open("Coming up: Deep Oceans", "Life under the sea.");
        // its later airings are its series' episodes
        waitFor(() -> texts(page).containsAll(List.of("S1 E3 - The Abyss", "Play", "Episodes")));
        // Record opens the recording options as a fragment of its own, not as a dialog.
        click("Record");
        waitFor(() -> main.getCurrentFragment() instanceof RecordingOptionFragment && texts(page).contains("Record series"));
        // the series does not fit in the space left, nor in all of it: nothing is deleted or scheduled
        click("Record series");
        // The positive button of this warning leads to a second dialog with the same message,
        // which is why the next wait requires a different dialog object.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && dialogTexts().contains(main.getString(R.string.insufficient_quota)));
        Dialog warning = ShadowDialog.getLatestDialog();
        warning.findViewById(android.R.id.button1).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != warning && dialogTexts().contains(main.getString(R.string.insufficient_quota)));
        // The negative button of the second warning backs out without scheduling anything.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick();
        main.onBackPressed();
        waitFor(() -> main.getCurrentFragment() instanceof SharedDetailsInfo && texts(page).contains("Record"));
        click("Record");
        // The demo's one 30-minute recording already uses 0.5 of the 3 hours.
        waitFor(() -> main.getCurrentFragment() instanceof RecordingOptionFragment && texts(page).containsAll(List.of("Record series", "0.5 of 3 hours used")));
        click("Record");
        // The usage goes from 0.5 to 2.5 hours, so this recording counts 2 hours against the
        // quota.
        waitFor(() -> texts(page).containsAll(List.of("Cancel episode", "Cancel series", "2.5 of 3 hours used")));

        menu("Recordings");
        // the scheduled recordings are the page's last row, which may open below the fold
        RecyclerView rows = page.findViewById(R.id.stripe_fragment_list);
        // The page has three rows; scrolling to the last one gets its views bound, so item() can
        // find the programme.
        waitFor(() -> rows.getAdapter().getItemCount() == 3);
        rows.scrollToPosition(2);
        open("Deep Oceans", "Record");
        click("Record");
        waitFor(() -> texts(page).contains("Cancel series"));
        click("Cancel series");
        // The confirmation text is the formatted string with the programme's title put in,
        // compared in full.
        assertEquals(main.getString(R.string.recording_confirm_delete_series, "Deep Oceans"), dialogMessage());
        assertTrue(dialogTexts().contains(main.getString(R.string.delete_all_unprotected)));
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        // gone, the recording offers nothing more
        waitFor(() -> texts(page).contains("0.5 of 3 hours used") && !texts(page).contains("Cancel series"));
    }

    /**
     * Native graphics mode measures text at real sizes, so the card height check below means
     * something.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aRecordingIsDeletedFromTheRecordingsPage() throws Exception {
        menu("Recordings");
        // (drawn with real text sizes) its card holds the recording's three lines, the length last
        waitFor(() -> item(page, "Evening News") != null);
        View card = item(page, "Evening News");
        TextView length = card.findViewById(R.id.assets_metadata_text);
        assertEquals("30 min", length.getText().toString());
        // The bottom of the length line's text, inside its padding, must lie within the card, so
        // the last of the three lines is not clipped.
        assertTrue(length.getBottom() - length.getPaddingBottom() <= card.getHeight());
        open("Evening News", "The news of the day.");
        // the drawer goes back to the page already made
        menu("Recordings");
        open("Evening News", "The news of the day.");
        click("Record");
        waitFor(() -> texts(page).contains("Delete"));
        click("Delete");
        // Delete asks first; button1 confirms.
        assertEquals(main.getString(R.string.recording_confirm_delete, "Evening News"), dialogMessage());
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        // The 30 minutes are freed, so usage drops from 0.5 to 0 hours.
        waitFor(() -> texts(page).contains("0 of 3 hours used") && !texts(page).contains("Delete"));
        menu("Recordings");
        waitFor(() -> main.getCurrentFragment() instanceof StripeFragment && texts(page).contains("No items"));
        // The recording's card is gone from the page and not just hidden.
        assertNull(item(page, "Evening News"));
    }

    @Test
    public void anEpisodeIsDownloadedListedAndPlayedOffline() throws Exception {
        open("Harbour", "Life in a fishing town.");
        tap(page.findViewById(R.id.details_seasons), "Season 2");
        click("Return");
        waitFor(() -> texts(page).contains("Download"));
        // a mobile network while downloads are on Wi-Fi only, then too little space
        ShadowStatFs.registerStats(main.getFilesDir(), 1000000, 1000000, 1000000);
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        click("Download");
        waitFor(() -> main.getString(R.string.dl_network_type_download_not_allowed).equals(dialogMessage()));
        // its "App settings" opens the download settings
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        // The settings page is a fragment in the same holder, so it is waited for there.
        waitFor(() -> page.findViewById(R.id.download_settings_wifi_only) != null);
        Switch wifiOnly = page.findViewById(R.id.download_settings_wifi_only);
        // Wi-Fi only is on at the start, which is why the mobile network was refused.
        assertTrue(wifiOnly.isChecked());
        wifiOnly.performClick();
        // Flipping the switch writes the setting at once, with no save step.
        assertFalse(DownloadSettings.isWifiOnly(main));
        main.onBackPressed();
        // Two backs: out of the settings, then out of the dialog's path back to the episode's
        // details.
        main.onBackPressed();
        waitFor(() -> main.getCurrentFragment() instanceof SharedDetailsInfo && texts(page).contains("Download"));
        // once told: the page left took its download callbacks with it
        ShadowStatFs.registerStats(main.getFilesDir(), 1000, 10, 10);
        // Counting the shown dialogs lets the next assertion prove that exactly one storage dialog
        // opened.
        int dialogs = ShadowDialog.getShownDialogs().size();
        click("Download");
        waitFor(() -> main.getString(R.string.dl_insufficient_storage_message, "Harbour").equals(dialogMessage()));
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        ShadowDialog.getLatestDialog().dismiss();
        // Space is restored so the third attempt downloads.
        ShadowStatFs.registerStats(main.getFilesDir(), 1000000, 1000000, 1000000);
        click("Download");
        waitFor(() -> texts(page).contains("Delete"));

        menu("My downloads");
        waitFor(() -> main.getCurrentFragment() instanceof DownloadsFragment && texts(page).contains("1 episodes"));
        click("Harbour");
        // The episodes list shows the downloaded file's size.
        waitFor(() -> main.getCurrentFragment() instanceof DownloadsEpisodesFragment && texts(page).contains("164 kB"));
        // With no active network, the play that follows can only use the downloaded file.
        setNetwork(-1);
        click("Harbour");
        waitFor(() -> main.getCurrentFragment() instanceof SharedDetailsInfo && texts(page).contains("Play"));
        click("Play");
        waitFor(() -> main.getPlayer() != null && main.getPlayer().isPlaying());
        // The played URL is a local file URL, not the server's.
        assertTrue(main.getPlayer().getPlaybackCopy().getDefaultPlayableResource().getPlaybackUrl().startsWith("file://"));

        main.onBackPressed();
        click("Delete");
        // Delete on a downloaded episode asks with a fixed message, with no title put in.
        assertEquals(main.getString(R.string.dl_confirm_delete), dialogMessage());
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        // The download manager must hold no items, and the page must offer Download again.
        waitFor(() -> main.getDownloadManager().getItems().isEmpty() && texts(page).contains("Download"));
    }

    @Test
    public void thePlayersOverlayShowsTheProgrammeOnTheChannelPlayed() throws Exception {
        menu("Live TV");
        // The channel button carries three texts once its guide data has loaded; the third is the
        // programme airing now.
        waitFor(() -> button(page, "VNEWS") != null && texts(button(page, "VNEWS")).size() == 3);
        String programme = texts(button(page, "VNEWS")).get(2);
        click("VNEWS");
        MinervaPlayer player = (MinervaPlayer) main.getPlayer();
        waitFor(() -> player.getDetailsOverlay() != null
                && programme.equals(((TextView) player.getDetailsOverlay().findViewById(R.id.title)).getText().toString()));
        TextView title = player.getDetailsOverlay().findViewById(R.id.title);
        // its title shows once, in the theme's info-bar colour, above the details
        assertEquals(0xF2A900, title.getCurrentTextColor() & 0xFFFFFF);
        // The programme title must not be repeated in the details area under the title.
        assertTrue(!texts(main.findViewById(R.id.details_holder)).contains(programme));
    }

    /** Taps the page's item titled {@code title} and waits for its details showing {@code text}. */
    private void open(String title, String text) throws Exception {
        // scroll always returns false, so each poll that misses the item nudges every row right
        // and waits again, until the item shows or waitFor gives up.
        waitFor(() -> item(page, title) != null || scroll(page));
        item(page, title).performClick();
        // The details fragment must be current and must show the expected text, which tells apart
        // the page opened from the one left.
        waitFor(() -> main.getCurrentFragment() instanceof SharedDetailsInfo && texts(page).contains(text));
    }

    /**
     * Fails with the page's texts if no shown, clickable view has the text, or if it is disabled;
     * then runs the main looper until idle so posted work is done on return.
     */
    private void click(String text) {
        View button = button(page, text);
        assertNotNull(text + " in " + texts(page), button);
        assertTrue(button.isEnabled());
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the list's row showing {@code text}, as a finger would. */
    private static void tap(View list, String text) {
        // Only rows that exist as children of the list can be tapped, so a row scrolled out of
        // view is not found.
        for (int i = 0; i < ((ViewGroup) list).getChildCount(); i++) {
            View row = ((ViewGroup) list).getChildAt(i);
            if (texts(row).contains(text)) {
                // The centre of the row in the list's coordinates; a row at left 0 and 300 wide
                // gives x = 150.
                float x = row.getLeft() + row.getWidth() / 2f;
                float y = row.getTop() + row.getHeight() / 2f;
                long now = SystemClock.uptimeMillis();
                list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                // Up at the same point 50 ms after down, so the list reads it as a tap and not a
                // drag.
                list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    /** The deepest shown clickable view showing {@code text}. */
    private static View button(View view, String text) {
        // Children are searched first, so the deepest matching view wins over a clickable
        // container around it.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = button(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        // A view matches only if it is shown, has a click listener and lists the text among its
        // texts.
        return view.isShown() && view.hasOnClickListeners() && texts(view).contains(text) ? view : null;
    }

    /** The shown view of the page's item titled {@code title}. */
    private static View item(View view, String title) {
        // A view that is not VISIBLE hides its whole subtree, so none of it is searched.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Unlike button(), the view is tested before its children, so the outermost clickable view
        // tagged with the title wins.
        if (view.getTag() instanceof CommonInfo && title.equals(((CommonInfo) view.getTag()).getTitle()) && view.hasOnClickListeners()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = item(((ViewGroup) view).getChildAt(i), title);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Scrolls the page's rows on a little, as a finger would; false, to wait on. */
    private static boolean scroll(View view) {
        // Only horizontal RecyclerViews that can still scroll right move, 200 pixels at a time;
        // other views are just walked through.
        if (view instanceof RecyclerView && view.canScrollHorizontally(1)) {
            view.scrollBy(200, 0);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            scroll(((ViewGroup) view).getChildAt(i));
        }
        return false;
    }

    /** Picks the drawer's item titled {@code title}. */
    private void menu(String title) {
        Menu menu = ((NavigationView) main.findViewById(R.id.drawer_navigation_view)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            // contentEquals compares the title's characters whatever CharSequence type the menu
            // item holds.
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                // Runs the item's action as a drawer pick would, then idles the looper so the new
                // page is in place on return.
                menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // An unknown title fails the test at once instead of waiting for a page that will never
        // come.
        throw new AssertionError(title + " not in the drawer");
    }

    /** The active network: Wi-Fi or mobile, none when below 0. */
    private void setNetwork(int type) {
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection; otherwise a connected, available network of
        // the given type, with subtype 0.
        shadowOf(connectivity).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }
}
