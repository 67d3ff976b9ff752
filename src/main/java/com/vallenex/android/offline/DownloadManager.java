package com.vallenex.android.offline;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.text.format.Formatter;
import android.view.View;

import androidx.core.util.Pair;

import com.google.android.material.snackbar.Snackbar;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.PRMManager;
import com.vallenex.android.R;
import com.vallenex.android.backoffice.configurables.VideoQualityLevel;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.vod.ItvVodAssetObject;
import com.vallenex.android.backoffice.vod.VodDataManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.offline.exception.DlInsufficientStorageException;
import com.vallenex.android.offline.exception.DlPreferredNetworkException;
import com.vallenex.android.playback.PlayerContentDownloader;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.SyncAdapter;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The customer's downloads. An asset is added (bought first when it is free and not yet
 * bought), its resource asked from the PRM, and its stream stored in the app's files folder by the
 * player's content downloader, one download at a time: Pending (queued) → InProgress → Completed,
 * or Failed; a download can be paused and resumed, and removed in any state. Downloads run only on
 * the preferred network (Wi-Fi when the download settings say so) and wait while the device is on
 * another. The downloads and their state are kept in SharedPreferences (one JSON per asset), so
 * they survive the app. Callbacks are told on the main thread.
 */
public class DownloadManager {
    private static final String TAG = "DownloadManager";

    private static final String PREFERENCES = "offline_assets_";
    private static final String FOLDER = "offline";

    public interface Callbacks {
        void onItemStatusUpdate(OfflineAssetObject item);

        void onItemAdded(OfflineAssetObject item);

        void onItemRemoved(OfflineAssetObject item);

        /** The removed item's files are gone. */
        void onAsyncRemoveCompleted(OfflineAssetObject item);

        void onWaitingPreferredConnectionChanged(boolean waitingForPreferredConnection);

        /** A free asset was bought to be downloaded. */
        void onPurchased(Pair<VideoDetails, Playable> videoDetailsPlayableToPlay);

        void onAddError(ItvVodAssetObject asset, Exception error);

        /** A download could not be resumed: the device is not on the preferred network. */
        void onNoPreferredConnection();
    }

    /**
     * Told when a free asset is bought for a download.
     */
    public interface PurchaseListener {
        void onVodPurchase(Playable playable);
    }

    private final Context context;
    private final View rootView;
    private final PlayerContentDownloader downloader;
    private final SessionDataManager sessionDataManager;
    private final PRMManager prm;
    private final VodDataManager vodDataManager;
    private final PurchaseListener purchaseListener;
    private final SharedPreferences store;
    private final File folder;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService requests = Executors.newSingleThreadExecutor();
    private final List<Callbacks> callbacks = new CopyOnWriteArrayList<>();
    /** By content id, oldest first; touched on the main thread only. */
    private final Map<String, OfflineAssetObject> items = new LinkedHashMap<>();
    private List<VideoQualityLevel> videoQualityLevels = Collections.emptyList();
    private boolean waitingForPreferredConnection;

    private final SharedPreferences.OnSharedPreferenceChangeListener settingsListener = (preferences, key) -> {
        if (DownloadSettings.WIFI_ONLY.equals(key)) {
            onConnectionChanged(isConnected());
        }
    };

    public DownloadManager(Context context, View rootView, String customerId, PlayerContentDownloader downloader,
                           SessionDataManager sessionDataManager, PRMManager prm, VodDataManager vodDataManager,
                           PurchaseListener purchaseListener, String playerType) {
        this.context = context.getApplicationContext();
        this.rootView = rootView;
        this.downloader = downloader;
        this.sessionDataManager = sessionDataManager;
        this.prm = prm;
        this.vodDataManager = vodDataManager;
        this.purchaseListener = purchaseListener;
        this.store = this.context.getSharedPreferences(PREFERENCES + customerId, Context.MODE_PRIVATE);
        this.folder = new File(new File(this.context.getFilesDir(), FOLDER), customerId);
        ItvLog.d(TAG, "Downloads of " + customerId + " for player " + playerType);
        downloader.setListener(downloaderListener);
        DownloadSettings.getPreferences(this.context).registerOnSharedPreferenceChangeListener(settingsListener);
        waitingForPreferredConnection = !isOnPreferredConnection();
        requests.execute(this::restore);
    }

