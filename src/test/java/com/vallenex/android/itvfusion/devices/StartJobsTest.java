/*
 * Checks the app's start with Robolectric, each test against its own ContentServer. The launch
 * activity must pass the NFC tag's records and other launch extras on to the login screen. The
 * login form must answer each missing field, and a refused password, with a dialog. A phone login
 * must open the phone main screen with its drawer and home page, and logout must return to the
 * form. A tablet login must open the tablet main screen, which keeps its player and downloads
 * through a rotation.
 */
package com.vallenex.android.itvfusion.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.vallenex.android.itvfusion.devices.Screens.*;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;

import com.google.android.material.navigation.NavigationView;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvSession;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.SharedMain;
import com.vallenex.android.itvfusion.devices.shared.fragments.SharedFragment;
import com.vallenex.android.itvfusion.devices.shared.login.SharedLogin;
import com.vallenex.android.itvfusion.devices.shared.login.TabletLogin;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import backoffice.ContentServer;

/**
 * The app's start as a user goes through it: the launch screen opens the login screen, the login
 * form checks its fields and logs in against the content-server stand-in, the main screen shows
 * the server's navigation and home page, and logout goes back to the login form.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ItvFusionApp.class)
public class StartJobsTest {

    private ContentServer server;

    @Before
    public void setUp() throws Exception {
        // A fresh server from the default data file for every test.
        server = new ContentServer(0, new File(ContentServer.DEFAULT_DATA_FILE));
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        // Same order as the other screen tests: settle, then the session singleton's shutdown,
        // then the server, so nothing from one test's login carries into the next.
        Screens.settle();
        ItvSession.getInstance().shutdown();
        server.stop();
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void launchOpensTheTabletLoginPassingOnNfcDataAndTheMessage() {
        // Four text/plain records. The asserts below read the second, third and fourth as the
        // customer, URI and position extras, so their order on the tag matters.
        NdefMessage tag = new NdefMessage(new NdefRecord[] {record("true"), record("C1"), record("live/1"), record("42")});
        Intent launch = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {tag})
                .putExtra("MESSAGE_ID", 7);
        // Under the sw600dp qualifier the launch must start the tablet login.
        Initializer initializer = Robolectric.buildActivity(Initializer.class, launch).setup().get();

        Intent login = shadowOf(initializer).getNextStartedActivity();
        assertEquals(TabletLogin.class.getName(), login.getComponent().getClassName());
        assertEquals("C1", login.getStringExtra("NFC_CUSTOMER"));
        assertEquals("live/1", login.getStringExtra("NFC_URI"));
        assertEquals("42", login.getStringExtra("NFC_POSITION"));
        // MESSAGE_ID must reach the login screen unchanged, as an int.
        assertEquals(7, login.getIntExtra("MESSAGE_ID", 0));
        // The launch activity must finish itself once it has started the login.
        assertTrue(initializer.isFinishing());

        Bundle media = new Bundle();
        media.putString("contentId", "m1");
        // A launch with a media bundle and no NFC action: the bundle must be handed on whole, and
        // no NFC extra may appear.
        initializer = Robolectric.buildActivity(Initializer.class, new Intent().putExtra("media", media)).setup().get();
        login = shadowOf(initializer).getNextStartedActivity();
        assertEquals("m1", login.getBundleExtra("media").getString("contentId"));
        assertTrue(!login.hasExtra("NFC_CUSTOMER"));
    }

    @Test
    public void theLoginFormShowsWhatIsMissingOrWhatTheServerRefused() throws Exception {
        SharedLogin login = startLogin();
        // Each empty field gets its own alert, checked in the order server, user, password.
        submit(login, "", "demo@example.com", "demo1234");
        assertEquals(login.getString(R.string.login_alert_server_not_provided_msg), dialogMessage());
        submit(login, server.getUrl(), "", "demo1234");
        assertEquals(login.getString(R.string.login_alert_ext_acc_not_provided_msg), dialogMessage());
        submit(login, server.getUrl(), "demo@example.com", "");
        assertEquals(login.getString(R.string.login_alert_password_not_provided_msg), dialogMessage());

        // With every field filled, a wrong password goes to the server. The wait lasts until the
        // progress dialog has been replaced by another dialog.
        submit(login, server.getUrl(), "demo@example.com", "wrong");
        waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                && !login.getString(R.string.login_alert_ext_acc_not_provided_msg).equals(dialogMessage()));
        // The refusal text is looked for among all the dialog's texts, and no screen may have been
        // started.
        assertTrue(dialogTexts().toString(), dialogTexts().contains(login.getString(R.string.wrong_credentials)));
        assertTrue(shadowOf(login).getNextStartedActivity() == null);
    }

    @Test
    public void loginOpensTheMainScreenWithTheServersNavigationAndLogoutAsksAgain() throws Exception {
        SharedLogin login = startLogin();
        // With no qualifiers, the login must start the phone MainActivity.
        submit(login, server.getUrl(), "demo@example.com", "demo1234");
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(com.vallenex.android.itvfusion.devices.phones.MainActivity.class.getName(), intent.getComponent().getClassName());

        SharedMain main = Robolectric.buildActivity(com.vallenex.android.itvfusion.devices.phones.MainActivity.class, intent).setup().get();
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_holder) instanceof SharedFragment);
        waitFor(() -> texts(main.findViewById(R.id.main_fragment_holder)).contains("New releases"));
        Menu drawer = ((NavigationView) main.findViewById(R.id.drawer_navigation_view)).getMenu();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < drawer.size(); i++) {
            items.add(String.valueOf(drawer.getItem(i).getTitle()));
        }
        // Only the presence of these titles is checked; the drawer may hold other entries and list
        // them in any order.
        assertTrue(items.toString(), items.containsAll(List.of("Home", "Live TV", "Movies", "Series", "Recordings")));
        // the home page's stripes with the server's content (each stripe's items come in on their own)
        waitFor(() -> texts(main.findViewById(R.id.main_fragment_holder)).containsAll(List.of("Featured", "New releases", "City Lights at Night", "Harbour")));

        main.logout();
        // Logout must start the login screen, which is then built from that intent to check what
        // it shows.
        Intent back = shadowOf(main).getNextStartedActivity();
        assertEquals(SharedLogin.class.getName(), back.getComponent().getClassName());
        Activity again = Robolectric.buildActivity(SharedLogin.class, back).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // the form again (filled with the remembered login), and no login of its own
        assertTrue(again.findViewById(R.id.login_button).isShown());
        // The relaunched form must show its button, leave the session's home request idle and
        // start no activity of its own.
        assertTrue(!ItvSession.getInstance().home().isRunning());
        assertTrue(shadowOf(again).getNextStartedActivity() == null);
    }

    @Test
    @Config(qualifiers = "sw600dp-w960dp-h600dp-land")
    public void loginOnATabletOpensTheTabletMainScreen() throws Exception {
        // On a landscape tablet, the TabletLogin is built directly and must start the tablet
        // MainActivity.
        SharedLogin login = Robolectric.buildActivity(TabletLogin.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        submit(login, server.getUrl(), "demo@example.com", "demo1234");
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(com.vallenex.android.itvfusion.devices.tablets.MainActivity.class.getName(), intent.getComponent().getClassName());

        ActivityController<com.vallenex.android.itvfusion.devices.tablets.MainActivity> screen =
                Robolectric.buildActivity(com.vallenex.android.itvfusion.devices.tablets.MainActivity.class, intent).setup();
        SharedMain main = screen.get();
        waitFor(() -> texts(main.findViewById(R.id.main_fragment_holder)).contains("New releases"));
        Menu drawer = ((NavigationView) main.findViewById(R.id.drawer_navigation_view)).getMenu();
        // The tablet drawer's first entry must be Home.
        assertEquals("Home", String.valueOf(drawer.getItem(0).getTitle()));
        // turned, the screen stays as it is, with its player and its downloads
        RuntimeEnvironment.setQualifiers("+port");
        // The "+port" qualifier turns the screen, and configurationChange returns the activity
        // after the change. Its player and download manager must both still be set.
        SharedMain turned = screen.configurationChange().get();
        assertTrue(turned.getPlayer() != null && turned.getDownloadManager() != null);
        // leaving the screen releases what it started (the set-top-box and tracking managers)
        screen.pause().stop().destroy();
    }

    /**
     * Wraps the string as a text/plain MIME record with a UTF-8 payload, the form the tag above
     * gives its four values in.
     */
    private static NdefRecord record(String payload) {
        return NdefRecord.createMime("text/plain", payload.getBytes(StandardCharsets.UTF_8));
    }
}
