package com.vallenex.android.offline;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.backoffice.vod.ItvVodAssetObject;
import com.vallenex.android.interfaces.Playable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A VOD asset stored on the device: the asset as the server described it, played from the local
 * playlist, with the state of its download. It is built from, and saved as, the asset's JSON
 * with that state under OFFLINE.
 */
public class OfflineAssetObject extends ItvVodAssetObject {

    static final String OFFLINE = "offline";

    private final JSONObject json;
    private DownloadInfoStatus status;
    private float progress;
    private long downloadedBytes;
    private final long addedTs;
    private long playbackStartTs;
    /** Not saved: set while downloads wait for the preferred network. */
    private boolean waitingForPreferredConnection;

    public OfflineAssetObject(ItvJSONParser<?> parser, JSONObject json) {
        super(parser, json);
        this.json = json;
        JSONObject offline = json.optJSONObject(OFFLINE);
        if (offline == null) {
            offline = new JSONObject();
        }
        status = DownloadInfoStatus.parse(offline.optString("status", null));
        progress = (float) offline.optDouble("progress", 0);
        downloadedBytes = offline.optLong("bytes");
        addedTs = offline.optLong("added");
        playbackStartTs = offline.optLong("playbackStart");
    }

    private OfflineAssetObject(OfflineAssetObject other) {
        super(other);
        json = other.json;
        status = other.status;
        progress = other.progress;
        downloadedBytes = other.downloadedBytes;
        addedTs = other.addedTs;
        playbackStartTs = other.playbackStartTs;
        waitingForPreferredConnection = other.waitingForPreferredConnection;
    }

    /**
     * The download's status as the screens show it: a download that waits for the preferred
     * network is Pending whatever it was doing.
     */
    public DownloadInfoStatus getDownloadStatusCombined() {
        if (waitingForPreferredConnection && (status == DownloadInfoStatus.InProgress || status == DownloadInfoStatus.Pending)) {
            return DownloadInfoStatus.Pending;
        }
        return status;
    }

    public DownloadInfoStatus getDownloadStatus() {
        return status;
    }

    /** Percent stored, 0 to 100. */
    public float getDownloadProgress() {
        return progress;
    }

    public long getDownloadedBytes() {
        return downloadedBytes;
    }

    /**
     * The title of the asset's series, or its own title when it has none.
     */
    public String getSeriesTitle() {
        return json.optString("seriesTitle", getTitle());
    }

    long getAddedTs() {
        return addedTs;
    }

    void setDownloadStatus(DownloadInfoStatus status) {
        this.status = status;
    }

    void setDownloadProgress(float progress, long bytes) {
        this.progress = progress;
        this.downloadedBytes = bytes;
    }

    void setPlaybackStartTs(long ts) {
        playbackStartTs = ts;
    }

    void setWaitingForPreferredConnection(boolean waiting) {
        waitingForPreferredConnection = waiting;
    }

    /**
     * A copy made to play keeps being an offline asset, so the player knows to play it from the
     * device.
     */
    @Override
    public Playable clone() {
        return new OfflineAssetObject(this);
    }

    /**
     * The JSON this object is saved as: the asset with its bookmark, watched flag and download
     * state.
     */
    JSONObject toJSON() throws JSONException {
        JSONObject copy = new JSONObject(json.toString());
        copy.put("bookmarkPosition", getPosition());
        if (copy.optJSONObject("resource") != null) {
            copy.getJSONObject("resource").put("bookmarkPosition", getPosition());
        }
        copy.put("isWatched", isWatched());
        copy.put(OFFLINE, new JSONObject()
                .put("status", status.name())
                .put("progress", progress)
                .put("bytes", downloadedBytes)
                .put("added", addedTs)
                .put("playbackStart", playbackStartTs));
        return copy;
    }
}
