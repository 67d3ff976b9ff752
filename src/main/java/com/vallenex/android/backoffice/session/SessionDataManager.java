package com.vallenex.android.backoffice.session;

import android.preference.PreferenceManager;

import com.vallenex.android.AppLibraryItem;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvParentObject;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.backoffice.configurables.VideoQualityLevel;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.utils.DetailedInfoProvider;
import com.vallenex.android.utils.async.Promise;

import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * What the content server said about the logged-in device, account and subscription: the login
 * reply, whose "followUp" object FollowUpData reads.
 */
public class SessionDataManager {

    /**
     * What the username of a login is: an email-like external account (CVA, ETI_TVID), a web
     * sign-in token (COGNITO) or an account id.
     */
    public enum UsernameType {
        UNDEFINED,
        COGNITO,
        CVA,
        ETI_TVID,
        ACCOUNT_ID;

        /**
         * The type named by {@code value} (case ignored); UNDEFINED for an unknown name.
         */
        public static UsernameType getByValue(String value) {
            for (UsernameType type : values()) {
                if (type.name().equalsIgnoreCase(value)) {
                    return type;
                }
            }
            return UNDEFINED;
        }
    }

    private final ItvEdgeManager edgeManager;
    private final FollowUpData followUp;
    private final boolean anonymousLogin;
    private final boolean bingeEnabled;
    private final boolean castIntegration;
    private final DetailedInfoProvider infoProvider = new DetailedInfoProvider();
    private final Promise<String> token;
    private ItvParentObject appsVodRoot;
    private boolean hasGooglePlayServices;

    /**
     * @param loginReply the login reply: "followUp" and "session"
     */
    public SessionDataManager(ItvEdgeManager edgeManager, JSONObject loginReply) {
        this.edgeManager = edgeManager;
        // the reply names the features of this login only
        ServicePackage.release();
        this.followUp = new FollowUpData(loginReply);
        JSONObject session = loginReply.optJSONObject("session");
        this.anonymousLogin = session != null && session.optBoolean("anonymous");
        JSONObject followUpReply = loginReply.optJSONObject("followUp");
        this.bingeEnabled = followUpReply != null && followUpReply.has("bingeConfiguration");
        JSONObject chromecast = followUpReply != null ? followUpReply.optJSONObject("chromecastData") : null;
        this.castIntegration = chromecast != null && chromecast.optBoolean("chromecastFlag");
        followUp.mscsData = followUpReply != null ? followUpReply.optJSONObject("multiscreenData") : null;
        JSONObject userData = followUpReply != null ? followUpReply.optJSONObject("userData") : null;
        // the account logged in, as the reply describes it (its id, PIN and whether it asks for it)
        followUp.currentAccount = userData != null ? new UserAccountObject(userData) { } : null;
        token = edgeManager == null ? null : edgeManager.getNetwork().makePromise(() ->
                Promise.forValue(edgeManager.getSessionResult().getAuthorizationHeader().get("Authorization")));
    }

    public ItvEdgeManager getEdgeManager() {
        return edgeManager;
    }

    /**
     * The app library: the apps that VOD assets of their providers open in.
     */
    public synchronized ItvParentObject getAppsVodRoot() {
        if (appsVodRoot == null) {
            appsVodRoot = new ItvParentObject(edgeManager, "/apps/vod");
        }
        return appsVodRoot;
    }

    /**
     * The app library as a category: its children are the apps.
     */
    public ItvParentObject getAppsRoot() {
        return getAppsVodRoot();
    }

    /**
     * The apps of the app library (loaded with the login).
     */
    public Promise<List<CommonInfo>> getAppListPromise() {
        return getAppsVodRoot().getPagingPromise();
    }

    /**
     * The app of the app library with {@code appId}; null when there is none or the library is
     * not loaded yet.
     */
    public AppLibraryItem getAppById(String appId) throws ExecutionException, InterruptedException {
        Promise<List<CommonInfo>> apps = getAppListPromise();
        if (apps.isFinished()) {
            for (CommonInfo app : apps.get()) {
                if (app instanceof AppLibraryItem && ((AppLibraryItem) app).getId().equals(appId)) {
                    return (AppLibraryItem) app;
                }
            }
        }
        return null;
    }

    /**
     * The session token (the Authorization header value); forgetting it makes the next subscriber
     * read it again.
     */
    public Promise<String> getToken() {
        return token;
    }

    /**
     * The qualities downloads can be made in.
     */
    public Promise<List<VideoQualityLevel>> getVideoQualityLevelsPromise() {
        return edgeManager.promiseVideoQualityLevels();
    }

    public boolean isAnonymousLogin() {
        return anonymousLogin;
    }

    public String getAccountId() {
        return followUp.accountId;
    }

    public String getDeviceId() {
        return followUp.deviceId;
    }

    public String getCustomerId() {
        return followUp.customerId;
    }

    /**
     * The account logged in, with its PIN; null when the reply had no user data.
     */
    public UserAccountObject getCurrentAccount() {
        return followUp.currentAccount;
    }

    /**
     * Whether purchases ask for the account's PIN.
     */
    public boolean isPinRequired() {
        return followUp.requiresPin;
    }

    /**
     * What unlocks parental control (the account's PIN); null when the reply gave none, and
     * parental control then counts as off.
     */
    public String getParentalUnlockString() {
        return followUp.pin;
    }

    /**
     * The address of the operator's theme zip named by the login reply, or null when it named none.
     */
    public String getBrandingUri() {
        return followUp.brandingUri;
    }

