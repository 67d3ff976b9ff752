package com.vallenex.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.vallenex.android.ItvSession;
import com.vallenex.android.R;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.backoffice.UsersDataManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.pushnotifications.PushNotifications;

import org.json.JSONArray;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stored login of the login screen (its login preferences) and helpers of the login forms.
 */
public final class LoginUtils {

    /**
     * Avatar id (as the server stores it) -> drawable.
     */
    public static final Map<String, Integer> AVATARS;

    static {
        Map<String, Integer> avatars = new LinkedHashMap<>();
        avatars.put("1", R.drawable.log_in_avatar_01);
        avatars.put("2", R.drawable.log_in_avatar_02);
        avatars.put("3", R.drawable.log_in_avatar_03);
        avatars.put("4", R.drawable.log_in_avatar_04);
        avatars.put("5", R.drawable.log_in_avatar_05);
        avatars.put("6", R.drawable.log_in_avatar_06);
        AVATARS = Collections.unmodifiableMap(avatars);
    }

    private static final String LOGGED_IN = "LOGGED_IN";
    private static final String CVA_CLEAR_CREDENTIALS = "CVA_CLEAR_CREDENTIALS";
    private static final String DEVICE_ID = "DEVICE_ID";
    private static final String SERVER_URL = "server_url";
    private static final String USERNAME = "username";
    private static final String PASSWORD = "password";
    private static final String DEVICE_NAME = "device_name";
    private static final String REMEMBER_ME = "remember_me";
    private static final String AUTO_LOGIN = "auto_login";
    private static final String LAST_SUCCESSFUL_LOGIN = "lastSuccessfulLogin";
    private static final String USER_ACCOUNTS = "user_accounts";
    /** Login values an older version kept in the session preferences. */
    private static final String[] OLD_LOGIN_KEYS = {SERVER_URL, USERNAME, PASSWORD, DEVICE_NAME, REMEMBER_ME};

    private static final long KEYBOARD_OPEN_DELAY_MS = 300;

    private LoginUtils() {
    }

    public static boolean getLoggedIn(SharedPreferences loginPreferences) {
        return loginPreferences.getBoolean(LOGGED_IN, false);
    }

    public static void setLoggedIn(SharedPreferences loginPreferences, boolean loggedIn) {
        loginPreferences.edit().putBoolean(LOGGED_IN, loggedIn).apply();
    }

    /**
     * Login data for a login without a form. An empty username is a guest login; a username
     * without a password is an account id.
     */
    public static ItvSession.LoginData generateLoginData(String address, String username, String password, Context context,
                                                         boolean subAccounts, boolean autoProvisionWithAccountId) {
        SessionDataManager.UsernameType type = !TextUtils.isEmpty(username) && TextUtils.isEmpty(password)
                ? SessionDataManager.UsernameType.ACCOUNT_ID
                : SessionDataManager.UsernameType.getByValue(context.getString(R.string.default_username_type));
        boolean autoProvision = type != SessionDataManager.UsernameType.ACCOUNT_ID || autoProvisionWithAccountId;
        return new ItvSession.LoginData(address, username, password, getDeviceName(context), type, true,
                autoProvision, subAccounts, TextUtils.isEmpty(username));
    }

    public static String getDeviceName(Context context) {
        return Build.MODEL;
    }

    /**
     * The stored login as the login forms take it: server_url (R.string.predefined_server when
     * set, else the stored one, else the session's saved one), username, password (only if it
     * was to be remembered), device_name, remember_me, auto_login (logged in and remembered),
     * lastSuccessfulLogin (account id) and user_accounts (a JSON array of {@code accounts}, else
     * of the session's accounts, else the stored one).
     */
    public static Bundle readStoredPrefs(Context context, SharedPreferences loginPreferences, ItvSession session,
                                         List<UserAccountObject> accounts, boolean saveEachPassword) {
        Bundle bundle = new Bundle();
        String predefinedServer = context.getString(R.string.predefined_server);
        String storedServer = loginPreferences.getString(SERVER_URL, "");
        ItvSession.LoginData saved = session.getSavedLoginData();
        if (TextUtils.isEmpty(storedServer) && saved != null) {
            storedServer = ItvEdgeManager.makeAddress(saved.address, saved.port, saved.https);
        }
        bundle.putString(SERVER_URL, !TextUtils.isEmpty(predefinedServer) ? predefinedServer : storedServer);
        bundle.putString(USERNAME, loginPreferences.getString(USERNAME, ""));
        boolean rememberMe = loginPreferences.getBoolean(REMEMBER_ME, true);
        bundle.putString(PASSWORD, rememberMe || saveEachPassword ? loginPreferences.getString(PASSWORD, "") : "");
        bundle.putString(DEVICE_NAME, loginPreferences.getString(DEVICE_NAME, getDeviceName(context)));
        bundle.putBoolean(REMEMBER_ME, rememberMe);
        bundle.putBoolean(AUTO_LOGIN, rememberMe && getLoggedIn(loginPreferences));
        bundle.putString(LAST_SUCCESSFUL_LOGIN, loginPreferences.getString(LAST_SUCCESSFUL_LOGIN, null));
        if (accounts == null && session.getUsers().areAccountsAvailable()) {
            accounts = session.getUsers().getAccounts();
        }
        bundle.putString(USER_ACCOUNTS, accounts != null ? toJSON(accounts) : loginPreferences.getString(USER_ACCOUNTS, "[]"));
        return bundle;
    }

