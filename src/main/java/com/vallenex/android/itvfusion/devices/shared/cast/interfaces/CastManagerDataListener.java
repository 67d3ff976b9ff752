package com.vallenex.android.itvfusion.devices.shared.cast.interfaces;

import com.vallenex.android.interfaces.CommonInfo;

/**
 * Takes the outcome of the parental check of what the Cast receiver plays.
 */
public interface CastManagerDataListener {

    /**
     * {@code info} is the item the receiver plays; {@code restricted} tells whether parental
     * control keeps it from being shown now.
     */
    void onDataReceived(CommonInfo info, boolean restricted);

    /** The item could not be looked up. */
    void onDataError(Exception error);
}
