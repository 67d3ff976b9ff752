package com.vallenex.android.itvfusion.devices.shared.model;

/**
 * What the About screen shows: the app's version and build, the library's version, the player's
 * (its name and version, its analytics plug-in, its DRM), and the device, customer and account.
 * A value not known is null.
 */
public class AboutViewData {

    public final String appVersion;
    public final String appBuild;
    public final String libraryVersion;
    public final String playerVersion;
    public final String mediaMelonVersion;
    public final String drmVersion;
    public final String deviceId;
    public final String customerId;
    public final String accountId;

    public AboutViewData(String appVersion, String appBuild, String libraryVersion, String playerVersion,
                         String mediaMelonVersion, String drmVersion, String deviceId, String customerId, String accountId) {
        this.appVersion = appVersion;
        this.appBuild = appBuild;
        this.libraryVersion = libraryVersion;
        this.playerVersion = playerVersion;
        this.mediaMelonVersion = mediaMelonVersion;
        this.drmVersion = drmVersion;
        this.deviceId = deviceId;
        this.customerId = customerId;
        this.accountId = accountId;
    }
}
