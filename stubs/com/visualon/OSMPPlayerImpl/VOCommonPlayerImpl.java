/*
 * A stand-in for the VisualOn OSMP SDK, which can't be had. Only the members the app calls exist;
 * the behaviour is derived from how the app uses the player.
 */
package com.visualon.OSMPPlayerImpl;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceView;

import com.visualon.OSMPPlayer.VOCommonPlayer;
import com.visualon.OSMPPlayer.VOCommonPlayerListener;
import com.visualon.OSMPPlayer.VOCommonPlayerListener.VO_OSMP_CB_EVENT_ID;
import com.visualon.OSMPPlayer.VOOSMPInitParam;
import com.visualon.OSMPPlayer.VOOSMPOpenParam;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_DECODER_TYPE;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_MODULE_TYPE;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_PLAYER_ENGINE;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_RETURN_CODE;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_SRC_FLAG;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_SRC_FORMAT;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_STATUS;
import com.visualon.OSMPPlayer.VOOSMPVerificationInfo;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * The stand-in player. It reads the HLS playlists of the source it is given but decodes and draws
 * nothing: playback is a clock. All calls are made on the main thread, and every event is posted
 * to it.
 * <ul>
 * <li>open() reads the source on a background thread and then sends VO_OSMP_SRC_CB_OPEN_FINISHED
 * (param1 VO_OSMP_ERR_NONE), or VO_OSMP_CB_ERROR (param1 VO_OSMP_ERR_SOURCE_OPEN_FAILED) if the
 * source can't be read or is not an HLS playlist.</li>
 * <li>The first start() sends VIDEO_START_BUFFER; after the initial buffering time (0 unless set)
 * VIDEO_STOP_BUFFER, VIDEO_RENDER_START and TRACK_INFO_READY follow and the clock runs.</li>
 * <li>setPosition() sends VIDEO_START_BUFFER, then after the playback buffering time
 * VIDEO_STOP_BUFFER and SEEK_COMPLETE. The clock holds while any buffering is pending.</li>
 * <li>A VOD source (the playlist has #EXT-X-ENDLIST) spans 0 to its length and sends
 * PLAY_COMPLETE when the position reaches the end. A live source is a window of the playlist's
 * length that moves with time from the moment the source was read; playback starts at its live
 * edge.</li>
 * <li>Licences are never accepted: setLicenseContent and setPreAgreedLicense always answer
 * VO_OSMP_ERR_LICENSE_FAILED. Nothing else depends on them.</li>
 * </ul>
 */
public class VOCommonPlayerImpl implements VOCommonPlayer {

    private static final String TAG = "VOCommonPlayerImpl";
    private static final String SDK_VERSION = "OSMP stand-in 1.0";

    private enum State { NEW, INITIALIZED, OPENING, OPENED, PLAYING, PAUSED, STOPPED, DESTROYED }

    private State state = State.NEW;
    private Handler handler;
    private VOCommonPlayerListener listener;
    private SurfaceView view;

    private int initialBufferingTime;
    private int playbackBufferingTime;
    private int maxBufferingTime;
    private String[] preferredAudio;
    private String[] preferredSubtitles;

    /** Counts opens, so that the result of an abandoned one is dropped. */
    private int openCount;
    private HlsSource source;
    private long sourceReadAt;

    private int audioIndex = -1;
    private int subtitleIndex = -1;
    private int pendingAudioIndex = -1;
    private int pendingSubtitleIndex = -1;
    private boolean subtitleEnabled;

    private boolean rendering;
    private int pendingBuffers;
    /** The position when the clock last stopped or started. */
    private long positionAt;
    /** Uptime when the clock started, or -1 while it holds. */
    private long clockStart = -1;

    private final Runnable completionCheck = new Runnable() {
        @Override
        public void run() {
            if (getPosition() >= source.lengthMs) {
                positionAt = source.lengthMs;
                clockStart = -1;
                state = State.STOPPED;
                send(VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_PLAY_COMPLETE, 0, 0);
            } else {
                updateClock();
            }
        }
    };

    @Override
    public VO_OSMP_RETURN_CODE init(VO_OSMP_PLAYER_ENGINE engine, VOOSMPInitParam initParam) {
        if (state != State.NEW) {
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_STATUS;
        }
        if (engine == null || initParam == null || initParam.getContext() == null) {
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_POINTER;
        }
        handler = new Handler(initParam.getContext().getMainLooper());
        state = State.INITIALIZED;
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE setOnEventListener(VOCommonPlayerListener listener) {
        if (state == State.DESTROYED) {
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_STATUS;
        }
        this.listener = listener;
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    /**
     * The stand-in needs no capability data; the file only has to be readable.
     */
    @Override
    public VO_OSMP_RETURN_CODE setDeviceCapabilityByFile(String path) {
        if (path == null) {
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_POINTER;
        }
        return new File(path).canRead() ? VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE
                : VO_OSMP_RETURN_CODE.VO_OSMP_ERR_ARGUMENT;
    }

    /**
     * The stand-in has no DRM module: empty names (no DRM library) are accepted, a named library
     * can't be loaded.
     */
    @Override
    public VO_OSMP_RETURN_CODE setDRMLibrary(String libraryName, String apiName) {
        if (libraryName == null || apiName == null) {
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_POINTER;
        }
        return libraryName.isEmpty() && apiName.isEmpty() ? VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE
                : VO_OSMP_RETURN_CODE.VO_OSMP_ERR_ARGUMENT;
    }

    /**
     * Without a DRM module the path is not used.
     */
    @Override
    public VO_OSMP_RETURN_CODE setDRMFilePath(String path) {
        return path == null ? VO_OSMP_RETURN_CODE.VO_OSMP_ERR_POINTER : VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    /**
     * Without a DRM module the data is not used.
     */
    @Override
    public VO_OSMP_RETURN_CODE setDRMVerificationInfo(VOOSMPVerificationInfo info) {
        return info == null ? VO_OSMP_RETURN_CODE.VO_OSMP_ERR_POINTER : VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    /**
     * No licence content is accepted; the content is not looked at.
     */
    @Override
    public VO_OSMP_RETURN_CODE setLicenseContent(byte[] content) {
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_LICENSE_FAILED;
    }

    /**
     * No licence is accepted; the text is not looked at.
     */
    @Override
    public VO_OSMP_RETURN_CODE setPreAgreedLicense(String license) {
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_LICENSE_FAILED;
    }

    /**
     * Milliseconds of buffering before the first frame.
     */
    @Override
    public VO_OSMP_RETURN_CODE setInitialBufferingTime(int time) {
        if (time <= 0) {
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_ARGUMENT;
        }
        initialBufferingTime = time;
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    /**
     * Milliseconds of buffering after a seek.
     */
    @Override
    public VO_OSMP_RETURN_CODE setPlaybackBufferingTime(int time) {
        if (time <= 0) {
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_ARGUMENT;
        }
        playbackBufferingTime = time;
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    /**
     * Upper bound of the other two buffering times.
     */
    @Override
    public VO_OSMP_RETURN_CODE setMaxBufferingTime(int time) {
        if (time <= 0) {
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_ARGUMENT;
        }
        maxBufferingTime = time;
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    /**
     * Languages in order of preference; the first that a track of the next opened source has
     * (compared by primary subtag) selects that audio track.
     */
    @Override
    public VO_OSMP_RETURN_CODE setPreferredAudioLanguage(String[] languages) {
        if (languages == null) {
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_POINTER;
        }
        preferredAudio = languages.clone();
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    /**
     * As setPreferredAudioLanguage, for the subtitle track shown once subtitles are enabled.
     */
    @Override
    public VO_OSMP_RETURN_CODE setPreferredSubtitleLanguage(String[] languages) {
        if (languages == null) {
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_POINTER;
        }
        preferredSubtitles = languages.clone();
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    /**
     * The stand-in's version for the SDK; null for the DRM module, which it does not have.
     */
    @Override
    public String getVersion(VO_OSMP_MODULE_TYPE module) {
        return module == VO_OSMP_MODULE_TYPE.VO_OSMP_MODULE_TYPE_SDK ? SDK_VERSION : null;
    }

    /**
     * The surface to draw on; the stand-in draws nothing on it. null detaches it.
     */
    @Override
    public VO_OSMP_RETURN_CODE setView(SurfaceView view) {
        if (state == State.DESTROYED) {
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_STATUS;
        }
        this.view = view;
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE setSurfaceChangeFinished() {
        return view != null ? VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE : VO_OSMP_RETURN_CODE.VO_OSMP_ERR_STATUS;
    }

    /**
     * Starts reading url (http, https or file) and returns; the outcome arrives as an event. The
     * player must be initialised and hold no source (new, or closed). The open parameter's decoder
     * mask must name one video and one audio decoder.
     */
    @Override
    public VO_OSMP_RETURN_CODE open(final String url, VO_OSMP_SRC_FLAG flag, VO_OSMP_SRC_FORMAT format,
                                    VOOSMPOpenParam openParam) {
        if (state != State.INITIALIZED) {
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_STATUS;
        }
        if (url == null || flag == null || format == null || openParam == null) {
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_POINTER;
        }
        if (!isDecoderMask(openParam.getDecoderType())) {
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_ARGUMENT;
        }
        state = State.OPENING;
        final int open = ++openCount;
        Thread loader = new Thread(new Runnable() {
            @Override
            public void run() {
                HlsSource loaded = null;
                try {
                    loaded = HlsSource.load(url);
                } catch (IOException | RuntimeException e) {
                    Log.w(TAG, "Can't open " + url, e);
                }
                final HlsSource result = loaded;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onSourceRead(open, result);
                    }
                });
            }
        }, "VOCommonPlayer-open");
        loader.setDaemon(true);
        loader.start();
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    private static boolean isDecoderMask(int mask) {
        int video = VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_VIDEO_SW.getValue()
                | VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_VIDEO_IOMX.getValue()
                | VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_VIDEO_HARDWARE_AUTO_SELECTED.getValue();
        int audio = VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_AUDIO_SW.getValue()
                | VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_AUDIO_MEDIACODEC.getValue();
        return (mask & ~(video | audio)) == 0
                && Integer.bitCount(mask & video) == 1 && Integer.bitCount(mask & audio) == 1;
    }

    private void onSourceRead(int open, HlsSource result) {
        if (open != openCount || state != State.OPENING) {
            return;
        }
        if (result == null) {
            state = State.STOPPED;
            send(VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_ERROR, VO_OSMP_RETURN_CODE.VO_OSMP_ERR_SOURCE_OPEN_FAILED.getValue(), 0);
            return;
        }
        source = result;
        sourceReadAt = SystemClock.uptimeMillis();
        audioIndex = pickTrack(source.audio, preferredAudio);
        subtitleIndex = pickTrack(source.subtitles, preferredSubtitles);
        pendingAudioIndex = audioIndex;
        pendingSubtitleIndex = subtitleIndex;
        rewind();
        state = State.OPENED;
        send(VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_OPEN_FINISHED, VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE.getValue(), 0);
    }

    /**
     * The first track in a preferred language, else the default track, else the first; -1 if
     * there are none.
     */
    private static int pickTrack(List<HlsSource.Rendition> tracks, String[] preferred) {
        if (preferred != null) {
            for (String language : preferred) {
                for (int i = 0; i < tracks.size(); i++) {
                    if (sameLanguage(language, tracks.get(i).language)) {
                        return i;
                    }
                }
            }
        }
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).isDefault) {
                return i;
            }
        }
        return tracks.isEmpty() ? -1 : 0;
    }

    private static boolean sameLanguage(String a, String b) {
        if (a == null || b == null || a.isEmpty()) {
            return false;
        }
        return a.split("-")[0].toLowerCase(Locale.US).equals(b.split("-")[0].toLowerCase(Locale.US));
    }

    /**
     * The first start plays from the beginning (VOD) or the live edge after the initial
     * buffering; later ones resume.
     */
    @Override
    public VO_OSMP_RETURN_CODE start() {
        switch (state) {
            case PLAYING:
                return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
            case PAUSED:
                state = State.PLAYING;
                updateClock();
                return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
            case STOPPED:
                if (source == null) {
                    return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_STATUS;
                }
                rewind();
                return play();
            case OPENED:
                return play();
            default:
                return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_STATUS;
        }
    }

    private VO_OSMP_RETURN_CODE play() {
        state = State.PLAYING;
        startBuffering(initialBufferingTime, new Runnable() {
            @Override
            public void run() {
                rendering = true;
                send(VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_VIDEO_RENDER_START, 0, 0);
                send(VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_TRACK_INFO_READY, 0, 0);
            }
        });
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE pause() {
        if (state == State.PAUSED) {
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
        }
        if (state != State.PLAYING) {
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_STATUS;
        }
        state = State.PAUSED;
        updateClock();
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    /**
     * Ends playback; the source stays open and a later start() plays it from the beginning.
     */
    @Override
    public VO_OSMP_RETURN_CODE stop() {
        switch (state) {
            case OPENING:
            case OPENED:
            case PLAYING:
            case PAUSED:
            case STOPPED:
                halt();
                state = State.STOPPED;
                return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
            default:
                return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_STATUS;
        }
    }

    /**
     * Releases the source; the player can open another.
     */
    @Override
    public VO_OSMP_RETURN_CODE close() {
        if (state == State.NEW || state == State.DESTROYED) {
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_STATUS;
        }
        halt();
        source = null;
        audioIndex = subtitleIndex = pendingAudioIndex = pendingSubtitleIndex = -1;
        state = State.INITIALIZED;
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    /**
     * Releases everything; the player can't be used again.
     */
    @Override
    public VO_OSMP_RETURN_CODE destroy() {
        if (state == State.DESTROYED) {
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_STATUS;
        }
        if (state != State.NEW) {
            close();
        }
        listener = null;
        view = null;
        state = State.DESTROYED;
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_STATUS getPlayerStatus() {
        switch (state) {
            case NEW:
            case INITIALIZED:
                return VO_OSMP_STATUS.VO_OSMP_STATUS_INITIALIZING;
            case OPENING:
                return VO_OSMP_STATUS.VO_OSMP_STATUS_LOADING;
            case PLAYING:
                return VO_OSMP_STATUS.VO_OSMP_STATUS_PLAYING;
            case PAUSED:
                return VO_OSMP_STATUS.VO_OSMP_STATUS_PAUSED;
            default:
                return VO_OSMP_STATUS.VO_OSMP_STATUS_STOPPED;
        }
    }

    /**
     * Moves to position (clamped to the min..max range) and buffers there.
     */
    @Override
    public VO_OSMP_RETURN_CODE setPosition(long position) {
        if (state != State.OPENED && state != State.PLAYING && state != State.PAUSED) {
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_STATUS;
        }
        final long target = Math.max(getMinPosition(), Math.min(getMaxPosition(), position));
        positionAt = target;
        clockStart = -1;
        startBuffering(playbackBufferingTime, new Runnable() {
            @Override
            public void run() {
                send(VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_SEEK_COMPLETE, (int) target, 0);
            }
        });
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public long getPosition() {
        if (source == null) {
            return 0;
        }
        long position = positionAt;
        if (clockStart >= 0) {
            position += SystemClock.uptimeMillis() - clockStart;
        }
        return Math.max(getMinPosition(), Math.min(getMaxPosition(), position));
    }

    /**
     * 0 for VOD; for live, the start of the window, which moves with time.
     */
    @Override
    public long getMinPosition() {
        if (source == null || !source.live) {
            return 0;
        }
        return SystemClock.uptimeMillis() - sourceReadAt;
    }

    /**
     * The VOD length; for live, the live edge.
     */
    @Override
    public long getMaxPosition() {
        if (source == null) {
            return 0;
        }
        return getMinPosition() + source.lengthMs;
    }

    @Override
    public long getDuration() {
        return source == null || source.live ? 0 : source.lengthMs;
    }

    @Override
    public int getAudioCount() {
        return source != null ? source.audio.size() : -1;
    }

    @Override
    public VOOSMPAssetProperty getAudioProperty(int index) {
        return source != null ? property(source.audio, index) : null;
    }

    @Override
    public int getSubtitleCount() {
        return source != null ? source.subtitles.size() : -1;
    }

    @Override
    public VOOSMPAssetProperty getSubtitleProperty(int index) {
        return source != null ? property(source.subtitles, index) : null;
    }

    private static VOOSMPAssetProperty property(List<HlsSource.Rendition> tracks, int index) {
        if (index < 0 || index >= tracks.size()) {
            return null;
        }
        HlsSource.Rendition track = tracks.get(index);
        final Object[] values = track.language != null ? new Object[] {track.name, track.language} : new Object[0];
        return new VOOSMPAssetProperty() {
            @Override
            public int getPropertyCount() {
                return values.length;
            }

            @Override
            public Object getValue(int i) {
                return values[i];
            }
        };
    }

    /**
     * The subtitle index is -1 while subtitles are disabled.
     */
    @Override
    public VOOSMPAssetIndex getPlayingAsset() {
        if (source == null) {
            return null;
        }
        final int audio = audioIndex;
        final int subtitle = subtitleEnabled ? subtitleIndex : -1;
        return new VOOSMPAssetIndex() {
            @Override
            public int getAudioIndex() {
                return audio;
            }

            @Override
            public int getSubtitleIndex() {
                return subtitle;
            }
        };
    }

    @Override
    public VO_OSMP_RETURN_CODE selectAudio(int index) {
        if (source == null) {
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_STATUS;
        }
        if (index < 0 || index >= source.audio.size()) {
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_ARGUMENT;
        }
        pendingAudioIndex = index;
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE selectSubtitle(int index) {
        if (source == null) {
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_STATUS;
        }
        if (index < 0 || index >= source.subtitles.size()) {
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_ARGUMENT;
        }
        pendingSubtitleIndex = index;
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE commitSelection() {
        if (source == null) {
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_STATUS;
        }
        audioIndex = pendingAudioIndex;
        subtitleIndex = pendingSubtitleIndex;
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    /**
     * Shows or hides subtitles; the setting outlasts the source.
     */
    @Override
    public VO_OSMP_RETURN_CODE enableSubtitle(boolean enable) {
        if (state == State.DESTROYED) {
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_STATUS;
        }
        subtitleEnabled = enable;
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    /**
     * Sends VIDEO_START_BUFFER now and, after time ms (at most the max buffering time),
     * VIDEO_STOP_BUFFER followed by what done sends. The clock holds meanwhile.
     */
    private void startBuffering(int time, final Runnable done) {
        int delay = maxBufferingTime > 0 ? Math.min(time, maxBufferingTime) : time;
        pendingBuffers++;
        updateClock();
        send(VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_VIDEO_START_BUFFER, 0, 0);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                pendingBuffers--;
                send(VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_VIDEO_STOP_BUFFER, 0, 0);
                done.run();
                updateClock();
            }
        }, delay);
    }

    /**
     * Runs the clock while playing, rendering and not buffering, else holds it; while it runs
     * over a VOD source, the end is watched for.
     */
    private void updateClock() {
        boolean run = state == State.PLAYING && rendering && pendingBuffers == 0;
        handler.removeCallbacks(completionCheck);
        if (run) {
            if (clockStart < 0) {
                positionAt = getPosition();
                clockStart = SystemClock.uptimeMillis();
            }
            if (!source.live) {
                handler.postDelayed(completionCheck, Math.max(0, source.lengthMs - getPosition()));
            }
        } else if (clockStart >= 0) {
            positionAt = getPosition();
            clockStart = -1;
        }
    }

    /**
     * Back to the start of a VOD source or the live edge, with the clock held and nothing shown.
     */
    private void rewind() {
        rendering = false;
        clockStart = -1;
        positionAt = source.live ? getMaxPosition() : 0;
    }

    /**
     * Stops the clock and drops every pending event and open.
     */
    private void halt() {
        openCount++;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        pendingBuffers = 0;
        rendering = false;
        if (clockStart >= 0) {
            positionAt = getPosition();
            clockStart = -1;
        }
    }

    /**
     * Posts an event to the listener on the main thread.
     */
    private void send(final VO_OSMP_CB_EVENT_ID id, final int param1, final int param2) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onVOEvent(id, param1, param2, null);
                }
            }
        });
    }
}
