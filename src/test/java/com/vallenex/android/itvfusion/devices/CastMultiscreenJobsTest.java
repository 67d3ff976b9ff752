/*
 * Drives the app end to end under Robolectric. Each test starts a local ContentServer, logs in
 * through the login activity and acts on the screens as a user would, then checks the outcome in
 * the Cast RemoteMediaClient, in the player or in the server's own records. The server's records
 * are read back through post, which sends JSON with this device's Authorization header; boxState
 * wraps it for a set-top box. setUp clears the Cast singletons before the server starts, and
 * tearDown settles the screens, clears Cast again, releases StbManager, shuts the session down and
 * stops the server, so no test starts with another test's session or connection. The helpers find
 * fields, buttons and list rows by walking view trees depth first.
 */
package com.vallenex.android.itvfusion.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.vallenex.android.itvfusion.devices.Screens.*;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.Menu;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.material.navigation.NavigationView;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvSession;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.OneSignalNotificationHandler;
import com.vallenex.android.itvfusion.devices.shared.SharedMain;
import com.vallenex.android.itvfusion.devices.shared.cast.CastManager;
import com.vallenex.android.itvfusion.devices.shared.cast.ui.CastControllerActivity;
import com.vallenex.android.itvfusion.devices.shared.login.SharedLogin;
import com.vallenex.android.itvfusion.devices.shared.login.TabletLogin;
import com.vallenex.android.multiscreen.StbManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backoffice.ContentServer;

