/*
 * Covers the login screen's flows with a new ContentServer for each test, started in setUp and
 * stopped in tearDown. Tests move between SharedLogin and SharedMain by intents: they wait for a
 * screen to start the next one, open it with launch or openMain, and destroy the one left. Changes
 * made through the account chooser are checked in the server's own JSON data through
 * serverAccount, not only on screen. PIN dialogs and account option sheets are always taken as the
 * latest shown dialog, so each is driven right after the click that opens it.
 */
package com.vallenex.android.itvfusion.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.vallenex.android.itvfusion.devices.Screens.*;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvSession;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.SharedMain;
import com.vallenex.android.itvfusion.devices.shared.login.SharedLogin;
import com.vallenex.android.itvfusion.devices.shared.login.chooser.ChooseAvatarFragment;
import com.vallenex.android.itvfusion.devices.shared.login.chooser.ChooserAuthFragment;
import com.vallenex.android.itvfusion.devices.shared.login.chooser.UsernameFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import backoffice.ContentServer;

/**
 * The login screen's other jobs against the content-server stand-in: the account chooser and its
 * profiles, resume and auto-login, logout, switching users, and a guest signing in. (Guest login
 * at start and web sign-in are off in this build: no anonymous_token, username type CVA; the guest variant's
 * GuestJobsTest runs them.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ItvFusionApp.class)
public class LoginJobsTest {

    /**
     * A new server per test, so profile edits made in one test never reach another.
     */
    private ContentServer server;

    @Before
    public void setUp() throws Exception {
        server = new ContentServer(0, new File(ContentServer.DEFAULT_DATA_FILE));
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        // Settles queued work, shuts the session down, then stops the server.
        Screens.settle();
        ItvSession.getInstance().shutdown();
        server.stop();
    }

    @Test
    public void theChooserListsTheAccountsAndLogsTheChosenOneInBehindItsPin() throws Exception {
        SharedLogin login = familyChooser();
        // Accounts are listed in the server's order; names() drops the rows' "more" labels.
        assertEquals(List.of("Parents", "Kids", "Teen"), names(login));
        // enable_profile_management is off in this build
        assertTrue(!login.findViewById(R.id.switch_user_button_manage_profile).isShown());

        list(login).getChildAt(2).performClick();
        // A wrong PIN leaves the dialog's first text reading the wrong-PIN message.
        pin("0000");
        assertEquals(login.getString(R.string.generic_lbl_wrong_pin), dialogTexts().get(0));
        pin("2468");
        // the account's own login runs (no missing-server message)
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        ActivityController<? extends SharedMain> screen = openMain(shadowOf(login).getNextStartedActivity());
        // The third row is account A2003.
        assertEquals("A2003", ItvSession.getInstance().getSessionData().getAccountId());
        screen.pause().stop().destroy();
    }

    @Test
    public void profilesAreAddedRenamedGivenAnAvatarAndDeletedBehindThePin() throws Exception {
        SharedLogin login = familyChooser();
        // add: master PIN, then a name of letters and digits and an avatar
        login.findViewById(R.id.ll_button1).performClick();
        // Adding a profile asks for the master PIN, 1111, not a profile's PIN.
        pin("1111");
        waitFor(() -> flipper(login) instanceof UsernameFragment && flipper(login).getView() != null);
        EditText name = login.findViewById(R.id.et_username);
        // A space makes the name invalid, and the field shows the error as the text changes,
        // before any button is pressed.
        name.setText("Grand ma");
        assertEquals(login.getString(R.string.profiles_msg_er_username_wrong_format),
                String.valueOf(((TextInputLayout) login.findViewById(R.id.til_username)).getError()));
        name.setText("");
        login.findViewById(R.id.ll_button1).performClick();
        // An empty name is only caught on submit, by a dialog rather than the field error.
        assertEquals(login.getString(R.string.error_username_empty), dialogMessage());
        login.findViewById(R.id.avatar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        GridView avatars = login.findViewById(R.id.gv_avatars);
        // six avatars in four columns: the grid is two rows high, so avatars 5 and 6 show too
        int height = avatars.getLayoutParams().height;
        // The grid is measured 1080 wide at exactly its fixed layout height, then laid out, so its
        // children exist to be counted.
        avatars.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        avatars.layout(0, 0, 1080, height);
        assertEquals(6, avatars.getChildCount());
        // Positions start at 0 while the server stores avatars from 1: position 4 is saved as "5",
        // as the assertion below shows.
        avatars.performItemClick(null, 4, 4);
        // Confirming the avatar goes back to the name form, where a valid name is typed and
        // submitted.
        login.findViewById(R.id.ll_button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) login.findViewById(R.id.et_username)).setText("Grandma");
        login.findViewById(R.id.ll_button1).performClick();
        waitFor(() -> chooser(login) != null && names(login).contains("Grandma"));
        assertEquals("5", serverAccount("Grandma").getString("avatar"));

        // rename a profile that needs its PIN
        option(login, 2, R.id.ll_edit_user);
        pin("2468");
        waitFor(() -> flipper(login) instanceof UsernameFragment && flipper(login).getView() != null);
        ((EditText) login.findViewById(R.id.et_username)).setText("Teens");
        login.findViewById(R.id.ll_button1).performClick();
        waitFor(() -> chooser(login) != null && names(login).contains("Teens"));
        // The server's account now has the new name.
        assertTrue(serverAccount("Teens") != null);

        // a new avatar for it
        option(login, 2, R.id.ll_change_avatar);
        pin("2468");
        waitFor(() -> flipper(login) instanceof ChooseAvatarFragment && flipper(login).getView() != null);
        ((GridView) login.findViewById(R.id.gv_avatars)).performItemClick(null, 5, 5);
        login.findViewById(R.id.ll_button1).performClick();
        waitFor(() -> chooser(login) != null && "6".equals(serverAccount("Teens").getString("avatar")));

        // delete, with the master PIN; the primary profile offers no delete
        option(login, 0, 0);
        // The primary profile's sheet hides delete altogether.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.ll_delete_user).getVisibility());
        ShadowDialog.getLatestDialog().dismiss();
        option(login, 1, R.id.ll_delete_user);
        // Deleting needs the master PIN, even for a profile with its own PIN.
        pin("1111");
        waitFor(() -> chooser(login) != null && !names(login).contains("Kids"));
        assertEquals(null, serverAccount("Kids"));
        // The deleted profile leaves a gap that closes; the added profile stays last.
        assertEquals(List.of("Parents", "Teens", "Grandma"), names(login));
    }

    @Test
    public void aStoredLoginResumesAtStartUntilLogoutClearsIt() throws Exception {
        ActivityController<? extends SharedMain> screen = loginToMain(server.getUrl(), "demo@example.com", "demo1234");
        screen.pause().stop().destroy();
        // Destroying the screen and shutting the session down leaves only what is stored on the
        // device, as a new process would find it.
        ItvSession.getInstance().shutdown();
        // a new start: no form to fill, the main screen opens
        SharedLogin login = launch();
        // The stored login is used without any input, and the login screen starts the main screen
        // itself.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        screen = openMain(shadowOf(login).getNextStartedActivity());

        screen.get().logout();
        SharedLogin again = launch(shadowOf(screen.get()).getNextStartedActivity());
        screen.pause().stop().destroy();
        SharedPreferences stored = again.getSharedPreferences(SharedLogin.getLoginClassName(), Context.MODE_PRIVATE);
        // CVA_CLEAR_CREDENTIALS: password, logged-in state and accounts are gone, and the request too
        assertEquals(Set.of("DEVICE_ID", "device_name", "remember_me", "server_url", "username"), stored.getAll().keySet());
        SharedLogin third = launch();
        assertTrue(third.findViewById(R.id.login_button).isShown());
        // no guest token in this build: no guest login, no browse button
        assertTrue(!third.findViewById(R.id.browse_button).isShown());
        // A start after logout starts no activity: it waits on the form.
        assertEquals(null, shadowOf(third).getNextStartedActivity());
    }

    @Test
    public void switchUserReturnsToTheChooserWhichLogsASingleAccountInAtStart() throws Exception {
        SharedLogin login = familyChooser();
        // Row 1 is Kids, account A2002.
        list(login).getChildAt(1).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        ActivityController<? extends SharedMain> screen = openMain(shadowOf(login).getNextStartedActivity());
        // the process ends (the session and its account list are gone); a start resumes the account
        screen.pause().stop().destroy();
        ItvSession.getInstance().shutdown();
        // Clearing the session's user list as well mimics a process that has ended.
        ItvSession.getInstance().getUsers().clear();
        SharedLogin resumed = launch();
        waitFor(() -> shadowOf(resumed).peekNextStartedActivity() != null);
        screen = openMain(shadowOf(resumed).getNextStartedActivity());
        assertEquals("A2002", ItvSession.getInstance().getSessionData().getAccountId());
        screen.get().findViewById(R.id.drawer_header_user_iv).performClick();
        // The user picture of a named user starts the login screen, which shows the chooser.
        SharedLogin chooser = launch(shadowOf(screen.get()).getNextStartedActivity());
        screen.pause().stop().destroy();
        waitFor(() -> chooser(chooser) != null);
        assertEquals(List.of("Parents", "Kids", "Teen"), names(chooser));

        // its log out leads to the form; with one account a start from the launcher logs it in
        chooser.findViewById(R.id.button2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The demo customer has a single account.
        submit(chooser, server.getUrl(), "demo@example.com", "demo1234");
        waitFor(() -> shadowOf(chooser).peekNextStartedActivity() != null);
        screen = openMain(shadowOf(chooser).getNextStartedActivity());
        screen.get().findViewById(R.id.drawer_header_user_iv).performClick();
        SharedLogin single = launch(shadowOf(screen.get()).getNextStartedActivity());
        screen.pause().stop().destroy();
        assertEquals(List.of("Demo"), names(single));
        // Reached from the main screen, even a single-account chooser waits for a pick.
        assertEquals(null, shadowOf(single).getNextStartedActivity());
        // A launcher start with one account logs it in with no pick.
        SharedLogin started = launch();
        waitFor(() -> shadowOf(started).peekNextStartedActivity() != null);
        openMain(shadowOf(started).getNextStartedActivity()).pause().stop().destroy();
        assertEquals("A1001", ItvSession.getInstance().getSessionData().getAccountId());
    }

    @Test
    public void aGuestSignsInFromTheDrawerAndComesBackAsTheNamedUser() throws Exception {
        // the stand-in marks the guest customer's sessions anonymous
        ActivityController<? extends SharedMain> screen = loginToMain(server.getUrl(), "guest@example.com", "guest1234");
        SharedMain main = screen.get();
        Menu drawer = ((NavigationView) main.findViewById(R.id.drawer_navigation_view)).getMenu();
        assertEquals(main.getString(R.string.anlogin_btn_sign_in), String.valueOf(drawer.findItem(R.id.drawer_menu_sign_in_anonymous).getTitle()));
        View form = signInForm(main);
        // its dark texts are on the login screens' light background, not on the main screen's dark one; Register
        // opens the operator's page
        assertEquals(main.getColor(R.color.login_background), ((ColorDrawable) form.getBackground()).getColor());
        form.findViewById(R.id.register_button).performClick();
        // Register starts a view intent for an https page rather than a screen of the app.
        assertTrue(shadowOf(main).getNextStartedActivity().getDataString().startsWith("https://"));
        // browsing on as a guest leads back to a main screen, whose page shows under no player panel though the
        // earlier screen ends after it
        form.findViewById(R.id.browse_button).performClick();
        SharedLogin browse = launch(shadowOf(main).getNextStartedActivity());
        // The earlier screen is only paused and stopped here and is passed to openMain with the
        // new intent.
        screen.pause().stop();
        waitFor(() -> shadowOf(browse).peekNextStartedActivity() != null);
        screen = openMain(shadowOf(browse).getNextStartedActivity(), screen);
        main = screen.get();
        // The page shows and the player's view is not visible.
        assertTrue(main.findViewById(R.id.main_fragment_holder).isShown() && !main.getPlayer().isPlayerViewVisible());
        form = signInForm(main);
        ((EditText) form.findViewById(R.id.login_server)).setText(server.getUrl());
        ((EditText) form.findViewById(R.id.login_user)).setText("demo@example.com");
        ((EditText) form.findViewById(R.id.login_pass)).setText("demo1234");
        // Signing in from the form starts the login screen, which logs the typed user in.
        form.findViewById(R.id.login_button).performClick();

        // back at the login screen, which logs the typed user in by itself
        SharedLogin login = launch(shadowOf(main).getNextStartedActivity());
        screen.pause().stop().destroy();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        screen = openMain(shadowOf(login).getNextStartedActivity());
        assertEquals("C1001", ItvSession.getInstance().getSessionData().getCustomerId());
        // The named login is not anonymous, unlike the guest's session before it.
        assertTrue(!ItvSession.getInstance().getSessionData().isAnonymousLogin());
        // a play shows the player
        SharedMain named = screen.get();
        // Opens the details of a catalogue asset by its path and presses its Play button.
        details(named, "/vod/asset/801", "Play").performClick();
        waitFor(() -> named.getPlayer().isPlayerViewVisible());
        screen.pause().stop().destroy();
    }

    private SharedLogin familyChooser() throws Exception {
        // Logs the family customer in through the form and returns once the chooser shows its
        // three rows.
        SharedLogin login = startLogin();
        submit(login, server.getUrl(), "family@example.com", "family1234");
        waitFor(() -> chooser(login) != null && list(login).getChildCount() == 3);
        return login;
    }

    private JSONObject serverAccount(String name) throws Exception {
        // Reads the accounts of the second customer in the server's live data; returns null when
        // no account has the name.
        JSONArray accounts = server.getData().getJSONArray("customers").getJSONObject(1).getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            if (accounts.getJSONObject(i).getString("name").equals(name)) {
                return accounts.getJSONObject(i);
            }
        }
        return null;
    }

    /** Opens the options sheet of the row and taps the option (none for 0). */
    private static void option(SharedLogin login, int row, int optionId) {
        // Each row's "more" button opens a sheet of options as a dialog.
        list(login).getChildAt(row).findViewById(R.id.account_more).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        if (optionId != 0) {
            ShadowDialog.getLatestDialog().findViewById(optionId).performClick();
        }
    }

    private static ChooserAuthFragment chooser(SharedLogin login) {
        Fragment f = flipper(login);
        // Null until the chooser fragment is current and its view is created, so it can be used as
        // a wait condition.
        return f instanceof ChooserAuthFragment && f.getView() != null ? (ChooserAuthFragment) f : null;
    }

    private static List<String> names(SharedLogin login) {
        // Every text in the list except the "more" buttons' label, in row order.
        return texts(list(login)).stream().filter(t -> !t.equals(login.getString(R.string.profiles_btn_more))).collect(Collectors.toList());
    }

    /** Types the PIN into the shown PIN dialog and presses its button. */
    private static void pin(String pin) {
        // Idles first so the PIN dialog opened by the last click is shown and is the latest
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) findEdit(dialog.getWindow().getDecorView())).setText(pin);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles after the press so the PIN check and what follows it have run on return.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first in child order; returns the first EditText, or null if the tree has none.
     */
    private static View findEdit(View view) {
        if (view instanceof EditText) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findEdit(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
