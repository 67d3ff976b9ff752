/*
 * Runs the guest variant's login flows against a ContentServer listening on the port of this
 * build's predefined_server string. The server is not started in a setup method: each test starts
 * it when it needs it, so a test can launch the login screen with no server, reach the error
 * screen, and then bring the server up. stopServer clears the field, so tearDown's stop has
 * nothing to do when a test has already stopped the server. Control passes between activities by
 * intents: a test waits for the login screen to start one, opens it with openMain, and destroys
 * the screen it leaves.
 */
package com.vallenex.android.itvfusion.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.vallenex.android.itvfusion.devices.Screens.*;

import android.view.Menu;
import android.view.View;
import android.webkit.WebView;


import com.google.android.material.navigation.NavigationView;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvSession;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.SharedMain;
import com.vallenex.android.itvfusion.devices.shared.login.CognitoAuthFragment;
import com.vallenex.android.itvfusion.devices.shared.login.CognitoAuthLoginFragment;
import com.vallenex.android.itvfusion.devices.shared.login.SharedLogin;
import com.vallenex.android.itvfusion.devices.shared.login.chooser.AnonymousErrorFragment;
import com.vallenex.android.itvfusion.devices.shared.login.chooser.ChooserAuthFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.URI;

import backoffice.ContentServer;

/**
 * The guest variant's login jobs (mvn -Dvariant=guest: a guest token, the content server predefined, web sign-in):
 * the guest start, its error screen, and web sign-in from it and from the guest's drawer. The content-server
 * stand-in runs where the build's predefined_server points.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ItvFusionApp.class)
public class GuestJobsTest {

    /**
     * Null whenever no server is running, which is what stopServer checks.
     */
    private ContentServer server;

    @After
    public void tearDown() throws Exception {
        Screens.settle();
        ItvSession.getInstance().shutdown();
        stopServer();
    }

    @Test
    public void theAppStartsAsAGuestWithNoTyping() throws Exception {
        startServer();
        SharedMain main = guestMain(launch()).get();
        Menu drawer = ((NavigationView) main.findViewById(R.id.drawer_navigation_view)).getMenu();
        // A guest's drawer offers "Sign in" under the sign-in item.
        assertEquals("Sign in", String.valueOf(drawer.findItem(R.id.drawer_menu_sign_in_anonymous).getTitle()));
        // the user picture offers the sign-in, not the switch of users
        main.findViewById(R.id.drawer_header_user_iv).performClick();
        // The sign-in shows inside the main screen; no activity is started, unlike a named user's
        // tap on the same picture.
        waitFor(() -> main.isAnonymousLoginFragment());
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aFailedGuestStartOffersTryAgainAndTheWebSignIn() throws Exception {
        // No server yet, so the guest start fails and the error fragment shows.
        SharedLogin login = launch();
        waitFor(() -> flipper(login) instanceof AnonymousErrorFragment);
        startServer();
        // Maybe later goes to web sign-in, which now has a server to reach.
        login.findViewById(R.id.maybe_later).performClick();
        waitFor(() -> flipper(login) instanceof CognitoAuthFragment && flipper(login).getView() != null);
        WebView page = login.findViewById(R.id.webview);
        // The web page is the URL set in the build's login_cognito_url string.
        assertEquals(login.getString(R.string.login_cognito_url), shadowOf(page).getLastLoadedUrl());
        webSignIn(page, "demo@example.com", "wrong");
        assertEquals("Wrong email or password.", dialogMessage());
        // A wrong password neither starts the home session nor opens the main screen.
        assertTrue(!ItvSession.getInstance().home().isRunning() && shadowOf(login).peekNextStartedActivity() == null);
        webSignIn(page, "demo@example.com", "demo1234");
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        ActivityController<? extends SharedMain> screen = openMain(shadowOf(login).getNextStartedActivity());
        // The right password logs in the demo customer.
        assertEquals("C1001", ItvSession.getInstance().getSessionData().getCustomerId());

        // logged out while the server is away: the guest start fails again, and tries again when it is back
        stopServer();
        screen.get().logout();
        // Logout starts the login screen, which is launched from that intent before the old main
        // screen is destroyed.
        SharedLogin again = launch(shadowOf(screen.get()).getNextStartedActivity());
        screen.pause().stop().destroy();
        waitFor(() -> flipper(again) instanceof AnonymousErrorFragment);
        startServer();
        // Try again with the server back runs the guest start once more; guestMain checks it
        // reaches an anonymous main screen.
        again.findViewById(R.id.try_again).performClick();
        guestMain(again).pause().stop().destroy();
    }

    @Test
    public void theGuestSignsInOnTheWebPageAndChoosesAnAccount() throws Exception {
        startServer();
        ActivityController<? extends SharedMain> screen = guestMain(launch());
        SharedMain main = screen.get();
        View form = signInForm(main);
        // The form's login button opens the web sign-in as a fragment in the main screen.
        form.findViewById(R.id.login_button).performClick();
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_holder) instanceof CognitoAuthLoginFragment);
        webSignIn(main.findViewById(R.id.webview), "family@example.com", "family1234");

        // back at the login screen, which signs in with the page's answer and offers the accounts
        SharedLogin login = launch(shadowOf(main).getNextStartedActivity());
        screen.pause().stop().destroy();
        // The family customer has three accounts, listed as three rows.
        waitFor(() -> flipper(login) instanceof ChooserAuthFragment && list(login).getChildCount() == 3);
        list(login).getChildAt(1).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        openMain(shadowOf(login).getNextStartedActivity()).pause().stop().destroy();
        // The second row is the account A2002.
        assertEquals("A2002", ItvSession.getInstance().getSessionData().getAccountId());
    }

    /** Starts the stand-in where this build's predefined server points. */
    private void startServer() throws Exception {
        // Only the port of the predefined address is used to start the server.
        URI address = URI.create(RuntimeEnvironment.getApplication().getString(R.string.predefined_server));
        server = new ContentServer(address.getPort(), new File(ContentServer.DEFAULT_DATA_FILE));
        server.start();
    }

    private void stopServer() {
        // Safe to call twice: the field is cleared after the first stop.
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** The main screen the login screen opens for the guest session. */
    private static ActivityController<? extends SharedMain> guestMain(SharedLogin login) throws Exception {
        // Waits for the login screen to start the main screen, opens it, and checks that the
        // session is a guest one before returning it.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        ActivityController<? extends SharedMain> screen = openMain(shadowOf(login).getNextStartedActivity());
        assertTrue(ItvSession.getInstance().getSessionData().isAnonymousLogin());
        return screen;
    }
}
