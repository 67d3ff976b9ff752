/*
 * Runs the login screen. It picks one login fragment (account chooser, anonymous, Cognito or
 * user/password) and feeds the shared ItvSession the login data and the chosen account through two
 * promises that are created on first use. A fragment calls edgeLogin, which shows progress,
 * subscribes loginCallback to the session's home result and then resolves the login promise; the
 * session pulls that data through promiseLoginData and asks for an account through
 * promiseSelectAccount. On arrival the callback saves the login and starts the phone or tablet
 * main activity; on error, onLoginFailed shows a dialog or the anonymous error fragment. The
 * SKIP_ANONYMOUS and back_anon_login flags live in the session preferences and steer which
 * fragment is built next.
 */
package com.vallenex.android.itvfusion.devices.shared.login;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.util.PatternsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.vallenex.android.ConnectionListener;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvSession;
import com.vallenex.android.LoginListener;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.backoffice.UsersDataManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.OneSignalNotificationHandler;
import com.vallenex.android.itvfusion.devices.shared.RotationPropertyChangeListener;
import com.vallenex.android.itvfusion.devices.shared.login.chooser.AnonymousErrorFragment;
import com.vallenex.android.itvfusion.devices.shared.login.chooser.ChooserAuthFragment;
import com.vallenex.android.itvfusion.devices.shared.utils.AppUtils;
import com.vallenex.android.itvfusion.devices.shared.utils.BrandedProgressDialog;
import com.vallenex.android.itvfusion.devices.tablets.MainActivity;
import com.vallenex.android.pushnotifications.PushNotifications;
import com.vallenex.android.pushnotifications.PushNotificationsOnBackgroundPolicy;
import com.vallenex.android.throwables.EdgeCommError;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.LayoutUtils;
import com.vallenex.android.utils.LoginUtils;
import com.vallenex.android.utils.SharedUtils;
import com.vallenex.android.utils.async.Promise;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the session's CredentialsProvider, so the session obtains login data and account choices
 * from this activity; it also reacts to connectivity and rotation-setting changes.
 */
public class SharedLogin extends AppCompatActivity implements ConnectionListener, RotationPropertyChangeListener, ItvSession.CredentialsProvider {

    private static final String TAG = "SharedLogin";

    public static final String LOGIN_PROFILE_TOKEN = "LOGIN_PROFILE_TOKEN";