/**
 * Chromecast, multiscreen, NFC, the push dialog and the theme as a user meets them after login,
 * against the content-server stand-in and the Cast stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ItvFusionApp.class)
public class CastMultiscreenJobsTest {

    /**
     * Created in setUp with port 0; getUrl() gives the base address that both the app's login and
     * post use.
     */
    private ContentServer server;

    @Before
    public void setUp() throws Exception {
        // Runs before the server starts, so a Cast session left by an earlier test cannot reach
        // this test's screens.
        forgetCast();
        server = new ContentServer(0, new File(ContentServer.DEFAULT_DATA_FILE));
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        // Runs first, while the session and the server are still up; the releases that follow
        // depend on nothing left running.
        Screens.settle();
        forgetCast();
        // Multiscreen and session state are static and process-wide, so they are released after
        // every test.
        StbManager.release();
        ItvSession.getInstance().shutdown();
        server.stop();
    }

    @Test
    public void theCastButtonConnectsPlayedItemsLoadOnTheReceiverAndDisconnectingBookmarks() throws Exception {
        // A second device of the same account buys the asset first, so this device logs in to an
        // account that already owns it.
        post(otherPhone("cast@example.com", "cast1234"), "/vod/purchase", new JSONObject().put("uri", "/vod/asset/800"));
        ActivityController<? extends SharedMain> screen = loginToMain(server.getUrl(), "cast@example.com", "cast1234");
        SharedMain main = screen.get();
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.media_route_menu_item).getActionView().performClick();
        // Lets the route chooser opened by the click appear before its list is searched.
        shadowOf(Looper.getMainLooper()).idle();
        pick(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Living room TV");
        waitFor(main::isConnectedOrConnectingToGoogleCast);
        // Held for the rest of the test; later checks read through it what the receiver was given.
        RemoteMediaClient client = CastContext.getSharedInstance(main).getSessionManager().getCurrentCastSession().getRemoteMediaClient();

        // a restricted item (12, the account allows 7) asks for the PIN before it is shown and cast
        View page = main.findViewById(R.id.main_fragment_holder);
        openDrawerItem(main, "Movies");
        waitFor(() -> button(page, "Restricted") != null);
        button(page, "Restricted").performClick();
        waitFor(() -> button(page, "Play") != null);
        button(page, "Play").performClick();
        waitFor(() -> field(ShadowDialog.getLatestDialog().getWindow().getDecorView()) != null);
        // Nothing has been loaded on the receiver while the PIN dialog is open, so casting waits
        // for the PIN.
        assertNull(client.getMediaInfo());
        // Typed into the first EditText found in the dialog's view tree, then confirmed with the
        // positive button.
        field(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText("3579");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> client.getMediaInfo() != null);
        // The uri in the custom data ties the cast item to the purchase made at the start.
        assertEquals("/vod/asset/800", client.getMediaInfo().getCustomData().getString("uri"));

        main.onBackPressed();
        waitFor(() -> button(page, "Mountain Echo") != null);
        button(page, "Mountain Echo").performClick();
        waitFor(() -> button(page, "Play") != null);
        button(page, "Play").performClick();
        // The title check is needed because the restricted item loaded earlier could satisfy a
        // wait on isPlaying alone.
        waitFor(() -> client.isPlaying() && "Mountain Echo".equals(client.getMediaInfo().getMetadata().getString(MediaMetadata.KEY_TITLE)));
        // The content id names the item's stream path on the server.
        assertTrue(client.getMediaInfo().getContentId().endsWith("/media/vod/801.m3u8"));
        // its parental check passes; the mini controller opens the controller, which shows and acts
        waitFor(() -> CastManager.getInstance().getCastParentalStatus() == CastManager.CastParentalStatus.UNLOCKED);
        View mini = main.findViewById(R.id.cast_controller);
        // The mini controller shows the title and the route it casts to, in that order.
        assertEquals(List.of("Mountain Echo", "Casting to Living room TV"), texts(mini));
        mini.performClick();
        // Robolectric records started activities without launching them, so the controller is
        // built from the recorded intent.
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity controller = Robolectric.buildActivity(CastControllerActivity.class, open).setup().get();
        // Advancing the clock by 90 seconds of playback puts the position near 1:30, hence the
        // "01:" prefix checked below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        assertEquals("1:45:00", ((TextView) controller.findViewById(R.id.cast_controller_duration)).getText().toString());
        assertTrue(((TextView) controller.findViewById(R.id.cast_controller_position)).getText().toString().startsWith("01:"));
        // Play/pause and stop must be drawn in different colors.
        assertTrue(color(controller, R.id.cast_controller_play_pause) != color(controller, R.id.cast_controller_stop));
        controller.findViewById(R.id.cast_controller_play_pause).performClick();
        assertTrue(client.isPaused());

        // stop ends the session: the position becomes the bookmark and the details offer to resume
        controller.findViewById(R.id.cast_controller_stop).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Stop both finishes the controller activity and ends the Cast connection.
        assertTrue(controller.isFinishing() && !main.isConnectedOrConnectingToGoogleCast());
        JSONObject bookmark = new JSONObject().put("contentType", "ASSET").put("playableId", "vod-801");
        // Polled until the server's bookmark holds at least 60; playback was paused near 90
        // seconds, so 60 leaves a margin.
        waitFor(() -> post(token(), "/bookmarks/get", bookmark).optInt("position") >= 60);
        main.onBackPressed();
        waitFor(() -> button(page, "Mountain Echo") != null);
        button(page, "Mountain Echo").performClick();
        // The stored bookmark makes the details page offer Resume.
        waitFor(() -> button(page, "Resume") != null);
        // Ends the main screen's lifecycle before tearDown releases the session and the server.
        screen.pause().stop().destroy();
    }

    @Test
    public void aChosenBoxIsRemoteControlledPulledFromAndPushedTo() throws Exception {
        // The account buys asset 801 from another device, so the box item pulled below is owned.
        post(otherPhone("demo@example.com", "demo1234"), "/vod/purchase", new JSONObject().put("uri", "/vod/asset/801"));
        ActivityController<? extends SharedMain> screen = loginToMain(server.getUrl(), "demo@example.com", "demo1234");
        SharedMain main = screen.get();
        chooseScreen(main, "Living room box");
        // The chooser dialog listed both of the account's boxes.
        assertTrue(dialogTexts().containsAll(List.of("Living room box", "Bedroom box")));

        // the remote control: the box's state, a key, and "watch here" pulls its item and position
        openDrawerItem(main, main.getString(R.string.remote_controller));
        View remote = main.findViewById(R.id.main_fragment_holder);
        waitFor(() -> texts(remote).containsAll(List.of("Living room box", "Mountain Echo")));
        assertEquals(Color.WHITE, ((TextView) remote.findViewById(R.id.remote_control_pull)).getCurrentTextColor());
        remote.findViewById(R.id.remote_control_volume_up).performClick();
        // The volume change is checked in the server's record of box STB-1001-1.
        waitFor(() -> boxState("STB-1001-1").optInt("volume") == 50);
        remote.findViewById(R.id.remote_control_pull).performClick();
        // Pull starts the box's item in this device's player; playing supplies the surface the
        // player waits for.
        playing(main);
        assertEquals("/vod/asset/801", main.getPlayer().pullPlayable().getUri());
        // The player takes over the box's position, here at least 600.
        waitFor(() -> main.getPlayer().pullPlayable().getPosition() >= 600);

        // the box stopped, the player's list of boxes taking a push sends the item there
        remote.findViewById(R.id.remote_control_stop).performClick();
        // Stopping removes the content from the box's record.
        waitFor(() -> !boxState("STB-1001-1").has("content"));
        // The player's info control opens the bar that lists the boxes.
        main.findViewById(R.id.main_player_holder).findViewWithTag("info").performClick();
        View scroller = main.findViewById(R.id.mse_bar);
        assertTrue(texts(scroller).containsAll(List.of("Living room box", "Bedroom box")));
        button(scroller, "Living room box").performClick();
        // Tapping a box in the bar pushes the current item to it.
        waitFor(() -> boxState("STB-1001-1").has("content"));
        assertEquals("/vod/asset/801", boxState("STB-1001-1").getJSONObject("content").getString("uri"));

        // a channel played goes to the chosen box, with an address the stand-in resolves
        main.onBackPressed();
        openDrawerItem(main, "Live TV");
        waitFor(() -> button(main.findViewById(R.id.main_fragment_holder), "VNEWS") != null);
        button(main.findViewById(R.id.main_fragment_holder), "VNEWS").performClick();
        // With a box chosen, a channel from Live TV is sent to that box rather than played here.
        waitFor(() -> "Vallen News".equals(boxState("STB-1001-1").getJSONObject("content").getString("title")));
        String channel = boxState("STB-1001-1").getJSONObject("content").getString("uri");
        // The uri handed to the box is a path the server answers with the channel's title.
        assertEquals("Vallen News", post(token(), channel, new JSONObject()).getString("title"));
        screen.pause().stop().destroy();
    }

    /**
     * The qualifiers give a 960 by 600 dp landscape screen with smallest width 600 dp, so the
     * tablet layouts apply.
     */
    @Test
    @Config(qualifiers = "sw600dp-w960dp-h600dp-land")
    public void theDrawerSwitchesCastToMultiscreenAndTheTabletPanelCommandsTheBox() throws Exception {
        SharedLogin login = Robolectric.buildActivity(TabletLogin.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        submit(login, server.getUrl(), "cast@example.com", "cast1234");
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        // The login records the main screen's intent; openMain builds the screen from it.
        ActivityController<? extends SharedMain> screen = openMain(shadowOf(login).getNextStartedActivity());
        openDrawerItem(screen.get(), screen.get().getString(R.string.menu_switch_to_mse));
        // Switching to multiscreen first asks for confirmation in a dialog.
        assertEquals(screen.get().getString(R.string.confirmation_mse), dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After confirming, idling lets the screen come back before it is read again.
        shadowOf(Looper.getMainLooper()).idle();

        // the screen comes back with the set-top boxes in place of the cast button
        SharedMain main = screen.get();
        // In multiscreen mode the toolbar has no Cast route item.
        assertTrue(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.media_route_menu_item) == null);
        chooseScreen(main, "Den box");
        openDrawerItem(main, main.getString(R.string.remote_controller));
        // On this layout the remote control is a panel of the main screen, not a page in the
        // fragment holder.
        View panel = main.findViewById(R.id.main_remote_controller);
        waitFor(() -> texts(panel).containsAll(List.of("Den box", "Deep Blue")));
        panel.findViewById(R.id.remote_control_play_pause).performClick();
        // Play/pause on the panel is checked through the server's record of box STB-3003-1.
        waitFor(() -> boxState("STB-3003-1").optBoolean("paused"));
        screen.pause().stop().destroy();
    }

    @Test
    public void theMainScreenOffersItsItemOverNfcAndAnNfcTagOfTheCustomerStartsIt() throws Exception {
        // Both items are bought from another device, so each NFC hand-off below plays an owned
        // item.
        String other = otherPhone("demo@example.com", "demo1234");
        post(other, "/vod/purchase", new JSONObject().put("uri", "/vod/asset/801"));
        post(other, "/vod/purchase", new JSONObject().put("uri", "/vod/asset/711"));
        // a tag read at launch: the login passes it on and the main screen starts the item there
        Intent launch = new Intent().putExtra("NFC_CUSTOMER", "C1001").putExtra("NFC_URI", "/vod/asset/801").putExtra("NFC_POSITION", "120");
        // The login gets the NFC extras on its launch intent and passes them on to the main
        // screen.
        SharedLogin login = Robolectric.buildActivity(SharedLogin.class, launch).setup().get();
        submit(login, server.getUrl(), "demo@example.com", "demo1234");
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        ActivityController<? extends SharedMain> screen = openMain(shadowOf(login).getNextStartedActivity());
        SharedMain main = screen.get();
        // Playback starts at asset 801 from position 120, as the launch extras give.
        playing(main);
        assertEquals("/vod/asset/801", main.getPlayer().pullPlayable().getUri());
        waitFor(() -> main.getPlayer().pullPlayable().getPosition() >= 120);

        // Called directly, with no NFC event to pass.
        NdefRecord[] offered = main.createNdefMessage(null).getRecords();
        // The first three records are fixed; the fourth, the position, is checked as a lower bound
        // because playback moves on.
        assertEquals(List.of("true", "C1001", "/vod/asset/801"), List.of(payload(offered[0]), payload(offered[1]), payload(offered[2])));
        assertTrue(Integer.parseInt(payload(offered[3])) >= 120);
        // a device hands such a tag to the launcher
        assertEquals(Initializer.class.getName(), main.getPackageManager().resolveActivity(
                new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType(offered[0].toMimeType()), 0).activityInfo.name);

        // a tag of this customer read while the screen is up
        screen.pause().newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES,
                new NdefMessage[] {new NdefMessage(new NdefRecord[] {record("true"), record("C1001"), record("/vod/asset/711"), record("300")})}))
                .resume();
        // A tag of the same customer read while the screen is up switches playback to 711 at
        // position 300.
        playing(main);
        assertEquals("/vod/asset/711", main.getPlayer().pullPlayable().getUri());
        waitFor(() -> main.getPlayer().pullPlayable().getPosition() >= 300);
        screen.pause().stop().destroy();
    }

    @Test
    public void anOpenedPushNotificationShowsItsDialog() throws Exception {
        // opened before the app ran: the login (the launch passes MESSAGE_ID on) shows its message
        int message = R.string.login_msg_nt_max_devices_reached;
        // Only the dialog matters, so the activity is not kept.
        Robolectric.buildActivity(SharedLogin.class, new Intent().putExtra("MESSAGE_ID", message)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RuntimeEnvironment.getApplication().getString(message), dialogMessage());

        // opened while no main screen is up: the next one shows it
        new OneSignalNotificationHandler().notificationOpened(RuntimeEnvironment.getApplication(), "Kick-off", "The match starts at 9");
        shadowOf(Looper.getMainLooper()).idle();
        ActivityController<? extends SharedMain> screen = loginToMain(server.getUrl(), "demo@example.com", "demo1234");
        assertEquals("The match starts at 9", dialogMessage());

        // opened while the main screen is up: its title and message
        new OneSignalNotificationHandler().notificationOpened(screen.get(), "Tonight", "The final, live at 8");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("The final, live at 8", dialogMessage());
        assertTrue(dialogTexts().contains("Tonight"));
        screen.pause().stop().destroy();
    }

    @Test
    public void theThemeOfTheLoginGivesTheLoginScreenItsLogo() throws Exception {
        // Before any login, the logo is not a BitmapDrawable.
        assertTrue(!(((ImageView) startLogin().findViewById(R.id.login_itv_logo)).getDrawable() instanceof BitmapDrawable));
        ActivityController<? extends SharedMain> screen = loginToMain(server.getUrl(), "demo@example.com", "demo1234");
        screen.get().logout();
        // logout records the login's intent; the new login is built from it and now shows a
        // BitmapDrawable logo.
        Activity login = Robolectric.buildActivity(SharedLogin.class, shadowOf(screen.get()).getNextStartedActivity()).setup().get();
        assertTrue(((ImageView) login.findViewById(R.id.login_itv_logo)).getDrawable() instanceof BitmapDrawable);
        screen.pause().stop().destroy();
    }

    /** The Cast stand-in and the media router outlive a test's Android: each test starts them anew. */
    private static void forgetCast() throws Exception {
        // The reflective resets clear the Cast context and MediaRouter's global router, which are
        // static and would otherwise carry a session into the next test.
        CastManager.getInstance().clearInstance();
        for (Field field : new Field[] {CastContext.class.getDeclaredField("instance"), MediaRouter.class.getDeclaredField("sGlobal")}) {
            field.setAccessible(true);
            // Both fields are static, so null serves as the target object and as the new value.
            field.set(null, null);
        }
    }

    /** Lets the display make the player's surface, as a device does, and waits for the picture. */
    private static void playing(SharedMain main) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // Polled until the player has added the SurfaceView tagged SURFACE.
        waitFor(() -> main.findViewById(R.id.main_player_holder).findViewWithTag("SURFACE") != null);
        SurfaceView surface = main.findViewById(R.id.main_player_holder).findViewWithTag("SURFACE");
        // Robolectric makes no real surface, so each registered callback is told by hand that it
        // was created.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // The callbacks are copied first, because one may add or remove callbacks while it runs,
        // which would break iteration over the live list.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        // The player counts as playing only when it also holds a playable.
        waitFor(() -> main.getPlayer().isPlaying() && main.getPlayer().pullPlayable() != null);
    }

    /** Picks the screen that plays in the toolbar's multiscreen list. */
    private static void chooseScreen(SharedMain main, String name) throws Exception {
        Menu toolbar = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        // Polled because the multiscreen item may be added after the screen opens.
        waitFor(() -> toolbar.findItem(R.id.main_menu_mse_list) != null);
        main.onOptionsItemSelected(toolbar.findItem(R.id.main_menu_mse_list));
        shadowOf(Looper.getMainLooper()).idle();
        pick(ShadowDialog.getLatestDialog().getWindow().getDecorView(), name);
        // The companion device must now be the one picked by name.
        assertEquals(name, main.getCompanionDevice().getName());
    }

    /**
     * Depth first, children before the view itself; returns the first EditText found, or null when
     * the tree holds none.
     */
    private static EditText field(View view) {
        // The loop condition also handles views that are not groups, so a leaf goes straight to
        // the instanceof test.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = field(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return view instanceof EditText ? (EditText) view : null;
    }

    private static void openDrawerItem(SharedMain main, String title) {
        Menu drawer = ((NavigationView) main.findViewById(R.id.drawer_navigation_view)).getMenu();
        for (int i = 0; i < drawer.size(); i++) {
            // contentEquals because titles are CharSequences; every item with the title is acted
            // on, not only the first.
            if (title.contentEquals(drawer.getItem(i).getTitle())) {
                drawer.performIdentifierAction(drawer.getItem(i).getItemId(), 0);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the row reading {@code text} of the list under the view. */
    private static boolean pick(View view, String text) {
        // A ListView row is clicked through performItemClick, so the list's item listener fires as
        // it would on a tap.
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                if (button(list.getChildAt(i), text) != null) {
                    // i is the child index, which matches the adapter position only while the list
                    // shows its first row at the top.
                    return list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                }
            }
        }
        // Otherwise the search recurses into every child and stops at the first subtree that made
        // a click.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (pick(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** What the stand-in's box plays and how it is set. */
    private JSONObject boxState(String box) throws Exception {
        // Sends the box id as the target and returns the reply's state object.
        return post(token(), "/mscs/state", new JSONObject().put("target", box)).getJSONObject("state");
    }

    private static String token() {
        // This device's current Authorization header, so the requests act as the logged-in device.
        return ItvSession.getInstance().getEdgeManager().getSessionResult().getAuthorizationHeader().get("Authorization").toString();
    }

    /** A session of the customer's other phone with the stand-in. */
    private String otherPhone(String user, String password) throws Exception {
        // Logs in with no token and auto-provisioning, and returns the new session's token for use
        // as an Authorization value.
        return post(null, "/login", new JSONObject().put("usernameType", "CVA").put("username", user).put("password", password)
                .put("deviceName", "Living room tablet").put("autoProvision", true)).getJSONObject("session").getString("token");
    }

    private JSONObject post(String token, String path, JSONObject body) throws Exception {
        // setDoOutput turns the request into a POST, so reads are posts as well.
        HttpURLConnection request = (HttpURLConnection) new URL(server.getUrl() + path).openConnection();
        request.setDoOutput(true);
        if (token != null) {
            request.setRequestProperty("Authorization", token);
        }
        // The body is written before the reply is read, which sends the request.
        request.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        // getInputStream throws on an error status, so a rejected call fails the test.
        return new JSONObject(new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static NdefRecord record(String payload) {
        // A MIME record of the app's type, the same form that createNdefMessage offers.
        return NdefRecord.createMime("application/com.vallenex.android.itvfusion", payload.getBytes(StandardCharsets.UTF_8));
    }

    private static String payload(NdefRecord record) {
        // Decoded as UTF-8, matching how record encodes payloads.
        return new String(record.getPayload(), StandardCharsets.UTF_8);
    }
}