    /**
     * The version of the theme named by the login reply, or null.
     */
    public String getBrandingVersion() {
        return followUp.brandingVersion;
    }

    /**
     * The texts and progress values of content items for this session.
     */
    public DetailedInfoProvider getInfoProvider() {
        return infoProvider;
    }

    /**
     * The audio languages the user prefers (ISO 639-2), the first first; null when none is set.
     */
    public String[] getPreferredAudio() {
        return followUp.preferredAudio;
    }

    /**
     * The subtitle languages the user prefers (ISO 639-2), the first first; null when none is set.
     */
    public String[] getPreferredSubtitles() {
        return followUp.preferredSubtitles;
    }

    public boolean hasAnyService() {
        ServicePackage servicePackage = servicePackage();
        return servicePackage != null && servicePackage.hasAnyService();
    }

    /**
     * True when the subscription has a service to watch (live TV or on demand).
     */
    public boolean hasPlayback() {
        return hasAnyService();
    }

    /**
     * Whether the player offers the next episode at the end of one (the reply has a binge
     * configuration).
     */
    public boolean isBingeEnabled() {
        return bingeEnabled;
    }

    /**
     * Episodes played one after another without the user before autoplay stops; -1 for no limit.
     */
    public int getBingeAutoplayEpisodesCount() {
        return followUp.limitAutoplayEpisodesCount;
    }

    /**
     * Seconds without the user before autoplay stops; -1 for no limit.
     */
    public long getBingeAutoplayTimeLimitSeconds() {
        return followUp.limitAutoplayTimeSeconds;
    }

    /**
     * Whether the customer's set-top boxes are reachable (the reply's multiscreenData).
     */
    public boolean hasMSCS() {
        return followUp.hasMSCS;
    }

    /**
     * Whether content can be pushed to and pulled from the customer's other screens: the
     * subscription has them and, when it also has Chromecast, the user chose them over it.
     */
    public boolean hasMultiScreen() {
        return followUp.hasMSCS && !(hasBothCastAndMse() && isCastChosen());
    }

    /**
     * Whether playback can go to a Chromecast (the reply's chromecastData, like multiscreenData,
     * and Google Play services on the device): when the subscription also has multiscreen, only
     * while the user chose Chromecast.
     */
    public boolean hasCastIntegration() {
        return castIntegration && hasGooglePlayServices && (!followUp.hasMSCS || isCastChosen());
    }

    /**
     * Whether both Chromecast and multiscreen are offered, so the user picks one ("castEnabled",
     * Chromecast unless set).
     */
    public boolean hasBothCastAndMse() {
        return castIntegration && hasGooglePlayServices && followUp.hasMSCS;
    }

    private static boolean isCastChosen() {
        return PreferenceManager.getDefaultSharedPreferences(ItvFusionApp.getInstance()).getBoolean("castEnabled", true);
    }

    public void setHasGooglePlayServices(boolean hasGooglePlayServices) {
        this.hasGooglePlayServices = hasGooglePlayServices;
    }

    /**
     * Whether the set-top boxes can be driven from here (multiscreenData's softRemoteFlag).
     */
    public boolean hasSoftRemote() {
        return followUp.mscsData != null && followUp.mscsData.optBoolean("softRemoteFlag");
    }

    /**
     * Whether the subscription has the watch-together panel (service WATCH_TOGETHER).
     */
    public boolean hasWatchTogether() {
        return hasService("WATCH_TOGETHER");
    }

    /**
     * Whether the subscription has smart highlights (service SMART_HIGHLIGHTS).
     */
    public boolean hasSmartHighlightsService() {
        return hasService("SMART_HIGHLIGHTS");
    }

    /**
     * Whether the user can turn smart highlights on: the service, for a signed-in (not guest) user.
     */
    public boolean hasSmartHighlights() {
        return hasSmartHighlightsService() && !anonymousLogin;
    }

    /**
     * Whether this device's play time and count are reported (the reply has device record data).
     */
    public boolean hasDeviceTracking() {
        return followUp.trackingData != null;
    }

    /**
     * Whether the device record data asks for a stream slot before each playback.
     */
    public boolean hasStreamManagement() {
        return hasDeviceTracking() && followUp.trackingData.optBoolean("streamManagement");
    }

    /**
     * The device-record stream slots (hasStreamManagement), the way that predates the PRM's
     * concurrency checks.
     */
    public boolean hasOldStreamManagement() {
        return hasStreamManagement();
    }

    public boolean hasAnyFeature() {
        ServicePackage servicePackage = servicePackage();
        return servicePackage != null && servicePackage.hasAnyFeature();
    }

    public boolean hasCatchupTV() {
        return has(ServicePackage.Feature.CATCHUP_TV);
    }

    public boolean hasRestartTv() {
        return has(ServicePackage.Feature.RESTART_TV);
    }

    private boolean hasService(String service) {
        ServicePackage servicePackage = servicePackage();
        return servicePackage != null && servicePackage.hasService(service);
    }

    private boolean has(ServicePackage.Feature feature) {
        ServicePackage servicePackage = servicePackage();
        return servicePackage != null && servicePackage.has(feature);
    }

    /**
     * The service package of the latest login, or null when it named none.
     */
    private static ServicePackage servicePackage() {
        try {
            return ServicePackage.getInstance();
        } catch (InstantiationException e) {
            return null;
        }
    }
}
