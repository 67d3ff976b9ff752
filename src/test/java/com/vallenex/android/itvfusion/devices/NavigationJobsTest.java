/*
 * Drives the main screen after login against a local content server, one fresh server per test,
 * and asserts what the drawer, the fragment holder and the dialogs show. Each test reaches a
 * SharedMain through start or the Screens login helpers, and the screen, main and holder fields
 * then carry it through the test's helpers. The helpers read the drawer menu for shown titles, act
 * on an item by its title, walk the visible view tree for texts, and work the most recent dialog.
 * Teardown settles, destroys the current screen, shuts the session down and stops the server, in
 * that order.
 */
package com.vallenex.android.itvfusion.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.vallenex.android.itvfusion.devices.Screens.*;

import android.content.*;
import android.net.*;
import android.os.Looper;
import android.view.*;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvSession;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.phones.fragments.RemoteControlFragment;
import com.vallenex.android.itvfusion.devices.shared.SharedMain;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.downloads.DownloadsFragment;
import com.vallenex.android.itvfusion.devices.shared.fragments.*;
import com.vallenex.android.itvfusion.devices.shared.login.SharedLogin;
import com.vallenex.android.itvfusion.devices.shared.utils.AppUtils;
import com.vallenex.android.toktv.TokTvWrapper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import backoffice.ContentServer;

