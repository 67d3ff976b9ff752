/*
 * Download endpoints of the content-server stand-in (a stand-in for the operator's content
 * server, see ContentServer). Assets come from catalog.json (beside data.json); one that does not
 * allow downloads is refused by the PRM with error code 1003. The stored stream is an HLS media
 * playlist of SEGMENT_SECONDS segments covering the asset's runtime, each segment SEGMENT_BYTES
 * of filler. Errors: NOT_FOUND, PRM_ERROR (info: the PRM error code), TOKEN_EXPIRED (401).
 *
 *   /offline/request   {uri, quality} -> {resource: {playbackResourceId, url, concurrency}, item: the asset,
 *                      licensed to the account for the download (rentId and resource {rentId})}
 *   /offline/content/(contentId)/index.m3u8      the media playlist
 *   /offline/content/(contentId)/segment(n).ts   a segment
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
import java.util.Arrays;

final class DownloadsApi {

    static final String CONTENT_PATH = "/offline/content/";
    static final int SEGMENT_SECONDS = 600;
    static final int SEGMENT_BYTES = 32 * 1024;

    private final ContentServer server;
    private final JSONArray assets;

    DownloadsApi(ContentServer server, File catalogFile) throws IOException, JSONException {
        this.server = server;
        JSONObject catalog = new JSONObject(new String(Files.readAllBytes(catalogFile.toPath()), StandardCharsets.UTF_8));
        assets = ContentServer.array(catalog, "assets");
    }

    void register() {
        server.addHandler("/offline/request", this::request);
        server.addRawContext(CONTENT_PATH, this::content);
    }

    private JSONObject request(ContentServer.Request request) throws ContentServer.ApiError, JSONException {
        request.requireSession();
        JSONObject asset = find("uri", request.body.optString("uri"));
        if (asset == null) {
            throw new ContentServer.ApiError(404, "NOT_FOUND", "No asset " + request.body.optString("uri"), null);
        }
        if (!asset.optBoolean("downloadAllowed")) {
            throw new ContentServer.ApiError(403, "PRM_ERROR", "Download not allowed", "1003");
        }
        String contentId = asset.getString("contentId");
        JSONObject resource = new JSONObject()
                .put("playbackResourceId", "dl-" + contentId)
                .put("url", server.getUrl() + CONTENT_PATH + contentId + "/index.m3u8")
                .put("concurrency", false);
        String rentId = "dl-" + contentId;
        JSONObject item = ContentServer.copy(asset).put("rentId", rentId).put("resource", new JSONObject().put("rentId", rentId));
        return new JSONObject().put("resource", resource).put("item", item);
    }

    private JSONObject find(String key, String value) throws JSONException {
        for (int i = 0; i < assets.length(); i++) {
            if (value.equals(assets.getJSONObject(i).optString(key))) {
                return assets.getJSONObject(i);
            }
        }
        return null;
    }

    private void content(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().substring(CONTENT_PATH.length()).split("/");
        byte[] body = null;
        String type = "application/vnd.apple.mpegurl";
        try {
            JSONObject asset = parts.length == 2 ? find("contentId", parts[0]) : null;
            if (asset != null) {
                int segments = Math.max(1, (asset.optInt("runtime") + SEGMENT_SECONDS - 1) / SEGMENT_SECONDS);
                if (parts[1].equals("index.m3u8")) {
                    body = playlist(asset.optInt("runtime"), segments).getBytes(StandardCharsets.UTF_8);
                } else if (parts[1].matches("segment\\d+\\.ts") && Integer.parseInt(parts[1].replaceAll("\\D", "")) < segments) {
                    body = new byte[SEGMENT_BYTES];
                    Arrays.fill(body, (byte) 0x47);
                    type = "video/mp2t";
                }
            }
        } catch (JSONException e) {
            body = null;
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String playlist(int runtime, int segments) {
        StringBuilder text = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-PLAYLIST-TYPE:VOD\n#EXT-X-TARGETDURATION:")
                .append(SEGMENT_SECONDS).append('\n');
        for (int i = 0; i < segments; i++) {
            int length = Math.min(SEGMENT_SECONDS, Math.max(1, runtime - i * SEGMENT_SECONDS));
            text.append("#EXTINF:").append(length).append(".0,\nsegment").append(i).append(".ts\n");
        }
        return text.append("#EXT-X-ENDLIST\n").toString();
    }
}
