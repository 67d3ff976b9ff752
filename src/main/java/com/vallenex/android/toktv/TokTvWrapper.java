/*
 * Keeps watch-together state in static fields and shows it as views added to an activity's content
 * frame. The activity callbacks drive attach and detach: create and resume attach when the account
 * has the service and the user's setting is on, and destroy detaches only the activity holding the
 * views. setUserEnabled attaches or detaches at once. attach always detaches first, so at most one
 * panel and one button exist at a time. The button toggles the panel through setPanelShown, which
 * tells the opened or closed listeners, and setCustomVariable rebuilds the panel text from the
 * stored variables and sign-in token.
 */
package com.vallenex.android.toktv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.vallenex.android.R;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The watch-together (social TV) panel. There is no social-TV service here, so its state is kept
 * on the device: whether the account has the service, whether the user wants it (a setting that
 * outlives the app), the sign-in token and what is watched. With both on, the main screen gets a
 * button that opens the panel beside the content; the panel tells what is watched.
 */
public final class TokTvWrapper {

    private static final String PREFERENCES = "toktv";
    /**
     * Read with a default of true, so a user who never touched the setting has it on.
     */
    private static final String KEY_USER_ENABLED = "user_enabled";

    /**
     * Application context saved by setServiceEnabled; the user's setting can only be read from
     * preferences after that call.
     */
    private static Context appContext;
    private static boolean serviceEnabled;
    private static String ssoToken;
    /**
     * Kept in insertion order; only the "program" entry reaches the panel text.
     */
    private static final Map<String, String> customVariables = new LinkedHashMap<>();
    /**
     * Copy-on-write lists: a listener may add or remove itself while notifyListeners iterates,
     * since iteration runs over a snapshot.
     */
    private static final List<Runnable> panelOpenedListeners = new CopyOnWriteArrayList<>();
    private static final List<Runnable> panelClosedListeners = new CopyOnWriteArrayList<>();
    /**
     * Weak, so holding the activity here does not keep it alive; resume and destroy compare it by
     * identity.
     */
    private static WeakReference<Activity> activity = new WeakReference<>(null);
    private static View button;
    private static TextView panel;

    private TokTvWrapper() {
    }

    public static boolean isServiceEnabled() {
        return serviceEnabled;
    }

    /** The account has the service. */
    public static void setServiceEnabled(Context context, boolean enabled) {
        appContext = context.getApplicationContext();
        serviceEnabled = enabled;
    }

    /** The user's setting; on until turned off. */
    public static boolean getUserEnabled() {
        // Before setServiceEnabled there is no context to read preferences with, so the setting
        // counts as on.
        return appContext == null || preferences(appContext).getBoolean(KEY_USER_ENABLED, true);
    }

    public static void setUserEnabled(Activity activity, boolean enabled) {
        // Saved before attaching or detaching, so a later create or resume follows the same
        // choice.
        preferences(activity).edit().putBoolean(KEY_USER_ENABLED, enabled).apply();
        if (enabled) {
            attach(activity);
        } else {
            detach();
        }
    }

    public static void setSSOToken(String token) {
        ssoToken = token;
    }

    /** Tells the panel what is watched ({@code key} "program": type|id). */
    public static void setCustomVariable(Context context, String key, String value) {
        customVariables.put(key, value);
        updatePanel();
    }

    public static boolean isSocialPanelShown() {
        return panel != null && panel.getVisibility() == View.VISIBLE;
    }

    public static void addOnPanelOpenedListener(Runnable listener) {
        panelOpenedListeners.add(listener);
    }

    public static void removeOnPanelOpenedListener(Runnable listener) {
        panelOpenedListeners.remove(listener);
    }

    public static void addOnPanelClosedListener(Runnable listener) {
        panelClosedListeners.add(listener);
    }

    public static void removeOnPanelClosedListener(Runnable listener) {
        panelClosedListeners.remove(listener);
    }

    public static void onActivityCreate(Activity activity, Bundle savedInstanceState) {
        if (serviceEnabled && getUserEnabled()) {
            attach(activity);
        }
    }

    public static void onActivityResume(Activity activity) {
        // Skips the activity that already holds the views; reattaching would rebuild them and
        // close an open panel.
        if (serviceEnabled && getUserEnabled() && TokTvWrapper.activity.get() != activity) {
            attach(activity);
        }
    }