/**
 * The main screen's navigation after login: drawer and pages, stripes, parental control,
 * link-outs, offline, no service, settings, a server resync. nav@example.com has every service
 * the drawer has items for, demo@example.com fewer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ItvFusionApp.class)
public class NavigationJobsTest {

    /**
     * Its address is read back through getUrl, so no test writes one out.
     */
    private ContentServer server;
    /**
     * The current main-screen controller; tearDown destroys only this one, so a test that replaces
     * it destroys the old one first, as the settings and resync tests do.
     */
    private ActivityController<? extends SharedMain> screen;
    /**
     * The activity of screen, reassigned with it; page, type, shownItems and open all read it.
     */
    private SharedMain main;
    /**
     * The main fragment holder of main; shown(holder) and tap search only under it, so dialog and
     * drawer texts are not found there, and it must be looked up again whenever main changes.
     */
    private View holder;

    @Before
    public void setUp() throws Exception {
        // Each test builds its own instance, so data edits such as the resync test's stay with
        // that server.
        server = new ContentServer(0, new File(ContentServer.DEFAULT_DATA_FILE));
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        Screens.settle();
        // Null when a test never reached a main screen.
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        // The session is shared through getInstance, so it is shut down to keep one test's login
        // out of the next.
        ItvSession.getInstance().shutdown();
        server.stop();
    }

    /**
     * Logs in and keeps the controller, activity and fragment holder, so the test begins on the
     * main screen's first page.
     */
    private void start(String user, String password) throws Exception {
        screen = loginToMain(server.getUrl(), user, password);
        main = screen.get();
        holder = main.findViewById(R.id.main_fragment_holder);
    }

    @Test
    public void theDrawerListsTheServersItemsAndWhatTheSessionAllowsAndPresentsEachPage() throws Exception {
        start("nav@example.com", "nav1234");
        // no remote control (no box chosen), no account links (no address configured), no guest sign-in
        assertEquals(List.of("Home", "Live TV", "Movies", "Series", "Recordings", "My downloads", "Guide app",
                "Switch to multiscreen", "Unlock", "Settings"), items(false));
        // Each open chooses by title and waits for the page; a title missing from the drawer makes
        // indexOf give -1 and the list's get throw, failing the test at that line.
        open("Live TV", () -> page() instanceof LiveTvFragment);
        open("Movies", () -> type() == ItvFragmentType.VOD_STOREFRONT && shown(holder).contains("All movies"));
        open("Series", () -> page() instanceof VodFilteredListSharedFragment && shown(holder).contains("Harbour"));
        open("Recordings", () -> type() == ItvFragmentType.RECORDINGS);
        open("My downloads", () -> page() instanceof DownloadsFragment);
        open("Settings", () -> page() instanceof SettingsFragment);
        open("Home", () -> type() == ItvFragmentType.RECOMMENDATIONS);
        // a link-out: the server's app opens in the browser at its address
        open("Guide app", () -> shadowOf(main).peekNextStartedActivity() != null);
        // The wait only peeked at the started intent; this call takes it from the queue.
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://guide.example.com/open?source=NavPanelItem", web.getDataString());
        // This item brings up a confirmation dialog rather than a page, so the wait compares the
        // dialog's message with the resource string.
        open("Switch to multiscreen", () -> main.getString(R.string.confirmation_mse).equals(dialogMessage()));
    }

    @Test
    public void aStripeShowsTheServersItemsShowAllTheWholeListATapTheDetails() throws Exception {
        start("demo@example.com", "demo1234");
        // Waits for the stripe's title, two items and its show-all text before tapping.
        waitFor(() -> shown(holder).containsAll(List.of("New releases", "City Lights at Night", "Harbour", "All new")));
        // the row shows two of the category's three items; "All new" opens all of them
        tap("All new");
        // Three items here against the row's two: the full list holds every item of the category.
        waitFor(() -> page() instanceof VodFilteredListSharedFragment
                && ((RecyclerView) main.findViewById(R.id.vod_filtered_list)).getAdapter().getItemCount() == 3);
        // Back returns to the stripes; the wait keeps the next tap from running before their texts
        // are shown again.
        main.onBackPressed();
        // The tap finds the title's text view and clicks the nearest ancestor that has a click
        // listener.
        waitFor(() -> shown(holder).contains("City Lights at Night"));
        tap("City Lights at Night");
        waitFor(() -> page() instanceof SharedDetailsInfo && shown(holder).contains("A taxi driver's longest shift."));

        // no parental control, Chromecast or apps for this customer; remote control once a box is chosen
        assertEquals(List.of("Home", "Live TV", "Movies", "Series", "Recordings", "My downloads", "Settings"), items(false));
        // The remote control item needs a chosen box, so the test waits for the three multiscreen
        // devices before opening the chooser.
        waitFor(() -> main.getMseDevices().size() == 3);
        main.showMse();
        latest().getListView().performItemClick(null, 1, 1); // "Living room box"
        // Opened by its resource title, since the item is added only after the choice.
        open(main.getString(R.string.remote_controller), () -> page() instanceof RemoteControlFragment && shown(holder).contains("Living room box"));
    }

    @Test
    public void parentalLocksFromTheDrawerAndOnlyTheRightPinUnlocksRestrictedContent() throws Exception {
        start("nav@example.com", "nav1234");
        String restricted = main.getString(R.string.restricted_content);
        String unlock = main.getString(R.string.unlock);
        // locked at start: the film rated 16 is hidden from this profile (level 12)
        MenuItem parental = shownItems(false).get(8);
        // The page already shows the restricted placeholder, so the wait is met at once and the
        // PIN dialog is the latest.
        open(unlock, () -> shown(holder).contains(restricted));
        // Kept so the same dialog is checked after the wrong and the right PIN.
        AlertDialog pin = latest();
        // its buttons in the accent, which reads on the dark dialog
        assertEquals(main.getColor(R.color.yellow), pin.getButton(AlertDialog.BUTTON_POSITIVE).getCurrentTextColor());
        // A wrong PIN leaves the dialog open, turns the field's hint into the wrong-PIN text and
        // leaves the item's title as it was.
        enterPin("0000");
        assertTrue(pin.isShowing());
        assertEquals(main.getString(R.string.wrong_pin), edit(pin).getHint().toString());
        assertEquals(unlock, parental.getTitle());
        // The right PIN closes the dialog and brings the hidden film's title into the page.
        enterPin("4321");
        assertFalse(pin.isShowing());
        waitFor(() -> shown(holder).contains("City Lights at Night"));
        // Unlocked, the item reads Lock; choosing it locks again with no PIN, and the same
        // MenuItem reads Unlock again.
        open(main.getString(R.string.lock), () -> shown(holder).contains(restricted));
        assertEquals(unlock, parental.getTitle());

        // its details stay hidden; playing it asks for the PIN (after the purchase)
        tap(restricted);
        // The restricted tile still opens its details, which offer Play but keep the title hidden.
        waitFor(() -> page() instanceof SharedDetailsInfo && shown(holder).contains("Play"));
        assertFalse(shown(holder).contains("City Lights at Night"));
        tap("Play");
        // The purchase dialog comes before the PIN; ok confirms it, and then the PIN is asked
        // before any playback starts.
        waitFor(() -> ShadowDialog.getLatestDialog().isShowing() && dialogTexts().contains("Buy"));
        ok();
        waitFor(() -> ShadowDialog.getLatestDialog().isShowing() && dialogTexts().contains(main.getString(R.string.unlock_title)));
        assertFalse(main.isPlaybackActive());
        enterPin("4321");
        waitFor(main::isPlaybackActive);
    }

    @Test
    public void offlineOnlyTheKeptItemsStayAndTheLandingIsTheDownloadsBackOnlineAllReturn() throws Exception {
        start("nav@example.com", "nav1234");
        ConnectivityManager connectivity = main.getSystemService(ConnectivityManager.class);
        // Kept so the network can be restored at the end.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network, the broadcast lets the app's connectivity receiver see the
        // change.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // items(true) drops disabled entries, so an item that stays shown but disabled offline is
        // left out of this list.
        waitFor(() -> items(true).equals(List.of("My downloads", "Unlock", "Settings")));
        assertEquals(main.getString(R.string.offline_mode_configured_no_internet_message), dialogMessage());
        ok();
        // Confirming the offline dialog takes the screen to the downloads page.
        waitFor(() -> page() instanceof DownloadsFragment);
        // a main screen opened offline lands on the downloads
        ActivityController<? extends SharedMain> offline = Robolectric.buildActivity(main.getClass(), main.getIntent()).setup();
        // Reads the second screen's own fragment manager; page() would read main.
        waitFor(() -> offline.get().getSupportFragmentManager().findFragmentById(R.id.main_fragment_holder) instanceof DownloadsFragment);
        // Destroyed here because tearDown handles only screen.
        offline.pause().stop().destroy();

        shadowOf(connectivity).setActiveNetworkInfo(online);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Back online, the enabled count returns to ten, the full list this user has in the first
        // test.
        waitFor(() -> items(true).size() == 10);
    }

    @Test
    public void withoutServiceOrFeatureTheNoServiceScreenShows() throws Exception {
        start("noservice@example.com", "none1234");
        // Checked with no wait: the no-service page is in place as soon as start returns.
        assertTrue(page() instanceof NoServiceFragment);
        assertTrue(shown(holder).contains(main.getString(R.string.no_service_title)));
        waitFor(() -> !main.getSupportActionBar().isShowing());
    }

    @Test
    public void settingsOptionsOfTheSessionTakeEffectAndAboutShowsTheVersions() throws Exception {
        start("nav@example.com", "nav1234");
        open("Settings", () -> page() instanceof SettingsFragment);
        // the decoder choice is off in this build
        assertTrue(shown(holder).containsAll(List.of("About", "Downloads", "Watch together", "Smart highlights")));
        // The decoder setting's title is absent from the whole page.
        assertFalse(shown(holder).contains(main.getString(R.string.pref_player_decoder_type_title)));
        // watch together off: its button leaves the screen
        View content = main.findViewById(android.R.id.content);
        assertEquals(2, Collections.frequency(shown(content), main.getString(R.string.toktv_button)));
        // Turning watch together off clears the user setting and removes one of its two buttons.
        main.findViewById(R.id.toktv_switch).performClick();
        assertFalse(TokTvWrapper.getUserEnabled());
        assertEquals(1, Collections.frequency(shown(content), main.getString(R.string.toktv_button)));
        // Read first so the test expects a flip whatever the starting value.
        boolean highlights = ItvSession.getInstance().isSmartHighlightEnabled();
        main.findViewById(R.id.smart_highlights_switch).performClick();
        assertEquals(!highlights, ItvSession.getInstance().isSmartHighlightEnabled());

        main.findViewById(R.id.download_row).performClick();
        // The download row opens its own settings page; Back returns to the main settings.
        waitFor(() -> type() == ItvFragmentType.SETTINGS_DOWNLOAD && shown(holder).contains(main.getString(R.string.dl_settings_wifi_only)));
        main.onBackPressed();
        waitFor(() -> page() instanceof SettingsFragment);
        main.findViewById(R.id.about_row).performClick();
        waitFor(() -> page() instanceof AboutFragment);
        // The app version and three values from the server data.
        assertTrue(shown(holder).containsAll(List.of(AppUtils.getAppVersion(), "21.0.1", "C4004", "A4001")));

        // switch user to demo, who has no watch together: Settings offers none
        main.findViewById(R.id.drawer_header_user_iv).performClick();
        // The header icon starts the login activity; its intent builds the user chooser.
        ActivityController<SharedLogin> chooser = Robolectric.buildActivity(SharedLogin.class, shadowOf(main).getNextStartedActivity()).setup();
        // The old main screen is destroyed before screen is reassigned below, since tearDown would
        // reach only the new one.
        screen.pause().stop().destroy();
        chooser.get().findViewById(R.id.button2).performClick();
        // Runs the chooser's posted work before the form is filled.
        shadowOf(Looper.getMainLooper()).idle();
        submit(chooser.get(), server.getUrl(), "demo@example.com", "demo1234");
        // openMain takes the intent that leave reads from the finished login.
        main = (screen = openMain(leave(chooser))).get();
        // Refreshed because holder still points into the destroyed screen.
        holder = main.findViewById(R.id.main_fragment_holder);
        open("Settings", () -> page() instanceof SettingsFragment);
        assertFalse(shown(main.findViewById(android.R.id.content)).contains(main.getString(R.string.settings_toktv)));
    }

    @Test
    public void aResyncThatChangesTheServicesRebuildsTheDrawer() throws Exception {
        // Logs in through the form itself; holder stays unset, as this test reads only the drawer.
        ActivityController<SharedLogin> form = Robolectric.buildActivity(SharedLogin.class).setup();
        submit(form.get(), server.getUrl(), "demo@example.com", "demo1234");
        main = (screen = openMain(leave(form))).get();
        assertTrue(items(false).contains("Movies"));
        // the operator takes on-demand off the package; a box of the customer sends the resync
        server.getData().getJSONArray("customers").getJSONObject(0).getJSONObject("followUp")
                .getJSONObject("servicePackages").put("services", new JSONArray().put("LIVE_TV"));
        // An account-wide resync command.
        JSONObject command = new JSONObject().put("type", "resync").put("scope", "ACCOUNT");
        // Sent as box STB-1001-1 to this session's device id, after the server's package for the
        // first customer was cut to live TV only.
        post("/mscs/box/send", new JSONObject().put("box", "STB-1001-1")
                .put("target", ItvSession.getInstance().getSessionData().getDeviceId()).put("command", command));
        waitFor(() -> main.getString(R.string.resync_msg_requiredupdate).equals(dialogMessage()));
        ok();
        // Confirming the resync dialog starts the login again and finishes the main screen.
        Intent login = shadowOf(main).getNextStartedActivity();
        assertTrue(main.isFinishing());
        screen.pause().stop().destroy();
        // the login goes on by itself to a main screen built for the new services
        main = (screen = openMain(leave(Robolectric.buildActivity(SharedLogin.class, login).setup()))).get();
        // Movies and Series are gone with on-demand, and the downloads item reads Downloads.
        assertEquals(List.of("Home", "Live TV", "Recordings", "Downloads", "Settings"), items(false));
    }

    /** Waits for the login to go on to the main screen and leaves it as Android does. */
    private static Intent leave(ActivityController<SharedLogin> login) throws Exception {
        // Waits for the login to finish, reads the activity it started, then destroys it.
        waitFor(login.get()::isFinishing);
        Intent next = shadowOf(login.get()).getNextStartedActivity();
        login.pause().stop().destroy();
        return next;
    }

    /** A request with the session's own token, as the customer's box sends it. */
    private void post(String path, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getUrl() + path).openConnection();
        connection.setDoOutput(true);
        // The session's own authorization header, so the server takes the request as this
        // customer's.
        connection.setRequestProperty("Authorization", ItvSession.getInstance().getEdgeManager().getSessionResult().getAuthorizationHeader().get("Authorization"));
        connection.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        // getResponseCode sends the request; any status but 200 fails the test here.
        assertEquals(200, connection.getResponseCode());
    }

    /** The drawer's shown items (only the enabled ones if asked), in order. */
    private List<MenuItem> shownItems(boolean enabledOnly) {
        Menu menu = ((NavigationView) main.findViewById(R.id.drawer_navigation_view)).getMenu();
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            // A hidden item is always skipped; a shown but disabled one counts only when
            // enabledOnly is false.
            if (menu.getItem(i).isVisible() && (menu.getItem(i).isEnabled() || !enabledOnly)) {
                items.add(menu.getItem(i));
            }
        }
        return items;
    }

    private List<String> items(boolean enabledOnly) {
        // String.valueOf turns a null title into "null" rather than throwing.
        return shownItems(enabledOnly).stream().map(item -> String.valueOf(item.getTitle())).collect(Collectors.toList());
    }

    /** Chooses the drawer item and waits for what it shows. */
    private void open(String title, Callable<Boolean> shown) throws Exception {
        // The index is a position among shown items, the same list items(false) builds, so both
        // lists line up.
        MenuItem item = shownItems(false).get(items(false).indexOf(title));
        ((NavigationView) main.findViewById(R.id.drawer_navigation_view)).getMenu().performIdentifierAction(item.getItemId(), 0);
        // Runs the work the item's action posted before the wait starts.
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(shown);
    }

    private Fragment page() {
        // Null while the holder has no fragment.
        return main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_holder);
    }

    private ItvFragmentType type() {
        // Null for a page that is no SharedFragment, so a comparison with any type is false.
        return page() instanceof SharedFragment ? ((SharedFragment<?>) page()).getType() : null;
    }

    private static AlertDialog latest() {
        // Casts Robolectric's latest dialog; a dialog of another kind throws here.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void ok() {
        // Idles after the click so the dialog's result is handled before the next check.
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static EditText edit(AlertDialog dialog) {
        // The first EditText in the dialog window; get throws when there is none.
        return (EditText) views(dialog.getWindow().getDecorView()).stream().filter(v -> v instanceof EditText).findFirst().get();
    }

    private static void enterPin(String pin) {
        // Always writes into the latest dialog, so the PIN dialog must be the most recent one.
        edit(latest()).setText(pin);
        ok();
    }

    /** Taps the shown text: clicks the nearest clickable view around it. */
    private void tap(String text) {
        View view = views(holder).stream().filter(v -> v instanceof TextView && text.equals(((TextView) v).getText().toString())).findFirst().get();
        // Climbs from the text view to its first ancestor with a click listener, for example a
        // card row holding the title.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        // Runs the click's posted work before the caller waits.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts the user sees under the view. */
    private static List<String> shown(View root) {
        // Only views with text; buttons and edit fields count, as they are TextViews.
        return views(root).stream().filter(v -> v instanceof TextView && ((TextView) v).getText().length() > 0)
                .map(v -> ((TextView) v).getText().toString()).collect(Collectors.toList());
    }

    /** The shown views under the view (all of whose ancestors are shown), in layout order. */
    private static List<View> views(View view) {
        List<View> views = new ArrayList<>();
        // An invisible or gone view drops its whole subtree; the result is depth-first, parent
        // before children.
        if (view.getVisibility() == View.VISIBLE) {
            views.add(view);
            // A view that is not a group adds only itself.
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                views.addAll(views(((ViewGroup) view).getChildAt(i)));
            }
        }
        return views;
    }
}
