package com.vallenex.android.backoffice.session;

/**
 * The "device" part of the login reply that the CAS (DRM) provider needs.
 */
public class DeviceFollowData {

    private final String clientCasId;

    public DeviceFollowData(String clientCasId) {
        this.clientCasId = clientCasId;
    }

    /**
     * The CAS id the server gave this device.
     */
    public String getDefaultClientCasId() {
        return clientCasId;
    }
}
