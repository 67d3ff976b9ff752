package com.vallenex.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.core.util.Pair;

import com.vallenex.android.backoffice.BrandingDataManager;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.backoffice.UsersDataManager;
import com.vallenex.android.backoffice.configurables.ConfigurationsManager;
import com.vallenex.android.backoffice.session.ServicePackage;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.vod.VodDataManager;
import com.vallenex.android.cachers.ImageManager;
import com.vallenex.android.offline.DownloadManager;
import com.vallenex.android.ppv.PpvController;
import com.vallenex.android.remotescheduler.RecordingsDataManager_v3;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.android.utils.async.SyncAdapter;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;

/**
 * The session with the content server. {@link #home()} is the logged-in session: subscribing
 * while it is idle starts a run that asks the {@link CredentialsProvider} for login data, logs in,
 * lets the provider choose among several accounts, and hands out a {@link ManagerHolder}. The
 * same promise is kept until {@link #forgetHome} drops it.
 */
public class ItvSession {

    private static final String TAG = "ItvSession";

    private static final String PREFERENCES = "ItvSession";
    private static final String SAVED_LOGIN_DATA = "saved_login_data";
    private static final String LAST_LOGGED_USERNAME = "last_logged_username";
    private static final String LAST_LOGGED_PASSWORD = "last_logged_password";
    private static final String SMART_HIGHLIGHT_ENABLED = "smart_highlight_enabled";
    private static final String SMART_HIGHLIGHT_ENABLED_TIMESTAMP = "smart_highlight_enabled_timestamp";
    private static final String SMART_HIGHLIGHT_PROMPT_SHOWED = "smart_highlight_prompt_showed";
    private static final String[] SMART_HIGHLIGHTS_PREFERENCES = {
            SMART_HIGHLIGHT_ENABLED, SMART_HIGHLIGHT_ENABLED_TIMESTAMP, SMART_HIGHLIGHT_PROMPT_SHOWED};
    /** How long a resync waits, so that the devices a server command reaches do not log in at once. */
    private static final long RESYNC_DELAY_MS = 3000;

    private static ItvSession sInstance;

    private final Context context;
    private final Bus bus = new Bus();
    private final UsersDataManager users = new UsersDataManager(this);
    private final ImageManager imageManager;
    private final BrandingDataManager branding;
    private final Promise<ManagerHolder> home;
    private CredentialsProvider credentialsProvider;
    private ItvEdgeManager edgeManager;
    private SessionDataManager sessionData;
    /** Pay-per-view is off until the session enables it. */
    private PpvController ppvController = new PpvController(false);
    /** The EPG once loaded; null before. */
    private EpgDataManager epg;
    /** The signed-in profile's parental rules; null before login and after shutdown. */
    private ParentalControlManager parental;
    /** The network recordings of the logged-in account; null before login and for guests. */
    private RecordingsDataManager_v3 recordings;
    /** The navigation, pages and search trees of the logged-in account; null before login. */
    private ConfigurationsManager configurations;
    /** The on-demand catalogue; null before login. */
    private VodDataManager vod;
    /** Asks the content server for download resources. */
    private final PRMManager prm = new PRMManager(this);
    /** The downloads of the screen in front; null when it has none. */
    private DownloadManager downloadManager;
    /** Counts forgotten runs: a run commits nothing once the count moved on. */
    private int generation;
    /** Off: a login run keeps the navigation configuration it has instead of loading it. */
    private boolean configCollectionEnabled = true;
    /** Gets the result of each resync; null while no screen waits for one. */
    private Promise.Callback<ManagerHolder> resyncCallback;
    /** The password typed on the guest screen for the login after it; held in memory only. */
    private String passwordFromAnon;

    private ItvSession(Context context) {
        this.context = context;
        imageManager = new ImageManager(context, bus);
        branding = new BrandingDataManager(context, bus);
        home = new Promise<>(bus.network, new Callable<Promise<ManagerHolder>>() {
            @Override
            public Promise<ManagerHolder> call() throws Exception {
                return runHome();
            }
        });
        home.setTag("ItvSession.home");
    }

