/*
 * A stand-in for Google Play services' com.google.android.gms.common.GoogleApiAvailability,
 * which is not served here. The stand-in Cast framework (com.google.android.gms.cast.framework)
 * is part of the app, so the services count as available on every device.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return context != null ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
    }
}