    /**
     * These names serve only as the shared-preferences file names returned by getLoginClassName,
     * so phones and tablets keep separate login stores.
     */
    private static final String PHONE_LOGIN = "com.vallenex.android.itvfusion.devices.phones.Login";
    private static final String TABLET_LOGIN = "com.vallenex.android.itvfusion.devices.tablets.Login";
    /**
     * Key in the session preferences: set true by onLogout so the next fragment is not anonymous,
     * and reset to false in onPause, on login arrival and on back.
     */
    public static final String SKIP_ANONYMOUS = "skip_anonymous";
    /**
     * Put into the chooser fragment's arguments by getBOLoginFragment.
     */
    public static final String NOT_POP_FROM_BACK_STACK = "NOT_POP_FROM_BACK_STACK";
    public ItvSession session;
    /**
     * Editor on the session preferences, created in onCreate; used for the SKIP_ANONYMOUS writes.
     */
    private SharedPreferences.Editor editor;
    /**
     * Cached sub-accounts passed to LoginUtils.readStoredPrefs; set to null whenever credentials
     * are cleared or the user logs out.
     */
    protected List<UserAccountObject> accounts;
    protected boolean isTablet;
    private boolean saveEachPassword;
    private ProgressDialog progressDialog;
    /**
     * Resolved by edgeLogin and handed to the session by promiseLoginData; waitHome and
     * notifyListener forget its result so a stale value is not reused.
     */
    private Promise<ItvSession.LoginData> mLoginPromise;
    /**
     * Returned to the session by promiseSelectAccount and resolved by logAnonymousAccount;
     * clearCredentials forgets its result and onLogout cancels it while running.
     */
    private Promise<UserAccountObject> mSelectAccountPromise;
    private Bitmap loginLogo;
    /**
     * Filled from the error's additional info when a forced update is reported, then used by
     * showError as the update button's URL.
     */
    private String loginRestrictedUpdateUrl;
    private LoginListener mLoginListener;
    private AlertDialog alertNoInternetConnection;
    private ItvSession.LoginData loginData;
    private Boolean displayEntitlementChangesToast;
    boolean isTabletAutoLoginEnabled;
    protected static Handler mHandler = new Handler(Looper.getMainLooper());
    private String anonymousToken;
    private boolean skipAnonymousLogin;
    /**
     * Returned by getThemedContext for the dialogs; it is the activity itself.
     */
    private Context mThemedContext = this;
    /**
     * Set when the anonymous fragment is chosen; read and cleared by onLoginFailed to show the
     * anonymous error fragment instead of a dialog.
     */
    private boolean isAnonymousLogin = false;
    /**
     * Mirror of the "back_anon_login" preference, refreshed in getBOLoginFragment and
     * onBackPressed.
     */
    private boolean backAnonLogin = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Application state is reset and push notifications are unsubscribed before any login;
        // startOneSignal subscribes again after success.
        ItvFusionApp.cleanup();
        PushNotifications.unsubscribe();
        Resources resources = getResources();
        isTabletAutoLoginEnabled = resources.getBoolean(R.bool.auto_login_tablet);
        // The stored "CVA_CLEAR_CREDENTIALS" flag wipes credentials only when it equals "YES" and
        // the intent is not an account switch; a missing value falls to the "NO" default.
        if (!getIntent().getBooleanExtra("SWITCHING_ACCOUNTS", false) && getLoginPreferences().contains("CVA_CLEAR_CREDENTIALS") &&
                getLoginPreferences().getString("CVA_CLEAR_CREDENTIALS", "NO").equals("YES")) {
            accounts = null;
            // The field is normally still null here, so the singleton is fetched before forgetHome
            // needs it.
            if (session == null) {
                session = ItvSession.getInstance();
            }
            session.forgetHome(Promise.Amnesia.FULL);
            clearCredentials(true);
        }
        saveEachPassword = resources.getBoolean(R.bool.save_each_password);
        session = ItvSession.getInstance();
        isTablet = resources.getBoolean(R.bool.tablet);
        LayoutUtils.initialize(this, resources.getDisplayMetrics(), isTablet, null);
        // Registered before any login starts so the session's promise requests reach this
        // activity; onDestroy unregisters it.
        session.setCredentialsProvider(this);
        progressDialog = BrandedProgressDialog.newInstance(getThemedContext());
        progressDialog.setMessage(getText(R.string.logging_in));
        progressDialog.setCancelable(false);
        // Read once here; startAnonymousLogin tests this cached token.
        anonymousToken = session.getAnonymousToken();
        editor = session.getPreferences().edit();

