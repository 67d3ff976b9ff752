package com.vallenex.android.interfaces;

import com.vallenex.android.multiscreen.ItvScreenDevice;

/**
 * Told when the account's screens change, on the main thread.
 */
public interface OnItvScreenChangeListener {

    void itvScreenAdded(ItvScreenDevice newScreen);

    void itvScreenRemoved(ItvScreenDevice device);

    /** The whole list after a change. */
    void itvScreenListUpdated(ItvScreenDevice[] itvScreenList);

    /** The list came back without the companion device that was chosen: it may be added again. */
    void itvScreenAddCompanionDeviceIfPresentedToList();
}