    /**
     * Reads the saved downloads (in the background: building an asset may ask the server) and
     * adds them, oldest first; those the app stopped in the middle start again.
     */
    private void restore() {
        List<OfflineAssetObject> restored = new ArrayList<>();
        ItvJSONParser<OfflineAssetObject> parser = new ItvJSONParser<>(OfflineAssetObject.class);
        for (Map.Entry<String, ?> entry : store.getAll().entrySet()) {
            try {
                restored.add(parser.parse(new JSONObject((String) entry.getValue())));
            } catch (JSONException | InstantiationException | ClassCastException e) {
                ItvLog.w(TAG, "Dropping unreadable download " + entry.getKey(), e);
            }
        }
        Collections.sort(restored, (a, b) -> Long.compare(a.getAddedTs(), b.getAddedTs()));
        mainHandler.post(() -> {
            for (OfflineAssetObject item : restored) {
                if (item.getDownloadStatus() == DownloadInfoStatus.InProgress) {
                    item.setDownloadStatus(DownloadInfoStatus.Pending);
                }
                item.setWaitingForPreferredConnection(waitingForPreferredConnection);
                items.put(item.getContentId(), item);
                notifyCallbacks(callback -> callback.onItemAdded(item));
                if (item.getDownloadStatus() == DownloadInfoStatus.Pending) {
                    start(item, null);
                }
            }
        });
    }

    public void addCallback(Callbacks callback) {
        callbacks.add(callback);
    }

    public void removeCallback(Callbacks callback) {
        callbacks.remove(callback);
    }

    /**
     * The downloads, oldest first.
     */
    public List<OfflineAssetObject> getItems() {
        return new ArrayList<>(items.values());
    }

    /**
     * The download of the asset with the same content id, or null.
     */
    public OfflineAssetObject find(VideoDetails details) {
        return details != null ? items.get(details.getContentId()) : null;
    }

    public boolean isWaitingForPreferredConnection() {
        return waitingForPreferredConnection;
    }

    /**
     * Adds the asset to the downloads. Refused (onAddError) on another network than the preferred
     * one (DlPreferredNetworkException), when the device has less free space than the estimated
     * size (DlInsufficientStorageException), or when buying or the PRM fails. An asset already
     * added is told as added again.
     */
    public void addToDownloads(final ItvVodAssetObject asset) {
        OfflineAssetObject existing = items.get(asset.getContentId());
        if (existing != null) {
            notifyCallbacks(callback -> callback.onItemAdded(existing));
            return;
        }
        if (!isOnPreferredConnection()) {
            addError(asset, new DlPreferredNetworkException());
            return;
        }
        long needed = getEstimatedDownloadSize(asset);
        folder.mkdirs();
        long available = new StatFs(folder.getPath()).getAvailableBytes();
        if (needed > available) {
            addError(asset, new DlInsufficientStorageException(needed, available));
            return;
        }
        final String qualityId = DownloadSettings.getQualityId(context);
        requests.execute(() -> {
            try {
                if (!asset.isPurchased() && asset.isFree()) {
                    final Pair<VideoDetails, Playable> bought = SyncAdapter.valueOrCause(vodDataManager.getPurchasePromise(asset));
                    mainHandler.post(() -> {
                        if (purchaseListener != null) {
                            purchaseListener.onVodPurchase(bought.second);
                        }
                        notifyCallbacks(callback -> callback.onPurchased(bought));
                    });
                }
                PRMManager.DownloadResource download = prm.requestDownload(asset, qualityId);
                final OfflineAssetObject item = makeItem(download);
                mainHandler.post(() -> {
                    items.put(item.getContentId(), item);
                    save(item);
                    notifyCallbacks(callback -> callback.onItemAdded(item));
                    start(item, download.resource.getPlaybackUrl());
                });
            } catch (Exception e) {
                ItvLog.w(TAG, "Could not add " + asset.getContentId(), e);
                addError(asset, e);
            }
        });
    }

    private OfflineAssetObject makeItem(PRMManager.DownloadResource download) throws JSONException, InstantiationException {
        JSONObject json = new JSONObject(download.item.toString());
        String contentId = json.optString("contentId");
        json.remove("playbackResources");
        json.put("vsFile", "file://" + new File(getFolder(contentId), PlayerContentDownloader.LOCAL_PLAYLIST).getAbsolutePath());
        json.put("protocol", "HLS");
        json.put("encrypted", false);
        json.put("sourceUrl", download.resource.getPlaybackUrl());
        json.put(OfflineAssetObject.OFFLINE, new JSONObject()
                .put("status", DownloadInfoStatus.Pending.name())
                .put("added", System.currentTimeMillis()));
        return new ItvJSONParser<>(OfflineAssetObject.class).parse(json);
    }

