package com.vallenex.android.itvfusion;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvSession;
import com.vallenex.android.itvfusion.devices.Initializer;
import com.vallenex.android.itvfusion.devices.Screens;
import com.vallenex.android.itvfusion.devices.shared.SharedMain;
import com.vallenex.android.itvfusion.devices.shared.fragments.SharedFragment;
import com.vallenex.android.itvfusion.devices.shared.login.chooser.ChooserAuthFragment;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import backoffice.ContentServer;

/**
 * Starts the phone app as a user does: Initializer from its launcher intent, the login screen it
 * opens, the server, username and password typed into the form and the login button pressed, then
 * the first account the chooser offers to a user with several, and the main activity up to its home
 * page. Each next activity is built from the intent the previous one started. It prints what each
 * screen shows and saves it as a PNG. Not a test (the name keeps
 * it out of mvn test); run it with
 * <pre>
 *   mvn -q test -Dtest=AppStart -Dapp.user=demo@example.com -Dapp.password=demo1234 \
 *       [-Dapp.server=http://127.0.0.1:PORT] [-Dapp.out=target/app-start]
 * </pre>
 * Without app.server it starts the content-server stand-in on a free port, or where the build's predefined server
 * points (the guest variant, -Dvariant=guest -Dvariant.server=...). There the app starts as a guest with no typing;
 * the runner opens the drawer's "Sign in" and its web sign-in page, and hands the page's answer for app.user and
 * app.password to the page's bridge, as the page's script would (Robolectric runs no script), then picks the first
 * account the chooser offers. With -Dapp.serverDown=true the stand-in starts only after the guest start failed: its
 * error screen's other button leads to the web sign-in page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ItvFusionApp.class, qualifiers = "w411dp-h891dp-port-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    private File out;
    private int screens;

    @Test
    public void start() throws Exception {
        String serverUrl = System.getProperty("app.server", "");
        String predefined = RuntimeEnvironment.getApplication().getString(R.string.predefined_server);
        ContentServer server = null;
        if (serverUrl.isEmpty() && !Boolean.getBoolean("app.serverDown")) {
            server = startServer(predefined);
            serverUrl = server.getUrl();
        }
        out = new File(System.getProperty("app.out", "target/app-start"));
        out.mkdirs();
        List<ActivityController<? extends Activity>> started = new ArrayList<>();
        try {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            ActivityController<Initializer> initializer = Robolectric.buildActivity(Initializer.class, launcher).setup();
            started.add(initializer);
            show("launch", initializer.get());

            Activity first = startNext(initializer.get(), started);
            waitFor(() -> first.findViewById(R.id.login_button) != null || first.findViewById(R.id.try_again) != null
                    || shadowOf(first).peekNextStartedActivity() != null);
            if (first.findViewById(R.id.login_button) == null) {
                Activity login = first;
                if (login.findViewById(R.id.try_again) != null) {
                    show("guest-error", login);
                    if (server == null && serverUrl.isEmpty()) {
                        server = startServer(predefined);
                    }
                    login.findViewById(R.id.maybe_later).performClick();
                    waitFor(() -> first.findViewById(R.id.webview) != null);
                    show("web-sign-in", login);
                    if (!webSignIn(login)) {
                        return;
                    }
                } else {
                    SharedMain guest = openHome(login, started, "guest-home");
                    DrawerLayout drawer = guest.findViewById(R.id.drawer_layout);
                    drawer.openDrawer(GravityCompat.START, false);
                    show("guest-drawer", guest);
                    ((NavigationView) guest.findViewById(R.id.drawer_navigation_view)).getMenu()
                            .performIdentifierAction(R.id.drawer_menu_sign_in_anonymous, 0);
                    waitFor(guest::isAnonymousLoginFragment);
                    // the drawer closes in an animation that runs as frames are drawn, and Robolectric draws none
                    drawer.closeDrawer(GravityCompat.START, false);
                    show("sign-in", guest);
                    guest.getSupportFragmentManager().findFragmentById(R.id.main_fragment_holder).requireView()
                            .findViewById(R.id.login_button).performClick();
                    waitFor(() -> guest.findViewById(R.id.webview) != null);
                    show("web-sign-in", guest);
                    if (!webSignIn(guest)) {
                        return;
                    }
                    login = startNext(guest, started);
                }
                if (signedIn(login)) {
                    openHome(login, started, "home");
                }
                return;
            }
            Activity login = first;
            show("login", login);
            type(login, R.id.login_server, serverUrl);
            type(login, R.id.login_user, System.getProperty("app.user", "demo@example.com"));
            type(login, R.id.login_pass, System.getProperty("app.password", "demo1234"));
            show("login-filled", login);
            login.findViewById(R.id.login_button).performClick();
            if (signedIn(login)) {
                openHome(login, started, "home");
            }
        } finally {
            for (ActivityController<? extends Activity> controller : started) {
                if (!controller.get().isDestroyed()) {
                    controller.pause().stop().destroy();
                }
            }
            ItvSession.getInstance().shutdown();
            if (server != null) {
                server.stop();
            }
        }
    }

    private static ContentServer startServer(String predefined) throws Exception {
        ContentServer server = new ContentServer(predefined.isEmpty() ? 0 : URI.create(predefined).getPort(),
                new File(ContentServer.DEFAULT_DATA_FILE));
        server.start();
        System.out.println("Content server stand-in at " + server.getUrl());
        return server;
    }

    /**
     * Waits until the login screen starts the next activity, shows an error or offers the accounts; there it picks
     * the first. Whether the next activity was started.
     */
    private boolean signedIn(Activity signedIn) throws Exception {
        waitFor(() -> shadowOf(signedIn).peekNextStartedActivity() != null || errorShown() || accounts(signedIn) != null);
        if (shadowOf(signedIn).peekNextStartedActivity() == null && accounts(signedIn) != null) {
            waitFor(() -> accounts(signedIn).getChildCount() > 0);
            show("accounts", signedIn);
            accounts(signedIn).getChildAt(0).performClick();
            waitFor(() -> shadowOf(signedIn).peekNextStartedActivity() != null || errorShown());
        }
        if (shadowOf(signedIn).peekNextStartedActivity() == null) {
            System.out.println("Login failed: " + dialogText());
            show("login-error", signedIn);
            return false;
        }
        return true;
    }

    /** Opens the main screen the login screen started, up to its home page. */
    private SharedMain openHome(Activity login, List<ActivityController<? extends Activity>> started, String name) throws Exception {
        SharedMain main = (SharedMain) startNext(login, started);
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_holder) instanceof SharedFragment
                && ((SharedFragment<?>) main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_holder)).isResumed());
        waitFor(() -> false, 3000);
        show(name, main);
        return main;
    }

    /** Signs in on the web sign-in page the activity shows, with app.user and app.password. */
    private boolean webSignIn(Activity activity) throws Exception {
        WebView page = activity.findViewById(R.id.webview);
        System.out.println("  the page " + shadowOf(page).getLastLoadedUrl() + " shows: " + String.join(" ", pageTexts(page)));
        Screens.webSignIn(page, System.getProperty("app.user", "demo@example.com"),
                System.getProperty("app.password", "demo1234"));
        if (errorShown()) {
            System.out.println("Web sign-in refused: " + dialogText());
            show("web-sign-in-error", activity);
        }
        return !errorShown();
    }

    /** What the page the WebView loaded shows, each text apart (Robolectric's WebView draws no page). */
    private static List<String> pageTexts(WebView page) throws Exception {
        List<String> texts = new ArrayList<>();
        try (InputStream in = new URL(shadowOf(page).getLastLoadedUrl()).openStream()) {
            for (String text : new String(in.readAllBytes(), StandardCharsets.UTF_8)
                    .replaceAll("<[^>]*placeholder=\"([^\"]*)\"[^>]*>", "<>[$1]<>").replaceAll("<title>.*</title>", "").split("<[^>]*>")) {
                if (!text.trim().isEmpty()) {
                    texts.add(text.trim());
                }
            }
        }
        return texts;
    }

    /** The account chooser's list, when the login screen shows it. */
    private static ViewGroup accounts(Activity login) {
        Object chooser = ((androidx.fragment.app.FragmentActivity) login).getSupportFragmentManager().findFragmentById(R.id.login_flipper);
        return chooser instanceof ChooserAuthFragment && ((ChooserAuthFragment) chooser).getView() != null
                ? ((ChooserAuthFragment) chooser).getView().findViewById(R.id.list_accounts) : null;
    }

    /** Builds the activity the given one started last, from its intent, as Android would. */
    @SuppressWarnings("unchecked")
    private Activity startNext(Activity from, List<ActivityController<? extends Activity>> started) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            throw new IllegalStateException(from.getClass().getSimpleName() + " started no activity");
        }
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(from.getClass().getSimpleName() + (from.isFinishing() ? " finished and" : "") + " started "
                + type.getName());
        return controller.get();
    }

    private static void type(Activity activity, int id, String text) {
        EditText edit = activity.findViewById(id);
        edit.requestFocus();
        edit.setText(text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean errorShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && !(dialog instanceof android.app.ProgressDialog);
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> texts = new ArrayList<>();
        collectTexts(dialog.getWindow().getDecorView(), texts);
        return String.join(" / ", texts);
    }

    private void show(String name, Activity activity) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> texts = new ArrayList<>();
        View root = activity.getWindow().getDecorView();
        collectTexts(root, texts);
        System.out.println("Screen " + (++screens) + " (" + activity.getClass().getSimpleName() + "): " + String.join(" | ", texts));
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            System.out.println("  (nothing drawn)");
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        WebView page = root.findViewById(R.id.webview);
        if (page != null && page.isShown() && shadowOf(page).getLastLoadedUrl() != null) {
            // Robolectric's WebView draws no page: the runner writes what the page shows in its place
            int[] at = new int[2];
            page.getLocationInWindow(at);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            // (nor takes a size of its own: the page has the rest of the screen)
            canvas.drawRect(at[0], at[1], root.getWidth(), root.getHeight(), paint);
            paint.setColor(Color.BLACK);
            paint.setTextSize(48);
            float y = at[1];
            for (String text : pageTexts(page)) {
                canvas.drawText(text, at[0] + 48, y += 96, paint);
            }
        }
        if (errorShown()) {
            // the message is a window of its own, over the screen's middle
            View message = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            canvas.translate((root.getWidth() - message.getWidth()) / 2f, (root.getHeight() - message.getHeight()) / 2f);
            message.draw(canvas);
        }
        File file = new File(out, screens + "-" + name + ".png");
        try (OutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("  saved " + file.getPath());
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (((TextView) view).getTransformationMethod() instanceof PasswordTransformationMethod) {
                texts.add("(password)");
            } else if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim().replace('\n', ' '));
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        waitFor(condition, 15000);
        if (!condition.call()) {
            throw new IllegalStateException("The screen did not get ready");
        }
    }

    /** Runs the main looper (and its delayed tasks) until the condition holds or the time is up. */
    private static void waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long deadline = System.currentTimeMillis() + millis;
        while (!condition.call() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
    }
}
