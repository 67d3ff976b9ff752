package com.vallenex.android.itvfusion.devices;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.vod.ItvVodAssetObject;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.SharedMain;
import com.vallenex.android.itvfusion.devices.shared.fragments.SharedDetailsInfo;
import com.vallenex.android.itvfusion.devices.shared.fragments.SharedFragment;
import com.vallenex.android.itvfusion.devices.shared.login.SharedLogin;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** What the screen tests do as a user: fill the login form, open the main screen, read texts, wait. */
public final class Screens {

    private Screens() {
    }

    public static SharedLogin startLogin() {
        SharedLogin login = Robolectric.buildActivity(SharedLogin.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return login;
    }

    public static void submit(Activity login, String server, String user, String password) {
        ((EditText) login.findViewById(R.id.login_server)).setText(server);
        ((EditText) login.findViewById(R.id.login_user)).setText(user);
        ((EditText) login.findViewById(R.id.login_pass)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs in through the phone login form and opens the main screen it starts, with its first page shown. */
    public static ActivityController<? extends SharedMain> loginToMain(String server, String user, String password) throws Exception {
        SharedLogin login = startLogin();
        submit(login, server, user, password);
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        return openMain(shadowOf(login).getNextStartedActivity());
    }

    public static ActivityController<? extends SharedMain> openMain(Intent intent) throws Exception {
        return openMain(intent, null);
    }

    /** Opens the main screen; an earlier one, paused and stopped, is destroyed only once this one has resumed, as Android may. */
    @SuppressWarnings("unchecked")
    public static ActivityController<? extends SharedMain> openMain(Intent intent, ActivityController<?> earlier) throws Exception {
        Class<? extends SharedMain> type = (Class<? extends SharedMain>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends SharedMain> screen = Robolectric.buildActivity(type, intent);
        if (earlier == null) {
            screen.setup();
        } else {
            screen.create().start().postCreate(null).resume();
            earlier.destroy();
            screen.visible().topActivityResumed(true);
        }
        SharedMain main = screen.get();
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_holder) instanceof SharedFragment);
        return screen;
    }

    /** Opens the asset's details as a tap on it does and returns the shown button (the first of "A|B" shown). */
    public static View details(SharedMain main, String uri, String button) throws Exception {
        main.showDetails(new ItvJSONParser<>(ItvVodAssetObject.class).parse(new JSONObject().put("contentType", "ASSET").put("uri", uri)), null);
        View page = main.findViewById(R.id.main_fragment_holder);
        String[] names = button.split("\\|");
        waitFor(() -> main.getCurrentFragment() instanceof SharedDetailsInfo && (button(page, names[0]) != null || button(page, names[names.length - 1]) != null));
        return button(page, names[0]) != null ? button(page, names[0]) : button(page, names[names.length - 1]);
    }

    /** The colour of the button's placeholder icon. */
    public static int color(Activity activity, int button) {
        return ((GradientDrawable) ((ImageView) activity.findViewById(button)).getDrawable()).getColor().getDefaultColor();
    }

    public static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    public static List<String> dialogTexts() {
        return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /** The texts of the shown text views under the view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** What the screen's playback listener reported (its analytics log). */
    public static List<String> analytics() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
            events.add(item.msg);
        }
        return events;
    }

    /** The clickable view holding the shown text. */
    public static View button(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            View v = view;
            while (!v.hasOnClickListeners() && !(v instanceof CompoundButton) && v.getParent() instanceof View) {
                v = (View) v.getParent();
            }
            return v;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = button(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Signs in on the web sign-in page the WebView shows: sends the email and password as its form does and hands
     * the answer's call to the page's AndroidJSInterface bridge, as its script would (Robolectric runs no script).
     */
    public static void webSignIn(WebView page, String email, String password) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("email=" + URLEncoder.encode(email, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8"))
                    .getBytes(StandardCharsets.UTF_8));
        }
        String answer = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        Matcher call = Pattern.compile("AndroidJSInterface\\.(\\w+)\\((.*?)\\);").matcher(answer);
        assertTrue(answer, call.find());
        JSONArray args = new JSONArray("[" + call.group(2) + "]");
        Object bridge = shadowOf(page).getJavascriptInterface("AndroidJSInterface");
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(call.group(1)) && method.isAnnotationPresent(JavascriptInterface.class)) {
                Object[] values = new Object[args.length()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = args.getString(i);
                }
                method.invoke(bridge, values);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the guest's sign-in form from the drawer. */
    public static View signInForm(SharedMain main) throws Exception {
        ((NavigationView) main.findViewById(R.id.drawer_navigation_view)).getMenu().performIdentifierAction(R.id.drawer_menu_sign_in_anonymous, 0);
        waitFor(main::isAnonymousLoginFragment);
        return main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_holder).requireView();
    }

    /** Starts the app from its launcher, as far as the login screen. */
    public static SharedLogin launch() {
        Initializer initializer = Robolectric.buildActivity(Initializer.class).setup().get();
        return launch(shadowOf(initializer).getNextStartedActivity());
    }

    public static SharedLogin launch(Intent intent) {
        SharedLogin login = Robolectric.buildActivity(SharedLogin.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return login;
    }

    /** The login screen's shown step (its flipper's fragment). */
    public static Fragment flipper(SharedLogin login) {
        return login.getSupportFragmentManager().findFragmentById(R.id.login_flipper);
    }

    /** The account chooser's list, laid out on a phone's screen. */
    public static RecyclerView list(SharedLogin login) {
        RecyclerView list = flipper(login).requireView().findViewById(R.id.list_accounts);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /** Waits for a login still under way, so that its answer does not reach the next test. */
    public static void settle() throws Exception {
        waitFor(() -> !ItvSession.getInstance().home().isRunning());
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.call() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
        assertTrue("timed out", condition.call());
    }
}