    private void addError(final ItvVodAssetObject asset, final Exception error) {
        mainHandler.post(() -> notifyCallbacks(callback -> callback.onAddError(asset, error)));
    }

    /**
     * Removes the download whatever its state; its files are deleted in the background
     * (onAsyncRemoveCompleted).
     */
    public void remove(ItvVodAssetObject asset) {
        final OfflineAssetObject item = items.remove(asset.getContentId());
        if (item == null) {
            return;
        }
        store.edit().remove(item.getContentId()).apply();
        notifyCallbacks(callback -> callback.onItemRemoved(item));
        downloader.cancel(item.getContentId(), getFolder(item.getContentId()),
                () -> mainHandler.post(() -> notifyCallbacks(callback -> callback.onAsyncRemoveCompleted(item))));
    }

    /**
     * Stops a queued or running download, keeping what is stored.
     */
    public void pause(ItvVodAssetObject asset) {
        OfflineAssetObject item = items.get(asset.getContentId());
        if (item != null && (item.getDownloadStatus() == DownloadInfoStatus.Pending
                || item.getDownloadStatus() == DownloadInfoStatus.InProgress)) {
            downloader.pause(item.getContentId());
            setStatus(item, DownloadInfoStatus.Paused);
        }
    }

    /**
     * Queues a paused or failed download again; off the preferred network it stays as it is and
     * onNoPreferredConnection is told.
     */
    public void resume(ItvVodAssetObject asset) {
        OfflineAssetObject item = items.get(asset.getContentId());
        if (item == null || (item.getDownloadStatus() != DownloadInfoStatus.Paused
                && item.getDownloadStatus() != DownloadInfoStatus.Failed)) {
            return;
        }
        if (!isOnPreferredConnection()) {
            notifyCallbacks(Callbacks::onNoPreferredConnection);
            return;
        }
        setStatus(item, DownloadInfoStatus.Pending);
        start(item, null);
    }

