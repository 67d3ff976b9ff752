package com.vallenex.android.itvfusion.devices.shared.players;

import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.multiscreen.MseCommandListener;
import com.vallenex.android.utils.async.Promise;

/**
 * The screen around the player: its size and bars, and the bookmarks and watched marks of what
 * it plays.
 */
public interface PlayerManager extends MseCommandListener {

    boolean isFullScreen();

    /**
     * Whether the player also has an embedded (not fullscreen) size to switch to.
     */
    boolean isHalfScreenSupported();

    void goFullScreen() throws InstantiationException;

    void restoreSize();

    void showStatusBar();

    void hideStatusBar();

    /**
     * The item playing now at its position, or null.
     */
    Playable pullContent();

    /**
     * Stores playable's position as its bookmark; commonInfo is the item it was played as.
     */
    void setBookmark(Playable playable, int bookMark, CommonInfo commonInfo);

    Promise<Void> setWatched(Playable playableObject, int updatedBookMark, boolean toPostTracker);

    void onStoppingPlayback();
}
