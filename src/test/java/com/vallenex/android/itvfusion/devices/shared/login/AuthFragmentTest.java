/*
 * Runs the SharedLogin activity under Robolectric, with a ContentServer started before each test
 * and stopped after it. The first test finds the form in R.id.login_flipper and toggles
 * connectivity through onConnectionChanged. It checks that the form's widgets follow that state,
 * then replaces the form and checks that the old form no longer reacts. The second test writes a
 * remembered login into the login preferences before the activity is built, so the activity finds
 * it during setup and starts signing in. tearDown settles Screens and shuts down the shared
 * ItvSession before stopping the server.
 */
package com.vallenex.android.itvfusion.devices.shared.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvSession;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.Screens;
import com.vallenex.android.utils.LayoutUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import backoffice.ContentServer;

/**
 * A login form is SharedLogin's login listener while it is attached: the login screen disables
 * it while offline and enables it again, and stops telling it once the form is gone. A form
 * started with a stored login to resume logs in by itself.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ItvFusionApp.class)
public class AuthFragmentTest {

    private ContentServer server;

    @Before
    public void setUp() throws Exception {
        // The server gets port argument 0 and the default data file; tests reach it only through
        // getUrl(), never through a fixed address.
        server = new ContentServer(0, new File(ContentServer.DEFAULT_DATA_FILE));
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        Screens.settle();
        ItvSession.getInstance().shutdown();
        server.stop();
    }

    @Test
    public void theShownFormIsTheLoginListenerUntilItIsReplaced() {
        ActivityController<SharedLogin> controller = Robolectric.buildActivity(SharedLogin.class);
        // The theme goes on the not yet created activity, because setup() runs onCreate, which
        // inflates the layout under that theme.
        controller.get().setTheme(R.style.CustomLoginActivityTheme);
        SharedLogin login = controller.setup().get();
        // Idling the main looper runs any posted fragment work, so findFragmentById sees the form
        // that setup added.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment form = login.getSupportFragmentManager().findFragmentById(R.id.login_flipper);
        assertTrue(form instanceof UserPassAuthFragment);
        View loginButton = form.requireView().findViewById(R.id.login_button);

        // Going offline must disable both the login button and the user field of the attached
        // form.
        login.onConnectionChanged(false);
        assertFalse(loginButton.isEnabled());
        assertFalse(form.requireView().findViewById(R.id.login_user).isEnabled());
        login.onConnectionChanged(true);
        assertTrue(loginButton.isEnabled());

        // commitNow performs the replacement at once, so the old form is already detached when
        // onConnectionChanged runs next.
        login.getSupportFragmentManager().beginTransaction().replace(R.id.login_flipper, new Fragment()).commitNow();
        // Dialogs shown so far are counted first, so the check below compares against this
        // baseline rather than against zero.
        int dialogs = ShadowDialog.getShownDialogs().size();
        login.onConnectionChanged(false);
        // no listener: no offline alert and the old form is left alone
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        // The detached form got no offline call, so its button keeps the enabled state from the
        // earlier online call.
        assertTrue(loginButton.isEnabled());
    }

    @Test
    public void aFormStartedWithAStoredLoginLogsInByItself() {
        // a phone, as the login screen will find (an earlier test may have left a tablet's layout)
        LayoutUtils.initialize(ItvFusionApp.getInstance(), ItvFusionApp.getInstance().getResources().getDisplayMetrics(), false, null);
        // The preference file is named by SharedLogin.getLoginClassName(). commit() writes
        // synchronously, so the stored login exists before setup() reads it.
        ItvFusionApp.getInstance().getSharedPreferences(SharedLogin.getLoginClassName(), Context.MODE_PRIVATE).edit()
                .putString("server_url", server.getUrl())
                .putString("username", "demo@example.com")
                .putString("password", "demo1234")
                .putBoolean("remember_me", true)
                .putBoolean("LOGGED_IN", true)
                .commit();
        ActivityController<SharedLogin> controller = Robolectric.buildActivity(SharedLogin.class);
        controller.get().setTheme(R.style.CustomLoginActivityTheme);
        SharedLogin login = controller.setup().get();

        // A resumed login shows its progress as a ProgressDialog whose message is the logging_in
        // string.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        assertTrue(progress.isShowing());
        assertEquals(login.getString(R.string.logging_in), shadowOf((ProgressDialog) progress).getMessage().toString());
        // The home promise of the shared session is running, which shows the form began logging in
        // without any tap.
        assertTrue(ItvSession.getInstance().home().isRunning());
    }
}
