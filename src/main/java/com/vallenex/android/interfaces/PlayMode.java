package com.vallenex.android.interfaces;

/**
 * How a playable is played; analytics report it by ordinal. UNKNOWN stands for a failure before
 * anything played.
 */
public enum PlayMode {
    VOD,
    RESTART_TV,
    CUTV,
    LIVE,
    RECORDING,
    TRAILER,
    UNKNOWN
}