    /**
     * The session of this application.
     */
    public static synchronized ItvSession getInstance() {
        ItvFusionApp app = ItvFusionApp.getInstance();
        // one session per application object (tests make a new application for each test)
        if (sInstance == null || sInstance.context != app) {
            sInstance = new ItvSession(app);
        }
        return sInstance;
    }

    /**
     * The logged-in session; subscribing while idle starts a login run.
     */
    public Promise<ManagerHolder> home() {
        return home;
    }

    /**
     * FULL drops the home result and stops a run in progress; FAILURES_ONLY drops only a failure.
     */
    public void forgetHome(Promise.Amnesia amnesia) {
        if (amnesia == Promise.Amnesia.FULL) {
            synchronized (this) {
                generation++;
            }
        }
        home.forgetResult(amnesia);
    }

    public synchronized void setCredentialsProvider(CredentialsProvider provider) {
        credentialsProvider = provider;
    }

    public SharedPreferences getPreferences() {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public UsersDataManager getUsers() {
        return users;
    }

    /**
     * What the server said at the latest login; null before it and after {@link #shutdown()}.
     */
    public synchronized SessionDataManager getSessionData() {
        return sessionData;
    }

    /**
     * The client of the logged-in session; null before login and after {@link #shutdown()}.
     */
    public synchronized ItvEdgeManager getEdgeManager() {
        return edgeManager;
    }

    public synchronized PpvController getPpvController() {
        return ppvController;
    }

    /**
     * The EPG; null until it is loaded.
     */
    public synchronized EpgDataManager getEpg() {
        return epg;
    }

    /**
     * The parental rules of the signed-in profile; null before login and after {@link #shutdown()}.
     */
    public synchronized ParentalControlManager getParental() {
        return parental;
    }

    /**
     * The navigation, pages and search trees of the logged-in account; null before login and
     * after {@link #shutdown()}.
     */
    public synchronized ConfigurationsManager getConfigurationsManager() {
        return configurations;
    }

    /**
     * The on-demand catalogue; null before login and after {@link #shutdown()}.
     */
    public synchronized VodDataManager getVodCategoriesManager() {
        return vod;
    }

    /**
     * The network recordings of the logged-in account; null before login, after
     * {@link #shutdown()} and for guests.
     */
    public synchronized RecordingsDataManager_v3 getRecordings_v3() {
        return recordings;
    }

    /**
     * The images loaded from the server, and the placeholders shown until they arrive.
     */
    public ImageManager getImageManager() {
        return imageManager;
    }

    /**
     * The operator's theme (colours, logos, title) applied at the latest login.
     */
    public BrandingDataManager getBranding() {
        return branding;
    }

    /**
     * A promise that runs {@code work} on the network threads when subscribed; {@code tag} names
     * it in the log.
     */
    public <T> Promise<T> makePromise(String tag, Callable<Promise<T>> work) {
        Promise<T> promise = bus.network.makePromise(work);
        promise.setTag(tag);
        return promise;
    }

    /**
     * Like {@link #makePromise(String, Callable)}, for work that gives its value directly. (W's
     * first bound, Object, keeps the two apart once their types are erased.)
     */
    public <T, W extends Object & Callable<T>> Promise<T> makePromise(String tag, final W work) {
        return makePromise(tag, new Callable<Promise<T>>() {
            @Override
            public Promise<T> call() throws Exception {
                return Promise.forValue(work.call());
            }
        });
    }

    /**
     * The token for browsing as a guest (R.string.anonymous_token); empty when guests are off.
     */
    public String getAnonymousToken() {
        return context.getString(R.string.anonymous_token);
    }

    /**
     * Whether this build offers downloads (R.bool.downloads_feature_configured).
     */
    public boolean isDownloadsFeatureConfigured() {
        return context.getResources().getBoolean(R.bool.downloads_feature_configured);
    }

    /**
     * Whether downloads can be used now: offered by the build and a download manager is set.
     */
    public synchronized boolean isDownloadsEnabled() {
        return isDownloadsFeatureConfigured() && downloadManager != null;
    }

    public synchronized void setDownloadManager(DownloadManager manager) {
        downloadManager = manager;
    }

    public PRMManager getPRM() {
        return prm;
    }

    public boolean isOfflineModeSupported() {
        return context.getResources().getBoolean(R.bool.offline_mode_supported);
    }

    /** The settings' decoder choice: "decoder_type_software" or "decoder_type_hardware". */
    private static final String DECODER_TYPE_PREFERENCE = "pref_player_decoder_type";

    /** Set for this run by setSoftwareDecoderEnabled; null follows the preference. */
    private Boolean softwareDecoderEnabled;

    /**
     * Whether the player decodes in software; hardware unless software was chosen or the player
     * fell back to it.
     */
    public boolean isSoftwareDecoderEnabled() {
        if (softwareDecoderEnabled != null) {
            return softwareDecoderEnabled;
        }
        return "decoder_type_software".equals(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(DECODER_TYPE_PREFERENCE, ""));
    }

    /**
     * save: also kept as the settings' choice for later runs.
     */
    public void setSoftwareDecoderEnabled(boolean enabled, boolean save) {
        softwareDecoderEnabled = enabled;
        if (save) {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString(DECODER_TYPE_PREFERENCE, enabled ? "decoder_type_software" : "decoder_type_hardware")
                    .apply();
        }
    }

    /**
     * Whether the settings offer the choice of decoder (R.bool.enable_decoder_preference_setting).
     */
    public boolean isDecoderPreferenceEnabled() {
        return context.getResources().getBoolean(R.bool.enable_decoder_preference_setting);
    }

    /**
     * Back to the hardware decoder: forgets the settings' choice and a fallback of this run.
     */
    public void restoreDefaultMediaDecoder() {
        softwareDecoderEnabled = null;
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(DECODER_TYPE_PREFERENCE).apply();
    }

    /**
     * The login data of the latest successful login (the password only if it was to be
     * remembered), or null.
     */
    public LoginData getSavedLoginData() {
        String saved = getPreferences().getString(SAVED_LOGIN_DATA, null);
        if (saved == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(saved);
            return new LoginData(json.getString("server"), json.getString("username"), json.optString("password"),
                    json.optString("deviceName"), SessionDataManager.UsernameType.getByValue(json.optString("usernameType")),
                    json.optBoolean("rememberMe"), json.optBoolean("autoProvision"), json.optBoolean("subAccounts"),
                    json.optBoolean("anonymous"));
        } catch (JSONException e) {
            ItvLog.w(TAG, "Saved login data unreadable", e);
            return null;
        }
    }

    /**
     * Forgets the saved login data (the provisioned server, device and user).
     */
    public void clearProvisionCredentials() {
        getPreferences().edit().remove(SAVED_LOGIN_DATA).apply();
    }

    public void saveLastLoggedCredentials(String username, String password) {
        getPreferences().edit()
                .putString(LAST_LOGGED_USERNAME, username)
                .putString(LAST_LOGGED_PASSWORD, password)
                .apply();
    }

    public String getLastLoggedUsername() {
        return getPreferences().getString(LAST_LOGGED_USERNAME, null);
    }

    public String getLastLoggedPassword() {
        return getPreferences().getString(LAST_LOGGED_PASSWORD, null);
    }

    public void setPasswordFromAnon(String password) {
        passwordFromAnon = password;
    }

    /**
     * The password the guest screen handed on, once; "" when there is none.
     */
    public String takePasswordFromAnon() {
        String password = passwordFromAnon != null ? passwordFromAnon : "";
        passwordFromAnon = null;
        return password;
    }

    public void clearLastLoggedCredentials() {
        getPreferences().edit().remove(LAST_LOGGED_USERNAME).remove(LAST_LOGGED_PASSWORD).apply();
    }

    /**
     * Forgets the smart-highlight choices, which belong to the user who made them.
     */
    public void cleanSmartHighlightsPreferences() {
        SharedPreferences.Editor editor = getPreferences().edit();
        for (String key : SMART_HIGHLIGHTS_PREFERENCES) {
            editor.remove(key);
        }
        editor.apply();
    }

    public boolean isSmartHighlightEnabled() {
        return getPreferences().getBoolean(SMART_HIGHLIGHT_ENABLED, false);
    }

    public void toggleSmartHighlight(boolean enabled) {
        getPreferences().edit().putBoolean(SMART_HIGHLIGHT_ENABLED, enabled).apply();
    }

    /**
     * Whether the user was asked about smart highlights.
     */
    public boolean isSmartHighlightPromptShowed() {
        return getPreferences().getBoolean(SMART_HIGHLIGHT_PROMPT_SHOWED, false);
    }

    public void toggleSmartHighlightPrompt(boolean showed) {
        getPreferences().edit().putBoolean(SMART_HIGHLIGHT_PROMPT_SHOWED, showed).apply();
    }

    /**
     * When smart highlights were turned on (ms since the epoch); -1 when they are off or unset.
     */
    public long getSmartHighlightEnabledTimestamp() {
        return getPreferences().getLong(SMART_HIGHLIGHT_ENABLED_TIMESTAMP, -1);
    }

    public void setSmartHighlightEnabledTimestamp(long timestamp) {
        getPreferences().edit().putLong(SMART_HIGHLIGHT_ENABLED_TIMESTAMP, timestamp).apply();
    }

    /**
     * Where the result of each resync goes; null stops delivering them.
     */
    public synchronized void setResyncCallback(Promise.Callback<ManagerHolder> callback) {
        resyncCallback = callback;
    }

    public synchronized void setEnableConfigCollection(boolean enabled) {
        configCollectionEnabled = enabled;
    }

    /**
     * Logs in again after a short delay, to learn what changed on the server. The resync callback
     * gets the new home, or its failure: {@link ServicePackage.ChangeException} when the account's
     * services changed.
     */
    public void resyncDelayed() {
        Promise.HANDLER.postDelayed(new Runnable() {
            @Override
            public void run() {
                ItvEdgeManager edge = getEdgeManager();
                final String fingerprint = edge != null ? edge.getServicesFingerprint() : null;
                forgetHome(Promise.Amnesia.FULL);
                home.subscribe(new Promise.Callback<ManagerHolder>() {
                    @Override
                    public void onResult(ManagerHolder value, Exception failure) {
                        if (value != null && fingerprint != null && !fingerprint.equals(value.edge.getServicesFingerprint())) {
                            failure = new ServicePackage.ChangeException(value.edge.getServicesFingerprint());
                            value = null;
                        }
                        Promise.Callback<ManagerHolder> callback;
                        synchronized (ItvSession.this) {
                            callback = resyncCallback;
                            // kept for this resync only: the next login (the UI rebuilt for it) loads it again
                            configCollectionEnabled = true;
                        }
                        if (callback != null) {
                            // through a promise, so that a UICallback gets it on the main thread
                            (failure != null ? Promise.<ManagerHolder>forError(failure) : Promise.forValue(value)).subscribe(callback);
                        }
                    }
                });
            }
        }, RESYNC_DELAY_MS);
    }

    /**
     * Logs in with {@code loginData} (unless {@code force} is false and a session with a known
     * account list exists) and lists the accounts; the promise runs when subscribed. Works without
     * home, also after {@link #shutdown()}.
     */
    public Promise<Pair<LoginData, List<UserAccountObject>>> requestAccounts(final LoginData loginData, final boolean force) {
        return bus.network.makePromise(new Callable<Promise<Pair<LoginData, List<UserAccountObject>>>>() {
            @Override
            public Promise<Pair<LoginData, List<UserAccountObject>>> call() throws Exception {
                ItvEdgeManager edge = getEdgeManager();
                if (!force && edge != null && users.areAccountsAvailable()) {
                    return Promise.forValue(new Pair<>(loginData, users.getAccounts()));
                }
                if (force || edge == null) {
                    edge = new ItvEdgeManager(bus, loginData);
                    JSONObject reply = edge.login(loginData);
                    synchronized (ItvSession.this) {
                        edgeManager = edge;
                        sessionData = new SessionDataManager(edge, reply);
                    }
                }
                List<UserAccountObject> accounts = edge.accounts();
                users.setAccounts(accounts);
                return Promise.forValue(new Pair<>(loginData, accounts));
            }
        });
    }

    /**
     * Ends the session: stops a login run, drops home and the session's managers. The account
     * list is kept for choosing the next account.
     */
    public void shutdown() {
        synchronized (this) {
            generation++;
            edgeManager = null;
            sessionData = null;
            recordings = null;
            configurations = null;
            vod = null;
            epg = null;
            parental = null;
            configCollectionEnabled = true;
        }
        home.forgetResult(Promise.Amnesia.FULL);
    }

    /**
     * One home run, on a network thread.
     */
    private Promise<ManagerHolder> runHome() throws Exception {
        final int run;
        final CredentialsProvider provider;
        synchronized (this) {
            run = generation;
            provider = credentialsProvider;
        }
        LoginData loginData;
        if (provider != null) {
            loginData = ask(new Callable<Promise<LoginData>>() {
                @Override
                public Promise<LoginData> call() {
                    return provider.promiseLoginData(ItvSession.this);
                }
            });
        } else {
            loginData = getSavedLoginData();
        }
        if (loginData == null) {
            throw new EdgeCommException.TokenExpired(null, "No login data");
        }

        ItvEdgeManager edge = new ItvEdgeManager(bus, loginData);
        JSONObject reply = edge.login(loginData);
        final List<UserAccountObject> accounts = loginData.subAccounts ? edge.accounts() : null;
        SessionDataManager data = commit(run, edge, reply, accounts);
        // kept already now: the accounts offered below log in at this server
        saveLoginData(loginData);

        if (accounts != null && accounts.size() > 1 && provider != null) {
            final LoginData offeredFor = loginData;
            UserAccountObject chosen = ask(new Callable<Promise<UserAccountObject>>() {
                @Override
                public Promise<UserAccountObject> call() {
                    return provider.promiseSelectAccount(offeredFor, accounts);
                }
            });
            if (chosen != null && !chosen.getAccountId().equals(data.getAccountId())) {
                loginData = loginData.forAccount(chosen);
                edge = new ItvEdgeManager(bus, loginData);
                reply = edge.login(loginData);
                data = commit(run, edge, reply, accounts);
            }
        }
        applyBranding(data);
        EpgDataManager guide = new EpgDataManager(edge);
        guide.reloadChannelLineup();
        ParentalControlManager rules = ParentalControlManager.load(edge);
        ConfigurationsManager configuration;
        synchronized (this) {
            configuration = configCollectionEnabled ? null : configurations;
        }
        if (configuration == null) {
            configuration = ConfigurationsManager.load(edge, this);
        }
        try {
            // VOD assets wait for the app library while they are built on the network threads:
            // loaded here, it cannot be queued behind them
            SyncAdapter.valueOrCause(data.getAppsVodRoot().getPagingPromise());
        } catch (EdgeCommException | IOException e) {
            ItvLog.w(TAG, "App library not loaded", e);
        }
        synchronized (this) {
            if (run != generation) {
                throw new CancellationException("Login run was forgotten");
            }
            epg = guide;
            parental = rules;
            configurations = configuration;
            vod = new VodDataManager(edge);
            saveLoginData(loginData);
        }
        return Promise.forValue(new ManagerHolder(this, loginData));
    }

    /**
     * Makes the logged-in managers current, unless the run was forgotten meanwhile.
     */
    private synchronized SessionDataManager commit(int run, ItvEdgeManager edge, JSONObject reply, List<UserAccountObject> accounts) {
        if (run != generation) {
            throw new CancellationException("Login run was forgotten");
        }
        edgeManager = edge;
        sessionData = new SessionDataManager(edge, reply);
        recordings = sessionData.isAnonymousLogin() ? null : new RecordingsDataManager_v3(context, edge);
        if (accounts != null) {
            users.setAccounts(accounts);
        }
        return sessionData;
    }

    /**
     * Applies the operator's theme that the login reply names (downloaded when it changed), or
     * the built-in colours when it names none. Blocking.
     */
    private void applyBranding(SessionDataManager data) {
        if (data.getBrandingUri() != null) {
            branding.applyBranding(data.getBrandingVersion(), data.getBrandingUri());
        } else {
            branding.applyBrandingFromAssets(context);
        }
    }

    /**
     * Asks the credentials provider on the main thread (it drives the screens) and waits here for
     * its answer. A stopped run stops waiting.
     */
    private <T> T ask(final Callable<Promise<T>> question) throws Exception {
        final Promise<T> answer = Promise.forLater();
        Promise.HANDLER.post(new Runnable() {
            @Override
            public void run() {
                try {
                    answer.resolve(question.call());
                } catch (Exception e) {
                    answer.resolve(Promise.<T>forError(e));
                }
            }
        });
        try {
            return SyncAdapter.valueOrCause(answer);
        } catch (InterruptedException e) {
            answer.cancel();
            throw e;
        }
    }

    private void saveLoginData(LoginData loginData) {
        try {
            JSONObject json = new JSONObject()
                    .put("server", ItvEdgeManager.makeAddress(loginData.address, loginData.port, loginData.https))
                    .put("username", loginData.username)
                    .put("password", loginData.rememberMe ? loginData.password : "")
                    .put("deviceName", loginData.deviceName)
                    .put("usernameType", loginData.usernameType.name())
                    .put("rememberMe", loginData.rememberMe)
                    .put("autoProvision", loginData.autoProvision)
                    .put("subAccounts", loginData.subAccounts)
                    .put("anonymous", loginData.anonymous);
            getPreferences().edit().putString(SAVED_LOGIN_DATA, json.toString()).apply();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * What a login sends. The server is given as typed ("host", "host:port", "https://host"...)
     * and kept as address (the host), port and https.
     */
    public static class LoginData {
        public final String address;
        public final int port;
        public final boolean https;
        public final String username;
        public final String password;
        public final String deviceName;
        public final SessionDataManager.UsernameType usernameType;
        public final boolean rememberMe;
        public final boolean autoProvision;
        public final boolean subAccounts;
        public final boolean anonymous;

        public LoginData(String server, String username, String password, String deviceName,
                         SessionDataManager.UsernameType usernameType, boolean rememberMe,
                         boolean autoProvision, boolean subAccounts, boolean anonymous) {
            String typed = server != null ? server.trim() : "";
            String host = typed;
            boolean secure = false;
            int portNumber = 80;
            if (!typed.isEmpty()) {
                try {
                    URI uri = URI.create(typed.contains("://") ? typed : "http://" + typed);
                    secure = "https".equalsIgnoreCase(uri.getScheme());
                    if (uri.getHost() != null) {
                        host = uri.getHost();
                    }
                    portNumber = uri.getPort() != -1 ? uri.getPort() : (secure ? 443 : 80);
                } catch (IllegalArgumentException e) {
                    ItvLog.w(TAG, "Server address not understood: " + typed);
                }
            }
            this.address = host;
            this.port = portNumber;
            this.https = secure;
            this.username = username != null ? username : "";
            this.password = password != null ? password : "";
            this.deviceName = deviceName != null ? deviceName : "";
            this.usernameType = usernameType;
            this.rememberMe = rememberMe;
            this.autoProvision = autoProvision;
            this.subAccounts = subAccounts;
            this.anonymous = anonymous;
        }

        /**
         * The same login, for {@code account} by its account id.
         */
        LoginData forAccount(UserAccountObject account) {
            return new LoginData(ItvEdgeManager.makeAddress(address, port, https), account.getAccountId(),
                    account.getPassword(), deviceName, SessionDataManager.UsernameType.ACCOUNT_ID, rememberMe,
                    autoProvision, subAccounts, anonymous);
        }
    }

    /**
     * Where a home run gets its login data and account choice from (the login screen). Both
     * promises may already be resolved.
     */
    public interface CredentialsProvider {
        Promise<LoginData> promiseLoginData(ItvSession session);

        Promise<UserAccountObject> promiseSelectAccount(LoginData loginData, List<UserAccountObject> availableAccounts);
    }
}
