package com.vallenex.android.multiscreen;

/**
 * Where playback started by the user goes: nowhere known yet, this screen, or a companion device.
 */
public enum CompanionScreenType {
    UNAVAILABLE,
    LOCAL,
    COMPANION
}
