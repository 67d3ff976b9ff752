package com.vallenex.android.itvfusion.devices.shared.players;

import android.view.View;
import android.view.ViewGroup;

import com.vallenex.android.ItvPlayableObject;
import com.vallenex.android.backoffice.TrackingDataManager;
import com.vallenex.android.interfaces.Playable;

/**
 * The base of the app's players: it keeps the item being played and the mode it plays in.
 */
public abstract class MinervaPlayer {

    /**
     * The player's own modes; listeners get them as {@link com.vallenex.android.interfaces.PlayMode}
     * of the same name.
     */
    public enum PlayMode {
        VOD,
        RESTART_TV,
        CUTV,
        LIVE,
        RECORDING,
        TRAILER
    }

    protected PlayMode mMode;

    private Playable mPlaybackCopy;

    public PlayMode getMode() {
        return mMode;
    }

    /**
     * The item set by the last setItvObject, or null once playback is cleared.
     */
    public Playable getPlaybackCopy() {
        return mPlaybackCopy;
    }

    public abstract boolean setItvObject(Playable object);

    /**
     * Keeps object as the item to play; null clears it. Returns whether an item is set, so a
     * subclass goes on only then.
     */
    public boolean setItvObject(Playable object, boolean showBuffer) {
        mPlaybackCopy = object;
        return object != null;
    }

    /**
     * A copy of the playing item at the current position, or null when nothing plays.
     */
    public abstract ItvPlayableObject pullPlayable();

    public abstract void onControllerSet(View controller);

    public abstract ViewGroup getDetailsOverlay();

    public abstract void setFullScreenManager(PlayerManager manager);

    public abstract void setPlayerListener(PlayerListener listener);

    public abstract void start();

    public abstract void resume();

    public abstract void pause();

    public abstract boolean isPaused();

    public abstract void stop();

    public abstract void stop(boolean userInitiated);

    public abstract void show();

    public abstract void hide();

    public abstract void showController();

    public abstract void hideController();

    public abstract void goFullScreen(boolean full) throws InstantiationException;

    public abstract boolean isSeekable();

    public abstract void ff();

    public abstract void rew();

    /**
     * Playback position in seconds.
     */
    public abstract int getPosition();

    public abstract boolean isActive();

    public abstract void cleanup();

    public abstract TrackingDataManager.TrackingInfoProvider getTrackingProvider();

    public abstract void setUserActive();

    public abstract boolean isUserIdle();

    public abstract boolean onBackPressed();
}
