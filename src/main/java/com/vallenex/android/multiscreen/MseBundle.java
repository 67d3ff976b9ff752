package com.vallenex.android.multiscreen;

import com.vallenex.android.interfaces.CommonInfo;

/**
 * One request to play something: what, from which position (seconds), and, for a command from
 * another screen, the device it came from and the command's id, so its status can be reported
 * back. Local requests carry this screen as source and no command id.
 */
public class MseBundle {

    /**
     * Told how a playback started with these callbacks ends up.
     */
    public interface PlaybackCallbacks {
        /** The playback could not be started. */
        void onPlaybackFailed(Exception error);
    }

    public final CommonInfo playback;
    public final int position;
    public final ItvScreenDevice commandSource;
    public final Integer commandId;
    /** Whether the player reports the stop of this playback to its listener. */
    public final boolean notifyStopListener;
    public final boolean isSwitch;
    public final boolean autoPlay;
    public final PlaybackCallbacks callbacks;

    public MseBundle(CommonInfo playback, int position, ItvScreenDevice commandSource, Integer commandId) {
        this(playback, position, commandSource, commandId, true);
    }

    public MseBundle(CommonInfo playback, int position, ItvScreenDevice commandSource, Integer commandId,
                     boolean notifyStopListener) {
        this(playback, position, commandSource, commandId, notifyStopListener, false);
    }

    public MseBundle(CommonInfo playback, int position, ItvScreenDevice commandSource, Integer commandId,
                     boolean notifyStopListener, boolean isSwitch) {
        this(playback, position, commandSource, commandId, notifyStopListener, isSwitch, true, null);
    }

    public MseBundle(CommonInfo playback, int position, ItvScreenDevice commandSource, Integer commandId,
                     boolean notifyStopListener, boolean isSwitch, boolean autoPlay, PlaybackCallbacks callbacks) {
        this.playback = playback;
        this.position = position;
        this.commandSource = commandSource;
        this.commandId = commandId;
        this.notifyStopListener = notifyStopListener;
        this.isSwitch = isSwitch;
        this.autoPlay = autoPlay;
        this.callbacks = callbacks;
    }
}
