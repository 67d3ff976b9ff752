package com.vallenex.android.itvfusion.devices.shared.players;

import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.PlayableCopy;
import com.vallenex.android.interfaces.PlayableResource;

/**
 * Told by the player what playback does. The defaults taking a {@link MinervaPlayer.PlayMode} are
 * the player's calls; they pass the mode of the same name on.
 */
public interface PlayerListener {

    void startPlayback(CommonInfo playable, int fromPositionSec, boolean resetTrickPlayBar, boolean reportAnalytics);

    void onError(PlayableCopy playable, PlayableResource resource, PlayMode playMode, int errorType, Exception exception);

    void onStartPlayback(PlayableCopy playableCopy, PlayMode playMode, boolean resetTrickplayBar);

    void onPause(PlayableCopy playableCopy, PlayMode playMode);

    /**
     * rewinding: the seek went back; position: how far, in seconds.
     */
    void onSeek(PlayableCopy playableCopy, PlayMode playMode, boolean rewinding, int position);

    void onStop(PlayableCopy objectStopped, CommonInfo currentItem, PlayMode playMode, boolean assetFinished,
                boolean skipDetailsFragment, boolean shouldPresentDetails, int timeSpent);

    void onPlayerStopEvent(PlayableCopy playable, PlayMode playMode, boolean completed, long positionInMs);

    void onFinish(PlayableCopy playedObject, PlayMode playMode);

    /**
     * gesture: View.FOCUS_UP or View.FOCUS_DOWN.
     */
    void onGesture(int gesture);

    /**
     * errorType: the player's error code; the resource is the playable's default one.
     */
    default void onError(PlayableCopy playable, MinervaPlayer.PlayMode playMode, int errorType) {
        onError(playable, playable != null ? playable.getDefaultPlayableResource() : null, of(playMode), errorType, null);
    }

    default void onStartPlayback(PlayableCopy playableCopy, MinervaPlayer.PlayMode playMode) {
        onStartPlayback(playableCopy, of(playMode), false);
    }

    default void onPause(PlayableCopy playableCopy, MinervaPlayer.PlayMode playMode) {
        onPause(playableCopy, of(playMode));
    }

    default void onSeek(PlayableCopy playableCopy, MinervaPlayer.PlayMode playMode, boolean isForward, int seekSeconds) {
        onSeek(playableCopy, of(playMode), !isForward, seekSeconds);
    }

    /**
     * isExit: the item played to its end. Reported as a stop event at the copy's position, then as
     * the stop itself.
     */
    default void onStop(PlayableCopy objectStopped, CommonInfo currentItem, MinervaPlayer.PlayMode playMode,
                        boolean finished, boolean keepResourcesOpen, boolean isExit, int duration) {
        onPlayerStopEvent(objectStopped, of(playMode), isExit, objectStopped.getPosition() * 1000L);
        onStop(objectStopped, currentItem, of(playMode), finished, keepResourcesOpen, isExit, duration);
    }

    default void onFinish(PlayableCopy playedObject, MinervaPlayer.PlayMode playMode) {
        onFinish(playedObject, of(playMode));
    }

    /**
     * UNKNOWN before the player has a mode.
     */
    private static PlayMode of(MinervaPlayer.PlayMode playMode) {
        return playMode != null ? PlayMode.valueOf(playMode.name()) : PlayMode.UNKNOWN;
    }
}
