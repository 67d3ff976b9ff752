/*
 * A stand-in for Google Cast's com.google.android.gms.cast.framework.Session, which is not
 * served here: a sender's connection to a receiver and its state.
 */
package com.google.android.gms.cast.framework;

public abstract class Session {
    static final int CONNECTING = 1;
    static final int CONNECTED = 2;
    static final int ENDED = 3;

    private final String sessionId;
    private int state = CONNECTING;

    Session(String sessionId) {
        this.sessionId = sessionId;
    }

    public final String getSessionId() {
        return sessionId;
    }

    public final boolean isConnecting() {
        return state == CONNECTING;
    }

    public final boolean isConnected() {
        return state == CONNECTED;
    }

    public final boolean isDisconnected() {
        return state == ENDED;
    }

    void setState(int state) {
        this.state = state;
    }
}
