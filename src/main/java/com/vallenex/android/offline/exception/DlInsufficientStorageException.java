package com.vallenex.android.offline.exception;

/**
 * The device has less free space than the download needs.
 */
public class DlInsufficientStorageException extends Exception {
    public DlInsufficientStorageException(long needed, long available) {
        super("Download needs " + needed + " bytes, " + available + " available");
    }
}
