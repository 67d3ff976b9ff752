/*
 * Playback streams of the content-server stand-in (a stand-in for the operator's content server
 * and its CDN, see ContentServer): small HLS playlists at the playback addresses the catalogue,
 * the guide and the recordings give. Each address is a master playlist with two audio and two
 * subtitle renditions (English, Spanish) and one variant, the media playlist at the same path
 * with "/index.m3u8" for ".m3u8". Segments of SEGMENT_SECONDS are listed, not served. Lengths:
 * an on-demand asset or trailer its "runtime" in catalog.json (TRAILER_SECONDS without one); a
 * catch-up programme from its start to its end; a recording its "duration" in recordings.json; a
 * live channel is a window of LIVE_SEGMENTS that moves with the clock and has no end, a restart
 * one that reaches back to the programme's start.
 *
 *   /media/(vod|trailers)/(n).m3u8          on demand: catalog.json's vsFile paths
 *   /live/(channelId).m3u8                  live
 *   /live/(channelId)/(start).m3u8          restart
 *   /catchup/(channelId)/(start)-(end).m3u8 catch-up (ms)
 *   /recordings/media/(id).m3u8             recordings
 */
package backoffice;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

final class PlaybackApi {

    static final int SEGMENT_SECONDS = 10;
    static final int LIVE_SEGMENTS = 6;
    static final int TRAILER_SECONDS = 120;
    private static final String INDEX = "/index.m3u8";

    private final ContentServer server;
    /** The recordings, whose streams last their "duration". */
    private final RecordingsApi recordings;
    /** Runtime in seconds of the on-demand streams, by path. */
    private final Map<String, Integer> runtimes = new HashMap<>();

    PlaybackApi(ContentServer server, File catalogFile, RecordingsApi recordings) throws IOException, JSONException {
        this.server = server;
        this.recordings = recordings;
        JSONObject catalog = new JSONObject(new String(Files.readAllBytes(catalogFile.toPath()), StandardCharsets.UTF_8));
        for (String key : new String[] {"assets", "trailers"}) {
            JSONArray items = ContentServer.array(catalog, key);
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                if (item.optString("vsFile").startsWith("/")) {
                    runtimes.put(item.getString("vsFile"), item.optInt("runtime", TRAILER_SECONDS));
                }
            }
        }
    }

    void register() {
        for (String path : new String[] {"/media/", "/live/", "/catchup/", "/recordings/media/"}) {
            server.addRawContext(path, this::playlist);
        }
    }

    private void playlist(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String text = null;
        if (path.endsWith(INDEX)) {
            String stream = path.substring(0, path.length() - INDEX.length()) + ".m3u8";
            if (stream.startsWith("/live/")) {
                long last = System.currentTimeMillis() / 1000 / SEGMENT_SECONDS;
                String[] parts = stream.split("[/.]");
                text = livePlaylist(parts.length > 4 ? Long.parseLong(parts[3]) / 1000 / SEGMENT_SECONDS : last - LIVE_SEGMENTS + 1, last);
            } else if (length(stream) > 0) {
                text = mediaPlaylist(length(stream));
            }
        } else if (path.endsWith(".m3u8") && (path.startsWith("/live/") || length(path) > 0)) {
            text = masterPlaylist(path.substring(path.lastIndexOf('/') + 1, path.length() - ".m3u8".length()));
        }
        if (text == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.apple.mpegurl");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Seconds of an on-demand, catch-up or recorded stream; 0 for an unknown one. */
    private int length(String path) {
        if (path.startsWith("/catchup/")) {
            String[] parts = path.split("[/.-]");
            return (int) ((Long.parseLong(parts[4]) - Long.parseLong(parts[3])) / 1000);
        }
        if (path.startsWith("/recordings/media/")) {
            return recordings.seconds(path);
        }
        Integer runtime = runtimes.get(path);
        return runtime != null ? runtime : 0;
    }

    /** name: the stream's last path segment without ".m3u8"; its variant is name/index.m3u8. */
    static String masterPlaylist(String name) {
        return "#EXTM3U\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"English\",LANGUAGE=\"en\",DEFAULT=YES,AUTOSELECT=YES,URI=\"" + name + INDEX + "\"\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"Español\",LANGUAGE=\"es\",DEFAULT=NO,AUTOSELECT=YES,URI=\"" + name + INDEX + "\"\n"
                + "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"subs\",NAME=\"English\",LANGUAGE=\"en\",DEFAULT=NO,AUTOSELECT=NO,URI=\"" + name + INDEX + "\"\n"
                + "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"subs\",NAME=\"Español\",LANGUAGE=\"es\",DEFAULT=NO,AUTOSELECT=NO,URI=\"" + name + INDEX + "\"\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=1500000,AUDIO=\"aud\",SUBTITLES=\"subs\"\n"
                + name + INDEX + "\n";
    }

    /** A complete stream of seconds, in whole segments (the last one shorter). */
    static String mediaPlaylist(int seconds) {
        StringBuilder text = header(0);
        for (int start = 0, n = 0; start < seconds; start += SEGMENT_SECONDS, n++) {
            segment(text, Math.min(SEGMENT_SECONDS, seconds - start), n);
        }
        return text.append("#EXT-X-ENDLIST\n").toString();
    }

    /** The live window from segment number first to last, without an end. */
    static String livePlaylist(long first, long last) {
        StringBuilder text = header(first);
        for (long n = first; n <= last; n++) {
            segment(text, SEGMENT_SECONDS, n);
        }
        return text.toString();
    }

    private static StringBuilder header(long sequence) {
        return new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + SEGMENT_SECONDS
                + "\n#EXT-X-MEDIA-SEQUENCE:" + sequence + "\n");
    }

    private static void segment(StringBuilder text, int seconds, long n) {
        text.append("#EXTINF:").append(seconds).append(".0,\nsegment").append(n).append(".ts\n");
    }
}