    /** The state is kept as it changes: nothing to save. */
    public static void onActivityPause(Activity activity) {
    }

    public static void onActivityDestroy(Activity activity) {
        // A destroy of some other activity must not remove the views attached to the current one.
        if (TokTvWrapper.activity.get() == activity) {
            detach();
        }
    }

    /** The panel starts no other screen: nothing to receive. */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    /** The panel is laid out anew with the screen: nothing to change. */
    public static void onActivityConfigurationChanged(Activity activity, Configuration newConfig) {
    }

    /**
     * Back closes an open panel; returns whether it did.
     */
    public static boolean onActivityBackPressed(Activity activity) {
        if (isSocialPanelShown()) {
            setPanelShown(false);
            return true;
        }
        return false;
    }

    private static void attach(Activity target) {
        // Removes any earlier views first, so switching activities leaves no stray panel, and
        // closed listeners hear of a panel that was open.
        detach();
        ViewGroup content = target.findViewById(android.R.id.content);
        if (content == null) {
            // Without a content frame nothing is attached, and the earlier views are already gone.
            return;
        }
        activity = new WeakReference<>(target);
        float density = target.getResources().getDisplayMetrics().density;

        panel = new TextView(target);
        panel.setBackgroundResource(R.color.toktv_panel_background);
        panel.setTextColor(0xffffffff);
        // Sizes are dp scaled by density: at density 2 the padding is 32 px and the panel 560 px
        // wide.
        int padding = Math.round(16 * density);
        panel.setPadding(padding, padding, padding, padding);
        // Starts hidden; only setPanelShown, through the button or back, changes it.
        panel.setVisibility(View.GONE);
        content.addView(panel, new FrameLayout.LayoutParams(Math.round(280 * density),
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END));

        TextView open = new TextView(target);
        open.setText(R.string.toktv_button);
        open.setTextColor(0xffffffff);
        open.setBackgroundResource(R.color.toktv_panel_background);
        open.setPadding(padding, padding / 2, padding, padding / 2);
        open.setOnClickListener(v -> setPanelShown(!isSocialPanelShown()));
        // halfway down the end edge: clear of the toolbar's actions and of the player's bar with its times
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.CENTER_VERTICAL);
        params.setMargins(padding, padding, padding, padding);
        // Added after the panel, so the frame draws the button above it and it stays tappable to
        // close an open panel.
        content.addView(open, params);
        button = open;
        // Fills the new panel with the variables and token set before it existed.
        updatePanel();
    }

    private static void detach() {
        // Read before the views go, since isSocialPanelShown gives false once panel is null.
        boolean wasShown = isSocialPanelShown();
        if (panel != null && panel.getParent() instanceof ViewGroup) {
            ((ViewGroup) panel.getParent()).removeView(panel);
        }
        if (button != null && button.getParent() instanceof ViewGroup) {
            ((ViewGroup) button.getParent()).removeView(button);
        }
        panel = null;
        button = null;
        activity = new WeakReference<>(null);
        if (wasShown) {
            notifyListeners(panelClosedListeners);
        }
    }

    private static void setPanelShown(boolean shown) {
        // With no panel, or the panel already in the wanted state, nothing changes and no listener
        // is told twice.
        if (panel == null || shown == isSocialPanelShown()) {
            return;
        }
        panel.setVisibility(shown ? View.VISIBLE : View.GONE);
        notifyListeners(shown ? panelOpenedListeners : panelClosedListeners);
    }

    private static void updatePanel() {
        if (panel == null) {
            return;
        }
        Context context = panel.getContext();
        String program = customVariables.get("program");
        StringBuilder text = new StringBuilder(context.getString(R.string.toktv_panel_title));
        // The token is read only when the text is built, so a token set later shows on the next
        // setCustomVariable or attach.
        text.append('\n').append(context.getString(ssoToken != null ? R.string.toktv_signed_in : R.string.toktv_signed_out));
        if (program != null) {
            // Added only when a "program" variable was set, e.g. "movie|42" is formatted into the
            // watching string.
            text.append('\n').append(context.getString(R.string.toktv_watching, program));
        }
        panel.setText(text);
    }

    private static void notifyListeners(List<Runnable> listeners) {
        for (Runnable listener : listeners) {
            listener.run();
        }
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
