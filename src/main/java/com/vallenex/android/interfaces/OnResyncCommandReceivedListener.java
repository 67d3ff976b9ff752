package com.vallenex.android.interfaces;

import com.vallenex.android.multiscreen.StbManager;

/**
 * Told, on the main thread, when the server asks this device to reload its device, account or
 * channel data.
 */
public interface OnResyncCommandReceivedListener {

    void onResyncCommandReceived(StbManager.ResyncCommand resyncCommand);
}
