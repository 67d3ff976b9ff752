package com.vallenex.android;

/**
 * Told when the device goes online or offline.
 */
public interface ConnectionListener {

    void onConnectionChanged(boolean isConnected);
}
