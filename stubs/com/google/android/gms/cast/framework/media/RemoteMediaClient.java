/*
 * A stand-in for Google Cast's com.google.android.gms.cast.framework.media.RemoteMediaClient,
 * which is not served here. It is the stand-in receiver's player as well as its client: load
 * takes the item (buffering, then playing or paused), the position runs on the clock while
 * playing, a buffered item with a length ends as idle/finished, and callbacks and progress
 * listeners are called on the main thread.
 */
package com.google.android.gms.cast.framework.media;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastSession;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RemoteMediaClient {

    /** Told when the receiver's status changes. */
    public abstract static class Callback {
        public void onStatusUpdated() {
        }

        public void onMetadataUpdated() {
        }

        public void onQueueStatusUpdated() {
        }

        public void onPreloadStatusUpdated() {
        }

        public void onSendingRemoteMediaRequest() {
        }

        public void onAdBreakStatusUpdated() {
        }
    }

    /** Told the position and length (ms) of the item every period. */
    public interface ProgressListener {
        void onProgressUpdated(long progressMs, long durationMs);
    }

    private final CastSession session;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Callback> callbacks = new ArrayList<>();
    private final Map<ProgressListener, Runnable> progressListeners = new HashMap<>();
    private MediaInfo mediaInfo;
    private int playerState = MediaStatus.PLAYER_STATE_IDLE;
    private int idleReason = MediaStatus.IDLE_REASON_NONE;
    private long positionMs;
    private long playingSince;
    private long[] activeTrackIds = new long[0];

    public RemoteMediaClient(CastSession session) {
        this.session = session;
    }

    /**
     * No main-thread check in this stub, whereas the Cast library's client throws
     * IllegalStateException when called off the main thread.
     */
    public void registerCallback(Callback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void unregisterCallback(Callback callback) {
        callbacks.remove(callback);
    }

    public void addProgressListener(final ProgressListener listener, final long periodMs) {
        removeProgressListener(listener);
        Runnable tick = new Runnable() {
            @Override
            public void run() {
                if (mediaInfo != null) {
                    listener.onProgressUpdated(getApproximateStreamPosition(), getStreamDuration());
                }
                handler.postDelayed(this, periodMs);
            }
        };
        progressListeners.put(listener, tick);
        handler.postDelayed(tick, periodMs);
    }

    public void removeProgressListener(ProgressListener listener) {
        Runnable tick = progressListeners.remove(listener);
        if (tick != null) {
            handler.removeCallbacks(tick);
        }
    }

    /**
     * Loads {@code mediaInfo} on the receiver from {@code playPositionMs}; it plays at once when
     * {@code autoplay}, otherwise it waits paused.
     */
    public void load(MediaInfo mediaInfo, final boolean autoplay, long playPositionMs, JSONObject customData) {
        // Returns nothing and ignores the customData argument, where the Cast library returns a
        // PendingResult and sends customData with the request; here the receiver answers at once
        // with mediaInfo's own custom data.
        dispatch(Event.SENDING);
        this.mediaInfo = mediaInfo;
        this.positionMs = Math.max(0, playPositionMs);
        this.activeTrackIds = new long[0];
        setState(MediaStatus.PLAYER_STATE_BUFFERING, MediaStatus.IDLE_REASON_NONE);
        dispatch(Event.PRELOAD);
        dispatch(Event.METADATA);
        dispatch(Event.STATUS);
        session.onReceiverLoaded(mediaInfo.getCustomData());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (playerState == MediaStatus.PLAYER_STATE_BUFFERING) {
                    setState(autoplay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED, MediaStatus.IDLE_REASON_NONE);
                    dispatch(Event.STATUS);
                }
            }
        });
    }

    public void play() {
        if (playerState == MediaStatus.PLAYER_STATE_PAUSED) {
            setState(MediaStatus.PLAYER_STATE_PLAYING, MediaStatus.IDLE_REASON_NONE);
            dispatch(Event.STATUS);
        }
    }

    public void pause() {
        if (playerState == MediaStatus.PLAYER_STATE_PLAYING) {
            setState(MediaStatus.PLAYER_STATE_PAUSED, MediaStatus.IDLE_REASON_NONE);
            dispatch(Event.STATUS);
        }
    }

    public void togglePlayback() {
        if (isPlaying()) {
            pause();
        } else {
            play();
        }
    }

    public void seek(long positionMs) {
        if (mediaInfo == null) {
            return;
        }
        this.positionMs = clamp(positionMs);
        playingSince = SystemClock.elapsedRealtime();
        scheduleEnd();
        dispatch(Event.STATUS);
    }

    public void stop() {
        stopOnReceiver();
    }

    /** The receiver ends its playback (cancelled). */
    public void stopOnReceiver() {
        if (mediaInfo != null && playerState != MediaStatus.PLAYER_STATE_IDLE) {
            positionMs = getApproximateStreamPosition();
            setState(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_CANCELED);
            dispatch(Event.STATUS);
        }
    }

    public void setActiveMediaTracks(long[] trackIds) {
        // A null array is taken as no tracks, whereas the Cast library's client throws
        // IllegalArgumentException for null.
        activeTrackIds = trackIds != null ? trackIds.clone() : new long[0];
        dispatch(Event.STATUS);
    }

    /** The tracks the receiver plays. */
    public long[] getActiveTrackIds() {
        return activeTrackIds.clone();
    }

    public boolean hasMediaSession() {
        return mediaInfo != null;
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public MediaQueueItem getCurrentItem() {
        return mediaInfo != null ? new MediaQueueItem(mediaInfo) : null;
    }

    public int getPlayerState() {
        return playerState;
    }

    public int getIdleReason() {
        return idleReason;
    }

    public boolean isPlaying() {
        return playerState == MediaStatus.PLAYER_STATE_PLAYING;
    }

    public boolean isPaused() {
        return playerState == MediaStatus.PLAYER_STATE_PAUSED;
    }

    public boolean isLiveStream() {
        return mediaInfo != null && mediaInfo.getStreamType() == MediaInfo.STREAM_TYPE_LIVE;
    }

    public long getStreamDuration() {
        return mediaInfo != null ? mediaInfo.getStreamDuration() : 0;
    }

    /** The position (ms) the receiver's player is at now. */
    public long getApproximateStreamPosition() {
        if (playerState != MediaStatus.PLAYER_STATE_PLAYING) {
            return positionMs;
        }
        return clamp(positionMs + SystemClock.elapsedRealtime() - playingSince);
    }

    private long clamp(long position) {
        long duration = getStreamDuration();
        position = Math.max(0, position);
        return duration > 0 ? Math.min(position, duration) : position;
    }

    private void setState(int state, int reason) {
        if (playerState == MediaStatus.PLAYER_STATE_PLAYING) {
            positionMs = getApproximateStreamPosition();
        }
        playerState = state;
        idleReason = reason;
        playingSince = SystemClock.elapsedRealtime();
        scheduleEnd();
    }

    private final Runnable endRunnable = new Runnable() {
        @Override
        public void run() {
            if (isPlaying() && getApproximateStreamPosition() >= getStreamDuration()) {
                setState(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_FINISHED);
                dispatch(Event.STATUS);
            } else {
                scheduleEnd();
            }
        }
    };

    /** A buffered item with a length ends when the position reaches it. */
    private void scheduleEnd() {
        handler.removeCallbacks(endRunnable);
        if (isPlaying() && !isLiveStream() && getStreamDuration() > 0) {
            handler.postDelayed(endRunnable, Math.max(0, getStreamDuration() - getApproximateStreamPosition()));
        }
    }

    private enum Event { SENDING, PRELOAD, METADATA, STATUS }

    private void dispatch(Event event) {
        for (Callback callback : new ArrayList<>(callbacks)) {
            switch (event) {
                case SENDING:
                    callback.onSendingRemoteMediaRequest();
                    break;
                case PRELOAD:
                    callback.onPreloadStatusUpdated();
                    break;
                case METADATA:
                    callback.onMetadataUpdated();
                    break;
                default:
                    callback.onStatusUpdated();
                    break;
            }
        }
    }
}
