package com.vallenex.android.itvfusion;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvSession;
import com.vallenex.android.itvfusion.devices.Initializer;
import com.vallenex.android.itvfusion.devices.shared.SharedMain;
import com.vallenex.android.itvfusion.devices.shared.fragments.SharedFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import backoffice.ContentServer;

/**
 * Starts the phone app as a user does: Initializer from its launcher intent, the login screen it
 * opens, the server, username and password typed into the form and the login button pressed, then
 * the main activity up to its home page. Each next activity is built from the intent the previous
 * one started. It prints what each screen shows and saves it as a PNG. Not a test (the name keeps
 * it out of mvn test); run it with
 * <pre>
 *   mvn -q test -Dtest=AppStart -Dapp.user=demo@example.com -Dapp.password=demo1234 \
 *       [-Dapp.server=http://127.0.0.1:PORT] [-Dapp.out=target/app-start]
 * </pre>
 * Without app.server it starts the content-server stand-in on a free port.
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
        ContentServer server = null;
        if (serverUrl.isEmpty()) {
            server = new ContentServer(0, new File(ContentServer.DEFAULT_DATA_FILE));
            server.start();
            serverUrl = server.getUrl();
            System.out.println("Content server stand-in at " + serverUrl);
        }
        out = new File(System.getProperty("app.out", "target/app-start"));
        out.mkdirs();
        List<ActivityController<? extends Activity>> started = new ArrayList<>();
        try {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            ActivityController<Initializer> initializer = Robolectric.buildActivity(Initializer.class, launcher).setup();
            started.add(initializer);
            show("launch", initializer.get());

            Activity login = startNext(initializer.get(), started);
            waitFor(() -> login.findViewById(R.id.login_button) != null);
            show("login", login);
            type(login, R.id.login_server, serverUrl);
            type(login, R.id.login_user, System.getProperty("app.user", "demo@example.com"));
            type(login, R.id.login_pass, System.getProperty("app.password", "demo1234"));
            show("login-filled", login);
            login.findViewById(R.id.login_button).performClick();
            waitFor(() -> shadowOf(login).peekNextStartedActivity() != null || errorShown());
            if (shadowOf(login).peekNextStartedActivity() == null) {
                System.out.println("Login failed: " + dialogText());
                show("login-error", login);
                return;
            }

            SharedMain main = (SharedMain) startNext(login, started);
            waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_holder) instanceof SharedFragment
                    && ((SharedFragment<?>) main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_holder)).isResumed());
            waitFor(() -> false, 3000);
            show("home", main);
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
        root.draw(new Canvas(bitmap));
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