    /**
     * Stores the server, device and user of a successful login. A login by account id keeps the
     * stored username (the customer's). A requested wipe (CVA_CLEAR_CREDENTIALS) is over.
     */
    public static void updateLoginPreferences(SharedPreferences loginPreferences, ItvSession.LoginData loginData, String deviceId) {
        SharedPreferences.Editor editor = loginPreferences.edit()
                .putString(SERVER_URL, ItvEdgeManager.makeAddress(loginData.address, loginData.port, loginData.https))
                .putString(DEVICE_NAME, loginData.deviceName)
                .putBoolean(REMEMBER_ME, loginData.rememberMe)
                .remove(CVA_CLEAR_CREDENTIALS);
        if (loginData.usernameType != SessionDataManager.UsernameType.ACCOUNT_ID) {
            editor.putString(USERNAME, loginData.username);
        }
        if (deviceId != null) {
            editor.putString(DEVICE_ID, deviceId);
        }
        editor.apply();
    }

    /**
     * Stores the account last logged in and the account list; the password of a login by
     * username when it is to be remembered or {@code saveEachPassword} is set.
     */
    public static void updateLastLoggedUser(SharedPreferences loginPreferences, UsersDataManager users, UserAccountObject account,
                                            ItvSession.LoginData loginData, boolean saveEachPassword) {
        SharedPreferences.Editor editor = loginPreferences.edit();
        if (account != null) {
            editor.putString(LAST_SUCCESSFUL_LOGIN, account.getAccountId());
        }
        if (users.areAccountsAvailable()) {
            editor.putString(USER_ACCOUNTS, toJSON(users.getAccounts()));
        }
        if (loginData.usernameType != SessionDataManager.UsernameType.ACCOUNT_ID) {
            if (loginData.rememberMe || saveEachPassword) {
                editor.putString(PASSWORD, loginData.password);
            } else {
                editor.remove(PASSWORD);
            }
        }
        editor.apply();
    }

    public static boolean hasOldLoginData(SharedPreferences loginPreferences, ItvSession session) {
        SharedPreferences old = session.getPreferences();
        for (String key : OLD_LOGIN_KEYS) {
            if (old.contains(key)) {
                return true;
            }
        }
        return false;
    }

    public static void clearOldLoginData(SharedPreferences loginPreferences, ItvSession session) {
        SharedPreferences.Editor editor = session.getPreferences().edit();
        for (String key : OLD_LOGIN_KEYS) {
            editor.remove(key);
        }
        editor.apply();
    }

    /**
     * Forgets the stored login: password, logged-in state, accounts and a requested wipe; without
     * {@code keepLoggedInUser} also the user, server and the session's last typed credentials. The
     * session preferences of the guest and web sign-in flows are left alone.
     */
    public static void clearLogin(ItvSession session, boolean keepLoggedInUser, SharedPreferences loginPreferences) {
        SharedPreferences.Editor editor = loginPreferences.edit()
                .remove(PASSWORD)
                .remove(LOGGED_IN)
                .remove(LAST_SUCCESSFUL_LOGIN)
                .remove(USER_ACCOUNTS)
                .remove(CVA_CLEAR_CREDENTIALS);
        if (!keepLoggedInUser) {
            editor.remove(USERNAME).remove(SERVER_URL);
            session.clearLastLoggedCredentials();
        }
        editor.apply();
        session.getUsers().clear();
    }

    /**
     * Expanded, the flipper fills its parent and the views {@code firstId} and {@code secondId}
     * beside it are hidden; collapsed, they show again.
     */
    public static void expandFlipper(boolean expand, Context context, FrameLayout flipper, boolean isTablet, int firstId, int secondId) {
        if (flipper.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) flipper.getParent();
            for (int id : new int[] {firstId, secondId}) {
                View view = findBeside(parent, flipper, id);
                // a stub not inflated yet has nothing to show
                if (view != null && !(view instanceof ViewStub)) {
                    view.setVisibility(expand ? View.GONE : View.VISIBLE);
                }
            }
        }
        ViewGroup.LayoutParams params = flipper.getLayoutParams();
        if (params != null) {
            params.height = expand ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
            flipper.setLayoutParams(params);
        }
    }

    /**
     * The view {@code id} in {@code parent}, outside {@code flipper} (whose fragment may have
     * views with the same id).
     */
    private static View findBeside(ViewGroup parent, View flipper, int id) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child != flipper) {
                View view = child.findViewById(id);
                if (view != null) {
                    return view;
                }
            }
        }
        return null;
    }

    /**
     * Once the keyboard has opened, scrolls the form so that the login button shows.
     */
    public static void showLoginBtnOnKeyboardOpen(final ScrollView scrollView, final Button loginButton) {
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.smoothScrollTo(0, loginButton.getBottom());
            }
        }, KEYBOARD_OPEN_DELAY_MS);
    }

    /**
     * Registers this device for the push notifications of the user who just logged in.
     */
    public static void subscribeForPushNotifications() {
        PushNotifications.subscribe();
    }

    private static String toJSON(List<UserAccountObject> accounts) {
        JSONArray array = new JSONArray();
        for (UserAccountObject account : accounts) {
            array.put(account.toJSON());
        }
        return array.toString();
    }
}
