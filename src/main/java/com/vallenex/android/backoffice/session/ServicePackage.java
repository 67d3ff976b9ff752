/*
 * Turns a login reply's service and feature lists into one shared static instance. Each call to
 * instantiate replaces that instance, release clears it, and getInstance throws while there is
 * none. Service names are kept as given. A feature is kept only when its name matches an enum
 * constant exactly, and caller-supplied addon features are then added to those.
 */
package com.vallenex.android.backoffice.session;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

/**
 * The services and features of the logged-in subscription, from the login reply's
 * "servicePackages" ({"services": [...], "features": [...]}). Feature names this app does not know
 * are ignored. One instance at a time, made by each login.
 */
public class ServicePackage {

    public enum Feature {
        EPG,
        REVERSE_EPG,
        CATCHUP_TV,
        RESTART_TV
    }

    /**
     * A login found the account's services changed; the message is the new services fingerprint.
     */
    public static class ChangeException extends Exception {
        public ChangeException(String servicesFingerprint) {
            super(servicesFingerprint);
        }
    }

    /**
     * Read and written only inside synchronized static methods, so instantiate, release and
     * getInstance see one consistent value across threads.
     */
    private static ServicePackage sInstance;

    private final Set<String> services = new HashSet<>();
    private final EnumSet<Feature> features = EnumSet.noneOf(Feature.class);

    private ServicePackage(JSONObject servicePackages, Feature... addonSvcFeatures) {
        // A reply with no "services" array leaves the set empty, so hasAnyService returns false.
        JSONArray serviceList = servicePackages.optJSONArray("services");
        if (serviceList != null) {
            for (int i = 0; i < serviceList.length(); i++) {
                services.add(serviceList.optString(i));
            }
        }
        JSONArray featureList = servicePackages.optJSONArray("features");
        if (featureList != null) {
            for (int i = 0; i < featureList.length(); i++) {
                // The match is exact and case-sensitive: "EPG" adds EPG, but "epg" or an unknown
                // name adds nothing. Repeated names collapse in the EnumSet.
                for (Feature feature : Feature.values()) {
                    if (feature.name().equals(featureList.optString(i))) {
                        features.add(feature);
                    }
                }
            }
        }
        // Addon features are added even when the reply lists no features at all.
        for (Feature feature : addonSvcFeatures) {
            features.add(feature);
        }
    }

    public static synchronized void instantiate(JSONObject servicePackages, Feature... addonSvcFeatures) {
        // Callers that already hold the previous instance keep its old sets.
        sInstance = new ServicePackage(servicePackages, addonSvcFeatures);
    }

    static synchronized void release() {
        sInstance = null;
    }

    public static synchronized boolean isInstantiated() {
        return sInstance != null;
    }

    public static synchronized ServicePackage getInstance() throws InstantiationException {
        // Callers can check isInstantiated first to avoid this exception.
        if (sInstance == null) {
            throw new InstantiationException("No service package: not logged in");
        }
        return sInstance;
    }

    public boolean has(Feature feature) {
        return features.contains(feature);
    }

    boolean hasService(String service) {
        return services.contains(service);
    }

    boolean hasAnyService() {
        return !services.isEmpty();
    }

    boolean hasAnyFeature() {
        return !features.isEmpty();
    }
}