    private void start(OfflineAssetObject item, String url) {
        if (waitingForPreferredConnection) {
            return;
        }
        String source = url;
        if (source == null) {
            try {
                source = item.toJSON().optString("sourceUrl");
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        downloader.start(item.getContentId(), source, getAuthorizationHeader(), getFolder(item.getContentId()));
    }

    private Map<String, String> getAuthorizationHeader() {
        if (sessionDataManager != null && sessionDataManager.getEdgeManager() != null
                && sessionDataManager.getEdgeManager().getSessionResult() != null) {
            return sessionDataManager.getEdgeManager().getSessionResult().getAuthorizationHeader();
        }
        return Collections.emptyMap();
    }

    /**
     * Tells the screens the download's current state again, after checking that a finished
     * download still has its files (Failed if not).
     */
    public void tryRefreshItem(CommonInfo info) {
        final OfflineAssetObject item = info != null ? items.get(info.getContentId()) : null;
        if (item == null) {
            return;
        }
        if (item.getDownloadStatus() == DownloadInfoStatus.Completed
                && !new File(getFolder(item.getContentId()), PlayerContentDownloader.LOCAL_PLAYLIST).exists()) {
            setStatus(item, DownloadInfoStatus.Failed);
        } else {
            notifyCallbacks(callback -> callback.onItemStatusUpdate(item));
        }
    }

    /**
     * The device went on or off line, or its network changed: downloads run on the preferred
     * network only and wait on any other.
     */
    public void onConnectionChanged(boolean connected) {
        boolean waiting = !(connected && isOnPreferredConnection());
        if (waiting == waitingForPreferredConnection) {
            return;
        }
        waitingForPreferredConnection = waiting;
        for (OfflineAssetObject item : items.values()) {
            item.setWaitingForPreferredConnection(waiting);
            if (item.getDownloadStatus() == DownloadInfoStatus.Pending || item.getDownloadStatus() == DownloadInfoStatus.InProgress) {
                if (waiting) {
                    downloader.pause(item.getContentId());
                } else {
                    start(item, null);
                }
            }
        }
        notifyCallbacks(callback -> callback.onWaitingPreferredConnectionChanged(waiting));
    }

    public void setVideoQualityLevels(List<VideoQualityLevel> levels) {
        videoQualityLevels = new ArrayList<>(levels);
        if (!videoQualityLevels.isEmpty() && DownloadSettings.getQualityId(context) == null) {
            VideoQualityLevel first = videoQualityLevels.get(0);
            DownloadSettings.setQuality(context, first.id, first.bitrate);
        }
    }

    /**
     * Used when the server's qualities cannot be had: one standard quality.
     */
    public void setDefaultVideoQualityLevels() {
        try {
            setVideoQualityLevels(Collections.singletonList(new VideoQualityLevel(new JSONObject()
                    .put("id", "default")
                    .put("title", context.getString(R.string.dl_quality_standard))
                    .put("bitrate", DownloadSettings.DEFAULT_BITRATE))));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The qualities downloads can be made in, for the download settings.
     */
    public List<VideoQualityLevel> getVideoQualityLevels() {
        return videoQualityLevels;
    }

    /**
     * Notes when the offline asset was first played.
     */
    public void setPlaybackStartTs(String contentId) {
        OfflineAssetObject item = items.get(contentId);
        if (item != null) {
            item.setPlaybackStartTs(System.currentTimeMillis());
            save(item);
        }
    }

    /**
     * Keeps the position played up to in the offline asset.
     */
    public void updateBookmark(Playable playable) {
        OfflineAssetObject item = items.get(playable.getPlayableId());
        if (item != null) {
            item.setPosition(playable.getPosition());
            save(item);
        }
    }

    /**
     * Marks the offline asset as watched.
     */
    public void updateWatched(Playable playable) {
        OfflineAssetObject item = items.get(playable.getPlayableId());
        if (item != null) {
            item.setIsWatched(true);
            save(item);
        }
    }

    /**
     * Stops the downloads (what is stored stays; they go on when the downloads are opened again)
     * and drops the callbacks.
     */
    public void release() {
        DownloadSettings.getPreferences(context).unregisterOnSharedPreferenceChangeListener(settingsListener);
        downloader.release();
        requests.shutdownNow();
        callbacks.clear();
    }

    /**
     * The size a download of the asset is expected to have: its duration at the chosen quality's
     * bitrate.
     */
    public static long getEstimatedDownloadSize(ItvVodAssetObject asset) {
        Context context = ItvFusionApp.getInstance();
        int bitrate = context != null ? DownloadSettings.getQualityBitrate(context) : DownloadSettings.DEFAULT_BITRATE;
        return (long) asset.getDuration() * bitrate / 8;
    }

    public static String formatSize(Context context, long bytes) {
        return Formatter.formatShortFileSize(context, bytes);
    }

    private File getFolder(String contentId) {
        return new File(folder, contentId);
    }

    private boolean isConnected() {
        NetworkInfo info = getConnectivityManager().getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private boolean isOnPreferredConnection() {
        NetworkInfo info = getConnectivityManager().getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return false;
        }
        return !DownloadSettings.isWifiOnly(context) || info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private void setStatus(OfflineAssetObject item, DownloadInfoStatus status) {
        item.setDownloadStatus(status);
        save(item);
        notifyCallbacks(callback -> callback.onItemStatusUpdate(item));
    }

    private void save(OfflineAssetObject item) {
        try {
            store.edit().putString(item.getContentId(), item.toJSON().toString()).apply();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void notifyCallbacks(Notification notification) {
        for (Callbacks callback : callbacks) {
            notification.send(callback);
        }
    }

    private interface Notification {
        void send(Callbacks callback);
    }

    private void message(int resId, String title) {
        if (rootView != null) {
            Snackbar.make(rootView, context.getString(resId, title), Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Told on the download thread; every change goes to the main thread.
     */
    private final PlayerContentDownloader.Listener downloaderListener = new PlayerContentDownloader.Listener() {
        @Override
        public void onProgress(final String id, final int done, final int total, final long bytes) {
            mainHandler.post(() -> {
                OfflineAssetObject item = items.get(id);
                if (item != null && item.getDownloadStatus() != DownloadInfoStatus.Paused) {
                    item.setDownloadProgress(done * 100f / total, bytes);
                    setStatus(item, DownloadInfoStatus.InProgress);
                }
            });
        }

        @Override
        public void onCompleted(final String id, final long bytes) {
            mainHandler.post(() -> {
                OfflineAssetObject item = items.get(id);
                if (item != null) {
                    item.setDownloadProgress(100, bytes);
                    setStatus(item, DownloadInfoStatus.Completed);
                    message(R.string.dl_completed, item.getTitle());
                }
            });
        }

        @Override
        public void onFailed(final String id, Exception error) {
            mainHandler.post(() -> {
                OfflineAssetObject item = items.get(id);
                if (item != null) {
                    setStatus(item, DownloadInfoStatus.Failed);
                    message(R.string.dl_failed, item.getTitle());
                }
            });
        }
    };
}
