/*
 * Reports whether the device has a network connection that is up or being set up, by asking the
 * system connectivity service for its active network.
 */
package com.vallenex.android.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class SharedUtils {

    private SharedUtils() {
    }

    /**
     * Whether a network connection is up or coming up.
     */
    public static boolean isConnectedOrConnectingToInternet(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and no active network both count as not connected.
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnectedOrConnecting();
    }
}
