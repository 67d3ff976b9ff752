package com.vallenex.android;

import android.content.Context;
import android.text.TextUtils;

import androidx.core.text.HtmlCompat;

import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.vod.ItvVodAssetObject;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.impl.PlayableResourceImpl;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.IdTitle;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.Triple;
import com.vallenex.android.utils.async.Promise;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The playback resource manager: asks the content server for the resources of content to store
 * on the device, and turns its refusals into the errors the screens explain (a PRM error code, a
 * PCA bridge error code, or the account's stream limit).
 */
public class PRMManager {

    /** The server's error code for a refused resource; its info is the PRM error code. */
    static final String PRM_ERROR = "PRM_ERROR";
    /** The server's error code for a failure of the PCA bridge; its info is the bridge's code. */
    static final String PCA_ERROR = "PCA_ERROR";
    /** The server's error code for the account's stream limit; info {limit, streams: [{id, title}]}. */
    static final String STREAM_LIMIT = "STREAM_LIMIT";

    private static final String TAG = "PRMManager";

    private final ItvSession session;

    PRMManager(ItvSession session) {
        this.session = session;
    }

    /**
     * What a download is made from: the resource to fetch and the asset as the server describes
     * it (JSON of the catalogue).
     */
    public static class DownloadResource {
        public final PRMContentSource resource;
        public final JSONObject item;

        DownloadResource(PRMContentSource resource, JSONObject item) {
            this.resource = resource;
            this.item = item;
        }
    }

    /**
     * Asks for the resource to download {@code asset} in the quality {@code qualityId} (blocking).
     */
    public DownloadResource requestDownload(ItvVodAssetObject asset, String qualityId)
            throws ResourceException, PCAException, ConcurrencyCheckException, EdgeCommException, IOException {
        ItvEdgeManager edge = session.getEdgeManager();
        if (edge == null) {
            throw new IOException("Not logged in");
        }
        JSONObject reply;
        try {
            reply = edge.requestDownload(asset.getUri(), qualityId);
        } catch (EdgeCommException e) {
            throw convert(e);
        }
        JSONObject resource = reply.optJSONObject("resource");
        JSONObject item = reply.optJSONObject("item");
        if (resource == null || item == null) {
            throw new IOException("Malformed download reply");
        }
        return new DownloadResource(new PRMContentSource(resource.optString("url"), resource.optString("playbackResourceId"),
                resource.optBoolean("concurrency"), resource.optBoolean("stopOnConcurrencyError")), item);
    }

    private static EdgeCommException convert(EdgeCommException e) throws ResourceException, PCAException, ConcurrencyCheckException {
        String info = e.getAdditionalInfo();
        if (PRM_ERROR.equals(e.getErrorCode())) {
            throw new ResourceException(parseCode(info), e.getMessage());
        } else if (PCA_ERROR.equals(e.getErrorCode())) {
            throw new PCAException(parseCode(info), e.getMessage());
        } else if (STREAM_LIMIT.equals(e.getErrorCode())) {
            throw new ConcurrencyCheckException(e.getResponseCode(), ConcurrencyCheckResponse.parse(info));
        }
        return e;
    }

    /**
     * When the Chromecast stops playing: gives back the stream slot its playback took, when that
     * playback was counted against the account's streams. {@code data} is what the receiver
     * reported: its edge address, its session token and the content source
     * ({playbackResourceId, concurrency, skipConcurrencyOnError}).
     */
    public Promise<Void> concurrencyCheckChromecast(final Triple<String, String, JSONObject> data) {
        return session.makePromise("Chromecast concurrency check", () -> {
            if (data.third != null && data.third.optBoolean("concurrency")) {
                HttpURLConnection connection = (HttpURLConnection) new URL(data.first + "/streams/release").openConnection();
                try {
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    connection.setRequestProperty("Authorization", data.second);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(new JSONObject().put("playTime", 0).put("playCount", 0).toString().getBytes(StandardCharsets.UTF_8));
                    }
                    ItvLog.d(TAG, "Chromecast stream of " + data.third.optString("playbackResourceId") + " released: "
                            + connection.getResponseCode());
                } finally {
                    connection.disconnect();
                }
            }
            return Promise.forValue(null);
        });
    }

    private static int parseCode(String info) {
        try {
            return Integer.parseInt(info);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The message shown when the account's stream limit is reached: the limit, then (except on a
     * TV screen, which has room for the first sentence only) the titles of the streams playing,
     * each after {@code separator}. The phone and tablet text is HTML.
     */
    public static CharSequence buildConcurrencyProblemErrorMessage(int concurrentStreams, List<IdTitle> streams, String separator,
                                                                    Context context, boolean forTv) {
        String text = concurrentStreams >= 0
                ? context.getString(R.string.concurrency_limit_reached, concurrentStreams)
                : context.getString(R.string.concurrency_limit_reached_unknown);
        if (forTv) {
            return text;
        }
        StringBuilder builder = new StringBuilder(TextUtils.htmlEncode(text));
        if (streams != null && !streams.isEmpty()) {
            builder.append(separator).append(TextUtils.htmlEncode(context.getString(R.string.concurrency_streams_playing)));
            for (IdTitle stream : streams) {
                builder.append(separator).append(TextUtils.htmlEncode(stream.title));
            }
        }
        return HtmlCompat.fromHtml(builder.toString(), HtmlCompat.FROM_HTML_MODE_LEGACY);
    }

    /**
     * A resource served through the PRM: its id, and whether playing it is checked against the
     * account's stream limit and stops when that check fails.
     */
    public static class PRMContentSource extends PlayableResourceImpl {
        public final String playbackResourceId;
        public final boolean isConcurrencyChecked;
        public final boolean stopPlaybackOnConcurrencyError;

        public PRMContentSource(String url, String playbackResourceId, boolean isConcurrencyChecked,
                                boolean stopPlaybackOnConcurrencyError) {
            super(false, PlayableResource.Protocol.HLS, url, playbackResourceId, null, 0, 0, false);
            this.playbackResourceId = playbackResourceId;
            this.isConcurrencyChecked = isConcurrencyChecked;
            this.stopPlaybackOnConcurrencyError = stopPlaybackOnConcurrencyError;
        }
    }

    /**
     * The PRM refused the resource; the code picks the message (SharedMain.getMessageForPrmError).
     */
    public static class ResourceException extends Exception {
        private final int errorCode;

        public ResourceException(int errorCode, String message) {
            super(message);
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }

    /**
     * The PCA bridge (the operator's external entitlement server) failed.
     */
    public static class PCAException extends Exception {
        private final int errorCode;

        public PCAException(int errorCode, String message) {
            super(message);
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }

    /**
     * The account already plays as many streams as it may.
     */
    public static class ConcurrencyCheckException extends Exception {
        private final int errorCode;
        private final ConcurrencyCheckResponse response;

        public ConcurrencyCheckException(int errorCode, ConcurrencyCheckResponse response) {
            super("Stream limit " + response.streamLimit + " reached");
            this.errorCode = errorCode;
            this.response = response;
        }

        public int getErrorCode() {
            return errorCode;
        }

        public ConcurrencyCheckResponse getConcurrencyCheckResponse() {
            return response;
        }
    }

    /**
     * The account's stream limit (-1 when unknown) and the streams playing.
     */
    public static class ConcurrencyCheckResponse {
        public final int streamLimit;
        public final List<IdTitle> devicesCurrentlyPlaying;

        public ConcurrencyCheckResponse(int streamLimit, List<IdTitle> devicesCurrentlyPlaying) {
            this.streamLimit = streamLimit;
            this.devicesCurrentlyPlaying = devicesCurrentlyPlaying;
        }

        static ConcurrencyCheckResponse parse(String info) {
            List<IdTitle> streams = new ArrayList<>();
            int limit = -1;
            try {
                JSONObject json = new JSONObject(info != null ? info : "{}");
                limit = json.optInt("limit", -1);
                org.json.JSONArray list = json.optJSONArray("streams");
                for (int i = 0; list != null && i < list.length(); i++) {
                    JSONObject stream = list.getJSONObject(i);
                    streams.add(new IdTitle(stream.optString("id"), stream.optString("title")));
                }
            } catch (org.json.JSONException e) {
                // an unreadable info leaves the limit unknown
            }
            return new ConcurrencyCheckResponse(limit, streams);
        }
    }
}
