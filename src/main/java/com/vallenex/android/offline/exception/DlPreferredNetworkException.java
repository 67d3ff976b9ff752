package com.vallenex.android.offline.exception;

/**
 * Downloads are limited to Wi-Fi (the download settings) and the device is on another network.
 */
public class DlPreferredNetworkException extends Exception {
    public DlPreferredNetworkException() {
        super("Downloads are allowed on Wi-Fi only");
    }
}
