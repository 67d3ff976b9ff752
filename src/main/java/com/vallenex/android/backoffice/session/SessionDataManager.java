package com.vallenex.android.backoffice.session;

import com.vallenex.android.ItvParentObject;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.configurables.VideoQualityLevel;
import com.vallenex.android.utils.DetailedInfoProvider;
import com.vallenex.android.utils.async.Promise;

import org.json.JSONObject;

import java.util.List;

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
    private ItvParentObject appsVodRoot;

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
     * Whether content can be pushed to and pulled from the customer's other screens.
     */
    public boolean hasMultiScreen() {
        return followUp.hasMSCS;
    }

    /**
     * Whether playback can go to a Chromecast (the reply's chromecastData, like multiscreenData).
     */
    public boolean hasCastIntegration() {
        return castIntegration;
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
