package com.vallenex.android.multiscreen;

import com.vallenex.android.constants.PlayStatus;

/**
 * Takes the multiscreen commands and answers addressed to this screen, on the main thread: the
 * screen's player manager.
 */
public interface MseCommandListener {

    /** The outcome of a command this screen sent to {@code stb}. */
    void onNotificationReceived(ItvScreenDevice stb, int commandId, PlayStatus result);

    /** {@code stb} asks this screen to stop playing. */
    void stopPlayback(int commandId);

    /**
     * {@code stb} hands content over: pushed to this screen, or pulled from {@code stb} by it.
     * {@code time} is the position in seconds.
     */
    void pushContent(ItvScreenDevice stb, int commandId, String id, int time, String externalType);

    /** {@code stb} transcoded content for this screen, which now plays from {@code url}. */
    void availableContent(ItvScreenDevice stb, int commandId, String id, String url);
}