        // When the login preferences say a user is logged in, waitHome subscribes loginCallback,
        // so a home result that arrives moves straight on to the main activity.
        if (LoginUtils.getLoggedIn(getLoginPreferences())) {
            //resume already logged-in session
            waitHome();
        }
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.hide();
        }

        setContentView(R.layout.login);

        // Accounts are loaded only when the sub-accounts resource is on and the session reports
        // accounts available; otherwise the field keeps its value.
        if (resources.getBoolean(R.bool.support_subaccounts) && session.getUsers().areAccountsAvailable()) {
            accounts = session.getUsers().getAccounts();
        }
        // Loads the operator logo bitmap; it is applied only if decoding produced one.
        restorePreferences();
        if (null != loginLogo) {
            ((ImageView) findViewById(R.id.login_itv_logo)).setImageBitmap(loginLogo);
        }
        showMainLoginDialog();

        // A MESSAGE_ID extra of 0 means no message; a non-zero one is shown with goToLogin false,
        // so closing it does not rebuild the login fragment.
        int messageId = getIntent().getIntExtra("MESSAGE_ID", 0);
        if (0 != messageId) {
            showError(messageId, false);
        }

        initAlertDialogNoInternetConnection();
        // Stored and forwarded unchanged to the main activity in startMainActivity.
        displayEntitlementChangesToast = getIntent().getBooleanExtra("entitlementChanges.displayToast", false);
    }

    @Override
    protected void onStart() {
        // Applied before super.onStart and again from onSystemRotationPropertyChanged whenever the
        // system rotation setting changes.
        AppUtils.setOrientation(getContentResolver(), this);
        super.onStart();
    }

    private void initAlertDialogNoInternetConnection() {
        // Built once and reused; onConnectionChanged shows it only when it is not already on
        // screen.
        alertNoInternetConnection = new AlertDialog.Builder(getThemedContext())
                .setTitle(R.string.connectivity_problem)
                .setMessage(R.string.connectivity_problem_message)
                .setPositiveButton(R.string.generic_btn_ok, null)
                .create();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Progress returns only while the home result is still pending and no account choice is
        // awaited; promiseSelectAccount dismisses it while the user picks an account.
        if (session.home().isRunning() && getSelectAccountPromise().isFinished()) {
            progressDialog.show();
        }
        // The result is ignored; the call is made so that an offline state reaches
        // onConnectionChanged(false).
        isConnectedToInternet();
    }

    @Override
    protected void onStop() {
        // Hidden whenever the activity stops; onResume shows it again if the login is still
        // pending.
        progressDialog.dismiss();
        super.onStop();
    }

    /**
     * Returns false, after notifying onConnectionChanged(false), when the device is neither
     * connected nor connecting.
     */
    private boolean isConnectedToInternet() {
        if (!SharedUtils.isConnectedOrConnectingToInternet(this)) {
            onConnectionChanged(false);
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared on every pause, so a logout's request to skip anonymous login lasts only until
        // the screen is left.
        editor.putBoolean(SKIP_ANONYMOUS, false);
        editor.apply();
        ((ItvFusionApp) getApplication()).releaseWakeLock();
    }

    private void displayFragment(Fragment fragment) {
        displayFragment(fragment, false);
    }

    private void displayFragment(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction fragmentTransaction = getTransaction(fragment, addToBackStack);
        fragmentTransaction.commit();
    }

    /**
     * Each fragment replaces whatever is in login_flipper; when kept on the back stack it is named
     * by its class name.
     */
    private FragmentTransaction getTransaction(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.login_flipper, fragment);
        if (addToBackStack) {
            fragmentTransaction.addToBackStack(fragment.getClass().getName());
        }
        return fragmentTransaction;
    }

    /**
     * Picks the fragment: chooser if the session has at least one account; otherwise, for the
     * COGNITO username type, anonymous when startAnonymousLogin is true, else user/password after
     * a back-to-anonymous state or Cognito; for other types, anonymous or user/password. Example:
     * COGNITO, token present, SKIP_ANONYMOUS false gives AnonymousLogin; after onLogout it gives
     * UserPassAuthFragment.
     */
    protected AuthFragment getBOLoginFragment() {
        AuthFragment authFragment;
        // Both flags must be read before startAnonymousLogin is called below, which depends on
        // skipAnonymousLogin.
        skipAnonymousLogin = session.getPreferences().getBoolean(SKIP_ANONYMOUS, false);
        backAnonLogin = getBackAnonLogin();
        // Also clears the intent's tablet auto-login extra, so only the first fragment built
        // receives it.
        Bundle arguments = readStoredPrefs();
        SessionDataManager.UsernameType accountType = SessionDataManager.UsernameType.getByValue(getResources().getString(R.string.default_username_type));
        if (session.getUsers().getAccounts() != null && session.getUsers().getAccounts().size() > 0) {
            expandFlipper(true);
            authFragment = new ChooserAuthFragment();
            arguments.putBoolean(NOT_POP_FROM_BACK_STACK, true);
            if (session.getSessionData() != null) {
                // For an anonymous session with accounts, the first account is logged in at once
                // instead of waiting for a choice in the chooser.
                if (session.getSessionData().isAnonymousLogin()) {
                    logAnonymousAccount(session.getUsers().getAccounts().get(0));
                }
            }
        } else {
            expandFlipper(false);
            if (accountType == SessionDataManager.UsernameType.COGNITO) {
                if (startAnonymousLogin()) {
                    isAnonymousLogin = true;
                    authFragment = new AnonymousLogin();
                } else {
                    authFragment = backAnonLogin ? new UserPassAuthFragment() : new CognitoAuthFragment();
                }
            } else {
                if (startAnonymousLogin()) {
                    isAnonymousLogin = true;
                    authFragment = new AnonymousLogin();
                } else {
                    authFragment = new UserPassAuthFragment();
                }
            }
        }
        // Every branch receives the same stored-login arguments.
        authFragment.setArguments(arguments);
        return authFragment;
    }

    /**
     * Builds login data from the saved address, port and https flag, with the account id and an
     * empty string, starts the edge login and then resolves the pending account selection with
     * this account.
     */
    public void logAnonymousAccount(final UserAccountObject accountObject) {
        ItvSession.LoginData data = LoginUtils.generateLoginData(
                ItvEdgeManager.makeAddress(session.getSavedLoginData().address, session.getSavedLoginData().port, session.getSavedLoginData().https),
                accountObject.getAccountId(),
                "",
                this,
                getResources().getBoolean(R.bool.support_subaccounts),
                getResources().getBoolean(R.bool.auto_provision_with_account_id)
        );
        edgeLogin(data);
        getSelectAccountPromise().resolve(Promise.forValue(accountObject));
    }

    /**
     * Resizes the login container for the chooser (true) or a single form (false); the device-id
     * and logo views are passed along.
     */
    protected void expandFlipper(boolean show) {
        FrameLayout flipper = findViewById(R.id.login_flipper);
        LoginUtils.expandFlipper(show, getApplicationContext(), flipper, isTablet, R.id.login_device_id, R.id.login_itv_logo);
    }

    public void showMainLoginDialog() {
        displayFragment(getBOLoginFragment());
    }

    /**
     * Private preferences file chosen by device type; see getLoginClassName.
     */
    protected SharedPreferences getLoginPreferences() {
        return getSharedPreferences(getLoginClassName(), Context.MODE_PRIVATE);
    }

    private void startOneSignal() {
        if (!PushNotifications.isInitialized()) {
            PushNotifications.init(getApplicationContext(), PushNotificationsOnBackgroundPolicy.SHOW, new OneSignalNotificationHandler());
        }
        if (loginData != null && PatternsCompat.EMAIL_ADDRESS.matcher(loginData.username).matches()) {
            ItvLog.d(TAG, "onArrival() called with: username = [" + loginData.username + "]");
            PushNotifications.setEmail(loginData.username);
        }
        LoginUtils.subscribeForPushNotifications();
    }

    /**
     * Disables the login form, starts push, then opens the tablet or phone main activity and
     * finishes this one so Back does not return to the login screen.
     */
    void startMainActivity() {
        ItvLog.i(TAG, "Login successful");

        if (mLoginListener != null) {
            mLoginListener.setEnabled(false);
        }
        startOneSignal();
        Class<?> clazz = this.isTablet ? MainActivity.class :
                com.vallenex.android.itvfusion.devices.phones.MainActivity.class;
        Intent intent = new Intent(this, clazz);
        Intent fromIntent = getIntent();
        String nfcCustomer = fromIntent.getStringExtra("NFC_CUSTOMER");
        // NFC extras are forwarded only when their customer matches the logged-in customer;
        // otherwise a "media" bundle, if present, is forwarded.
        if (nfcCustomer != null && nfcCustomer.equals(session.getSessionData().getCustomerId())) {
            intent.putExtra("NFC_CUSTOMER", nfcCustomer);
            intent.putExtra("NFC_URI", getIntent().getStringExtra("NFC_URI"));
            intent.putExtra("NFC_POSITION", getIntent().getStringExtra("NFC_POSITION"));
        } else if (fromIntent.hasExtra("media")) {
            intent.putExtra("media", fromIntent.getBundleExtra("media"));
        }
        intent.putExtra("entitlementChanges.displayToast", displayEntitlementChangesToast);
        startActivity(intent);
        finish();
    }

    /**
     * Clears the stored credentials with false and rebuilds the login fragment from the now-empty
     * preferences.
     */
    private void invalidateLoginPreferences() {
        clearCredentials(false);
        showMainLoginDialog();
    }

    /**
     * Drops the cached accounts, the stored login and the provisioning credentials, and forgets
     * the account-selection result so the next request gets a fresh pending promise.
     */
    public void clearCredentials(boolean keepLoggedInUser) {
        accounts = null;
        LoginUtils.clearLogin(session, keepLoggedInUser, getLoginPreferences());
        session.clearProvisionCredentials();
        getSelectAccountPromise().forgetResult(Promise.Amnesia.FULL);
    }

    /**
     * The logo file name comes from the default preferences, and the file is read from the
     * external cache directory. It is decoded as 160 dpi and scaled to the screen, so a 480 dpi
     * device gets it three times larger. An IOException is logged and leaves loginLogo null.
     */
    private void restorePreferences() {
        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String loginLogoFileName = defaultPreferences.getString("LOGIN_LOGO_FILE", null);
        if (null != loginLogoFileName) {
            ItvLog.i(TAG, "operator logo found in files: " + loginLogoFileName);
            try (InputStream inputStream = new FileInputStream(new File(getExternalCacheDir(), loginLogoFileName))) {
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inDensity = DisplayMetrics.DENSITY_DEFAULT;
                opt.inTargetDensity = getResources().getDisplayMetrics().densityDpi;
                opt.inScaled = true;
                loginLogo = BitmapFactory.decodeStream(inputStream, null, opt);
                ItvLog.d(TAG, "Login screen logo found");
            } catch (IOException e) {
                ItvLog.w(TAG, e.toString());
            }
        } else {
            ItvLog.i(TAG, "operator logo not found in files");
        }
    }


    /**
     * Reads the stored login values and adds the tablet chooser auto-login flag taken from the intent.
     */
    public Bundle readStoredPrefs() {
        // The intent extra defaults to the tablet auto-login resource; writing false back with
        // setIntent means later calls (for example after logout) no longer request auto-login.
        Bundle b = LoginUtils.readStoredPrefs(this, getLoginPreferences(), session, accounts, saveEachPassword);
        Intent intent = getIntent();
        b.putBoolean("auto_login_chooser_tablet", intent.getBooleanExtra("auto_login_chooser_tablet", isTabletAutoLoginEnabled));
        intent.putExtra("auto_login_chooser_tablet", false);
        setIntent(intent);
        return b;
    }

    /**
     * Records the last logged user and, when the session has accounts, keeps its own copy of their
     * list.
     */
    protected void saveLogin(UserAccountObject account, ItvSession.LoginData loginData) {
        UsersDataManager userMgr = session.getUsers();
        LoginUtils.updateLastLoggedUser(getLoginPreferences(), userMgr, account, loginData, saveEachPassword);
        if (userMgr.areAccountsAvailable()) {
            accounts = new ArrayList<>(userMgr.getAccounts());
        }
    }

    /**
     * Maps a message to an optional title and URL button. Example:
     * login_msg_nt_max_devices_reached gives a "manage devices" button opening its URL plus a
     * cancel button; login_failed gives the wrong-credentials title and only a dismiss button; a
     * forced update uses loginRestrictedUpdateUrl.
     */
    private void showError(int messageId, final boolean goToLogin) {
        String url = null;
        int titleId = 0;
        int urlBtnId = 0;

        switch (messageId) {
            case R.string.login_failed:
                titleId = R.string.wrong_credentials;
                break;
            case R.string.external_account_not_subscribed_for_minerva:
                urlBtnId = R.string.error_sign_up_button;
                url = getString(R.string.external_account_not_subscribed_for_minerva_url);
                break;
            case R.string.login_msg_nt_max_devices_reached:
                urlBtnId = R.string.login_msg_manage_devices_btn;
                url = getString(R.string.url_manage_devices_login);
                break;
            case R.string.app_force_update_error_message:
                titleId = R.string.update_required;
                urlBtnId = R.string.update;
                url = loginRestrictedUpdateUrl;
        }

        final AlertDialog dialog = new AlertDialog.Builder(getThemedContext()).create();
        if (0 != titleId) {
            dialog.setTitle(titleId);
        } else {
            dialog.setTitle(null);
        }

        dialog.setMessage(getString(messageId));
        final String urlToBrowse = url;
        // A URL button appears only when both a label and a non-empty URL exist; otherwise the
        // single button reads "dismiss".
        if (0 == urlBtnId || TextUtils.isEmpty(urlToBrowse)) {
            urlBtnId = R.string.dismiss;
        } else {
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(urlBtnId), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppUtils.goToExternalUrl(SharedLogin.this, urlToBrowse, getThemedContext());
                }
            });
            // Since there is a custom button, add a dismiss-like cancel
            urlBtnId = R.string.generic_btn_cancel;
        }
        // With goToLogin set, both this button and the dismiss listener rebuild the login
        // fragment, so closing the dialog any way returns to the form.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(urlBtnId), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (goToLogin) {
                    showMainLoginDialog();
                }
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (goToLogin) {
                    showMainLoginDialog();
                }
            }
        });
        dialog.show();
    }

    /**
     * Credentials are cleared when EdgeCommError reports that the error needs it; a required email
     * login also wipes the stored preferences. A visible chooser is replaced by the main form; a
     * failed anonymous attempt that was not skipped shows the anonymous error fragment; anything
     * else shows a dialog.
     */
    protected void onLoginFailed(int messageId) {
        boolean goToLogin = EdgeCommError.isErrorRequiringClearCredentials(messageId);
        Fragment currentFragment = getCurrentFragment();

        if (goToLogin) {
            clearCredentials(true);
        }
        if (messageId == R.string.email_login_required) {
            invalidateLoginPreferences();
        }
        if ((currentFragment instanceof ChooserAuthFragment) && goToLogin) {
            showMainLoginDialog();
        } else {
            if (isAnonymousLogin && !skipAnonymousLogin) {
                session.clearLastLoggedCredentials();
                isAnonymousLogin = false;
                showAnonymousErrorFragment();
            } else {
                showError(messageId, goToLogin);
            }
        }
    }

    private void showAnonymousErrorFragment() {
        // Clears the back-to-anonymous preference before the error fragment is shown.
        setBackAnonLogin(false);
        AnonymousErrorFragment anonymousErrorFragment = AnonymousErrorFragment.newInstance();
        getSupportFragmentManager().beginTransaction().replace(R.id.login_flipper, anonymousErrorFragment).commit();
    }

    /**
     * Offline, the login stops here unless the session supports offline mode. Order matters:
     * waitHome forgets the login promise's result, so resolving it first would discard the new
     * data.
     */
    protected void edgeLogin(ItvSession.LoginData loginData) {
        // Kept so startOneSignal can read the username after success.
        this.loginData = loginData;
        if (!isConnectedToInternet()) {
            if (!session.isOfflineModeSupported()) {
                return;
            }
        }
        if (mLoginListener != null) {
            mLoginListener.setEnabled(false);
        }

        progressDialog.show();
        session.forgetHome(Promise.Amnesia.FULL);
        waitHome();

        // provide requested data to Itv Session
        getLoginPromise().resolve(Promise.forValue(loginData));
    }

    /**
     * Opens the URL stored as a String in the view's tag; views with any other tag are ignored.
     */
    public void goToUrl(View view) {
        Object tag = view.getTag();
        if (tag instanceof String) {
            AppUtils.goToExternalUrl(this, (String) tag, getThemedContext());
        }
    }

    /**
     * The padding values are raw pixels, since setPadding takes pixels; the text sizes are in sp.
     */
    public void helpOption(View view) {
        Resources resources = getResources();
        final int padding = 10;
        final int textSize = 20;

        TextView dialogTitle = new TextView(this);
        dialogTitle.setText(R.string.information);
        dialogTitle.setPadding(padding, padding, padding, padding);
        dialogTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        dialogTitle.setGravity(Gravity.CENTER);
        dialogTitle.setTextColor(ResourcesCompat.getColor(resources, R.color.primary, null));

        final TextView dialogText = new TextView(this);
        dialogText.setText(R.string.text_help_linkout);
        dialogText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        dialogText.setGravity(Gravity.CENTER);
        dialogText.setPadding(padding, padding, padding, padding);
        dialogText.setTextIsSelectable(true);

        final AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setCustomTitle(dialogTitle)
                .setView(dialogText)
                .setPositiveButton(R.string.generic_btn_ok, null)
                .create();
        alertDialog.show();
        // Centers the standard message view when the dialog has one; the custom view already
        // centers its text.
        TextView message = alertDialog.findViewById(android.R.id.message);
        if (null != message) {
            message.setGravity(Gravity.CENTER);
        }
    }

    /**
     * Asks for confirmation first; only the positive button wipes the stored login, and the
     * negative button just closes the dialog.
     */
    public void clearCredentials(View view) {
        final AlertDialog dialog = new AlertDialog.Builder(getThemedContext()).create();
        dialog.setTitle(null);
        dialog.setMessage(getString(R.string.clear_credentials_warning_message));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.clear_credentials_confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                invalidateLoginPreferences();
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.generic_btn_cancel), (DialogInterface.OnClickListener) null);
        dialog.show();
    }

    /**
     * Setting SKIP_ANONYMOUS and back_anon_login makes the next fragment a non-anonymous one
     * (user/password for COGNITO). A pending account choice is cancelled and the profile token
     * extra removed before the session and credentials are reset and the form is rebuilt.
     */
    public void onLogout() {
        editor.putBoolean(SKIP_ANONYMOUS, true);
        setBackAnonLogin(true);
        editor.apply();
        accounts = null;
        if (mSelectAccountPromise != null && mSelectAccountPromise.isRunning()) {
            mSelectAccountPromise.cancel();
        }
        if (getIntent().hasExtra(SharedLogin.LOGIN_PROFILE_TOKEN)) {
            getIntent().removeExtra(SharedLogin.LOGIN_PROFILE_TOKEN);
        }
        if (session == null) {
            session = ItvSession.getInstance();
        }
        session.forgetHome(Promise.Amnesia.FULL);
        clearCredentials(true);
        showMainLoginDialog();
    }

    /**
     * Holds a single listener; a new one replaces the previous one.
     */
    void setLoginListener(LoginListener listener) {
        mLoginListener = listener;
        ItvLog.d(TAG, "login listener set " + listener.getClass().getName());
    }

    /**
     * Only the current listener can remove itself, so a late removal from an older fragment leaves
     * a newer listener in place.
     */
    void removeLoginListener(LoginListener listener) {
        if (mLoginListener == listener) {
            mLoginListener = null;
            ItvLog.d(TAG, "login listener removed " + listener.getClass().getName());
        } else {
            ItvLog.d(TAG, "login listener remove skipped for " + listener.getClass().getName());
        }
    }

    /**
     * It returns the name of the login class, depending on the device (tablet or phone)
     */
    public static String getLoginClassName() {
        // Depends on LayoutUtils having been initialised, as onCreate does.
        return LayoutUtils.isTablet() ? TABLET_LOGIN : PHONE_LOGIN;
    }

    private Context getThemedContext() {
        return mThemedContext;
    }

    @Override
    public void onConnectionChanged(boolean isConnected) {
        // Nothing changes when offline mode is supported or no listener is set; going offline
        // shows the alert once and disables the form, and reconnecting only re-enables it.
        if (mLoginListener != null && !session.isOfflineModeSupported()) {
            if (isConnected) {
                mLoginListener.setEnabled(true);
            } else {
                if (alertNoInternetConnection != null) {
                    if (!alertNoInternetConnection.isShowing()) {
                        alertNoInternetConnection.show();
                    }
                }
                mLoginListener.setEnabled(false);
            }
        }
    }

    @Override
    public void onSystemRotationPropertyChanged() {
        AppUtils.setOrientation(getContentResolver(), this);
    }

    // CredentialsProvider implementation

    @Override
    public Promise<ItvSession.LoginData> promiseLoginData(ItvSession session) {
        // Always the same promise object until it is created anew; edgeLogin resolves it.
        return getLoginPromise();
    }

    @Override
    public Promise<UserAccountObject> promiseSelectAccount(ItvSession.LoginData loginData, List<UserAccountObject> availableAccounts) {
        // The customer's own login is stored (an account's login stores neither username nor
        // password), so that a next start resumes with it.
        LoginUtils.updateLoginPreferences(getLoginPreferences(), loginData, null);
        LoginUtils.updateLastLoggedUser(getLoginPreferences(), session.getUsers(), null, loginData, saveEachPassword);
        notifyListener(availableAccounts);
        if (!getSelectAccountPromise().isFinished()) {
            progressDialog.dismiss();
        }
        return getSelectAccountPromise();
    }

    private Promise<ItvSession.LoginData> getLoginPromise() {
        // Created on first use and tagged; later calls return the same instance.
        if (mLoginPromise == null) {
            mLoginPromise = Promise.<ItvSession.LoginData>forLater();
            mLoginPromise.setTag("SharedLogin.mLoginPromise");
        }
        return mLoginPromise;
    }

    public Promise<UserAccountObject> getSelectAccountPromise() {
        // Created on first use and tagged; later calls return the same instance.
        if (mSelectAccountPromise == null) {
            mSelectAccountPromise = Promise.<UserAccountObject>forLater();
            mSelectAccountPromise.setTag("SharedLogin.mSelectAccountPromise");
        }
        return mSelectAccountPromise;

    }

    private void waitHome() {
        // Forgets any previous login data so the session waits for fresh data. Unsubscribing first
        // keeps loginCallback from being registered twice when both onCreate and edgeLogin call
        // this.
        getLoginPromise().forgetResult(Promise.Amnesia.FULL);
        session.home().unsubscribe(loginCallback);
        session.home().subscribe(loginCallback);
    }

    /**
     * Callback on the session's home result; as a UICallback it is built with this activity.
     */
    Promise.Callback<ManagerHolder> loginCallback = new Promise.UICallback<ManagerHolder>(this) {
        @Override
        protected void onArrival(ManagerHolder result) {
            notifyListener(result.users.getAccounts());
            editor.putBoolean(SKIP_ANONYMOUS, false);
            editor.apply();
            SessionDataManager sessionDataManager = result.sessionData;
            // The current account is looked up by the session's account id; saveLogin then records
            // it with the login data.
            UserAccountObject accountObject = session.getUsers().getCurrentAccount(sessionDataManager.getAccountId());
            saveLogin(accountObject, result.loginData);
            LoginUtils.updateLoginPreferences(getLoginPreferences(), result.loginData, sessionDataManager.getDeviceId());
            if (LoginUtils.hasOldLoginData(getLoginPreferences(), session)) {
                LoginUtils.clearOldLoginData(getLoginPreferences(), session);
            }

            // A session that has services but no features is sent through onError as a 404, so the
            // user stays on the login screen.
            if (!sessionDataManager.hasAnyFeature() && sessionDataManager.hasAnyService()) {
                onError(new EdgeCommException(404));
                return;
            }
            startMainActivity();
        }

        @Override
        protected void onError(Exception e) {
            // Sets back_anon_login so Back returns to the main form after a failure.
            setBackAnonLogin(true);
            ItvLog.d(TAG, "Login failed", e);
            notifyListener(null);
            progressDialog.dismiss();
            int messageId = EdgeCommError.getMessageForError(e);
            // For deprovisioned or inactive devices, a non-empty device id from the error replaces
            // the stored DEVICE_ID and is shown on screen.
            if ((messageId == R.string.deprovisioned_devices_contact_provider) || (messageId == R.string.inactive_device_error)) {
                String newDeviceId = EdgeCommError.getAdditionalInfo(e);
                if (null != newDeviceId && !"".equals(newDeviceId)) {
                    SharedPreferences.Editor loginPrefsEditor = getSharedPreferences(getLoginClassName(), Context.MODE_PRIVATE).edit();
                    loginPrefsEditor.putString("DEVICE_ID", newDeviceId).apply();
                    AppUtils.setDeviceId(SharedLogin.this, findViewById(R.id.login_device_id));
                }
            } else if (messageId == R.string.app_force_update_error_message) {
                loginRestrictedUpdateUrl = EdgeCommError.getAdditionalInfo(e);
            }
            onLoginFailed(messageId);
            // The logged-in flag is cleared last, after the failure has been handled.
            LoginUtils.setLoggedIn(getLoginPreferences(), false);
        }
    };

    /**
     * A non-empty list forgets the pending login data and passes the accounts to the listener; a
     * null or empty list only re-enables the listener's form.
     */
    private void notifyListener(List<UserAccountObject> availableAccounts) {
        if (mLoginListener != null) {
            if (availableAccounts != null && availableAccounts.size() > 0) {
                // drop the pending login data before handing the accounts to the listener
                getLoginPromise().forgetResult(Promise.Amnesia.FULL);
                mLoginListener.onLoginResult(availableAccounts);
            }
            mLoginListener.setEnabled(true);
        }
    }

    private Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.login_flipper);
    }

    @Override
    protected void onDestroy() {
        // Unregisters from the session and cancels its home promise so no callback reaches this
        // destroyed activity.
        super.onDestroy();
        session.setCredentialsProvider(null);
        session.home().cancel();
    }


    /**
     * Reads the stored prefs again just for "server_url"; unlike readStoredPrefs it leaves the
     * intent untouched.
     */
    public String getPredefinedServer() {
        return LoginUtils.readStoredPrefs(this, getLoginPreferences(), session, accounts, saveEachPassword).getString("server_url");
    }

    public boolean startAnonymousLogin() {
        // True only with a non-empty anonymous token and the skip flag off; the flag is refreshed
        // in getBOLoginFragment.
        return (!TextUtils.isEmpty(anonymousToken) && !skipAnonymousLogin);
    }

    @Override
    public void onBackPressed() {
        // After a logout or failure, Back clears both flags and rebuilds the form, so anonymous
        // login can be offered again; otherwise the default Back behaviour applies.
        backAnonLogin = getBackAnonLogin();
        if (backAnonLogin) {
            editor.putBoolean(SKIP_ANONYMOUS, false);
            setBackAnonLogin(false);
            editor.apply();
            showMainLoginDialog();
        } else {
            super.onBackPressed();
        }
    }

    public void setBackAnonLogin(boolean value) {
        // A local editor on the session preferences, separate from the field of the same name.
        SharedPreferences.Editor editor = session.getPreferences().edit();
        editor.putBoolean("back_anon_login", value);
        editor.apply();
    }

    public boolean getBackAnonLogin() {
        return session.getPreferences().getBoolean("back_anon_login", false);
    }
}
