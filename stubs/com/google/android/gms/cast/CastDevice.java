/*
 * A stand-in for Google Cast's com.google.android.gms.cast.CastDevice, which is not served here:
 * a Cast receiver on the network. The stand-in's receivers live in this process (see
 * framework.CastContext); a media route's extras name one by its id.
 */
package com.google.android.gms.cast;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class CastDevice {
    private static final String EXTRA_CAST_DEVICE = "com.google.android.gms.cast.EXTRA_CAST_DEVICE";
    private static final Map<String, CastDevice> DEVICES = new HashMap<>();

    private final String deviceId;
    private final String friendlyName;
    private final String modelName;

    public CastDevice(String deviceId, String friendlyName, String modelName) {
        this.deviceId = deviceId;
        this.friendlyName = friendlyName;
        this.modelName = modelName;
        synchronized (DEVICES) {
            DEVICES.put(deviceId, this);
        }
    }

    /** The device a route's extras name, or null. */
    public static CastDevice getFromBundle(Bundle extras) {
        if (extras == null) {
            return null;
        }
        synchronized (DEVICES) {
            return DEVICES.get(extras.getString(EXTRA_CAST_DEVICE));
        }
    }

    public void putInBundle(Bundle bundle) {
        bundle.putString(EXTRA_CAST_DEVICE, deviceId);
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public String getModelName() {
        return modelName;
    }

    @Override
    public String toString() {
        return "CastDevice[" + friendlyName + "]";
    }
}
