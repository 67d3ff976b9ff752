package com.vallenex.android.backoffice;

import android.content.Context;

import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.IdTitle;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Promise;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stream management and play tracking of this device, one per process. With stream management a
 * stream slot is asked from the server before playback; when the account already plays its
 * allowed number of streams the listeners are told. Releasing the stream gives the slot back
 * and reports the play time and count that the player's {@link TrackingInfoProvider} gathered.
 */
public class TrackingDataManager {

    private static final String TAG = "TrackingDataManager";
    private static final String STREAM_LIMIT = "STREAM_LIMIT";

    private static TrackingDataManager sInstance;

    private final ItvEdgeManager mEdge;
    private final TrackingInfoProvider mProvider;
    private final boolean mStreamManagement;
    private final List<StreamStatusListener> mListeners = new CopyOnWriteArrayList<>();
    private boolean mStreamOpen;

    private TrackingDataManager(TrackingInfoProvider provider, ItvEdgeManager edge, boolean streamManagement) {
        mEdge = edge;
        mProvider = provider;
        mStreamManagement = streamManagement;
    }

    public static synchronized boolean isInstantiated() {
        return sInstance != null;
    }

    /**
     * Makes the instance of the session; {@code streamManagement} asks stream slots from the
     * server.
     *
     * @throws InstantiationException without a tracking provider or a session
     */
    public static synchronized void instantiate(Context context, TrackingInfoProvider provider, SessionDataManager sessionData,
                                                ItvEdgeManager edge, boolean streamManagement) throws InstantiationException {
        if (provider == null || edge == null) {
            throw new InstantiationException("TrackingDataManager needs a tracking provider and a session");
        }
        sInstance = new TrackingDataManager(provider, edge, streamManagement);
    }

    /**
     * @throws InstantiationException when there is no instance
     */
    public static synchronized TrackingDataManager getInstance() throws InstantiationException {
        if (sInstance == null) {
            throw new InstantiationException("TrackingDataManager is not instantiated");
        }
        return sInstance;
    }

    /**
     * Drops the instance, giving an open stream back first.
     */
    public static void release() {
        TrackingDataManager instance;
        synchronized (TrackingDataManager.class) {
            instance = sInstance;
            sInstance = null;
        }
        if (instance != null) {
            instance.releaseStream();
        }
    }

    public void attachListener(StreamStatusListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void detachListener(StreamStatusListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Opens the stream of the resource about to play. With stream management the slot is asked
     * in the background; a refusal because of the account's stream limit is told to the
     * listeners on the main thread.
     */
    public void requestStream(final PlayableResource resource) {
        synchronized (this) {
            mStreamOpen = true;
        }
        if (!mStreamManagement) {
            return;
        }
        run("request stream", new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                try {
                    mEdge.requestStream();
                } catch (EdgeCommException e) {
                    if (!STREAM_LIMIT.equals(e.getErrorCode())) {
                        throw e;
                    }
                    synchronized (TrackingDataManager.this) {
                        mStreamOpen = false;
                    }
                    ItvLog.i(TAG, "stream of " + resource.getPlaybackUrl() + " refused: " + e.getAdditionalInfo());
                    forbidden(e);
                }
                return null;
            }
        });
    }

    /**
     * Closes the open stream in the background: gives its slot back and reports the play time and
     * count gathered since the last report. Does nothing without an open stream.
     */
    public void releaseStream() {
        synchronized (this) {
            if (!mStreamOpen) {
                return;
            }
            mStreamOpen = false;
        }
        final int[] played = mProvider.takeTotals();
        ItvLog.d(TAG, "device " + mProvider.mDeviceId + " played " + played[0] + " s in " + played[1] + " playbacks");
        run("release stream", new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mEdge.releaseStream(played[0], played[1]);
                return null;
            }
        });
    }

    private void forbidden(EdgeCommException refusal) {
        int limit = -1;
        final List<IdTitle> streams = new ArrayList<>();
        String text = refusal.getAdditionalInfo();
        try {
            JSONObject info = new JSONObject(text != null ? text : "{}");
            limit = info.optInt("limit", -1);
            JSONArray open = info.optJSONArray("streams");
            for (int i = 0; open != null && i < open.length(); ++i) {
                JSONObject stream = open.getJSONObject(i);
                streams.add(new IdTitle(stream.optString("id"), stream.optString("title")));
            }
        } catch (JSONException e) {
            ItvLog.w(TAG, "stream refusal without its streams: " + text, e);
        }
        final int code = refusal.getResponseCode();
        final int concurrentStreams = limit;
        Promise.HANDLER.post(new Runnable() {
            @Override
            public void run() {
                for (StreamStatusListener listener : mListeners) {
                    listener.onStreamForbidden(code, concurrentStreams, streams);
                }
            }
        });
    }

    private void run(final String what, final Callable<Void> request) {
        mEdge.getNetwork().makePromise(new Callable<Promise<Void>>() {
            @Override
            public Promise<Void> call() {
                try {
                    request.call();
                } catch (EdgeCommException | IOException e) {
                    ItvLog.w(TAG, what + " failed", e);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                return null;
            }
        }).poke();
    }

    /**
     * Told about this device's streams.
     */
    public interface StreamStatusListener {
        /**
         * The account plays its {@code concurrentStreams} allowed streams already (-1 when not
         * known), those in {@code streams} (device id and name).
         */
        void onStreamForbidden(int errorCode, int concurrentStreams, List<IdTitle> streams);
    }

    /**
     * What the player counts while playing, for the next report.
     */
    public static class TrackingInfoProvider {
        private final String mDeviceId;
        private int mPlayTime;
        private int mPlayCount;

        public TrackingInfoProvider(String deviceId) {
            mDeviceId = deviceId;
        }

        /**
         * Adds seconds played.
         */
        public synchronized void addPlayTime(int seconds) {
            mPlayTime += seconds;
        }

        /**
         * Adds started playbacks.
         */
        public synchronized void addPlayCount(int count) {
            mPlayCount += count;
        }

        /**
         * The play time and count since the last call, {time, count}.
         */
        synchronized int[] takeTotals() {
            int[] totals = {mPlayTime, mPlayCount};
            mPlayTime = 0;
            mPlayCount = 0;
            return totals;
        }
    }
}
