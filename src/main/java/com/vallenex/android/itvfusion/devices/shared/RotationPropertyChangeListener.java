package com.vallenex.android.itvfusion.devices.shared;

/**
 * Told when the system's auto-rotate setting changes, so the screen can follow it.
 */
public interface RotationPropertyChangeListener {

    void onSystemRotationPropertyChanged();
}
