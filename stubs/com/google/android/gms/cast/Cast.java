/*
 * A stand-in for Google Cast's com.google.android.gms.cast.Cast, which is not served here: only
 * the callback of a custom message channel.
 */
package com.google.android.gms.cast;

public final class Cast {

    /** Takes the messages a receiver sends on one namespace, on the main thread. */
    public interface MessageReceivedCallback {
        void onMessageReceived(CastDevice castDevice, String namespace, String message);
    }

    private Cast() {
    }
}
