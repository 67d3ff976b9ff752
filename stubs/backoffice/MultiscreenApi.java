/*
 * Multiscreen endpoints of the content-server stand-in (a stand-in for the operator's content
 * server, see ContentServer): the customer's set-top boxes, which are stood in for here too. Each
 * customer of multiscreen.json (beside data.json) has its boxes: id, name, capabilities (PUSH,
 * PULL, REMOTE, TRANSCODING), power ("on" or "standby"), volume, muted, and what it plays
 * ("content": uri, type, title, position in seconds). A box that plays runs on: its position is
 * the stored one plus the time since it started, unless paused. Commands for a screen (a device of
 * the session) wait in its queue until its next sync. Changes are kept in memory only. Statuses
 * are PlayStatus codes: 0 OK, 1 CANNOT_EXECUTE, 2 NO_CONTENT, 6 STANDBY. Errors: DEVICE_NOT_FOUND
 * (404), TOKEN_EXPIRED (401).
 *
 *   /mscs/sync       {} -> {devices: [{id, name, capabilities}], commands: [...]}; the commands
 *                    waiting for the session's device, which are then dropped
 *   /mscs/push       {target, commandId, uri, type, title, position} -> {status}; the box plays it
 *   /mscs/pull       {target, commandId} -> {status, uri, type, title, position}
 *   /mscs/status     {target, commandId, status} -> {}; kept as the box's lastStatus
 *   /mscs/transcode  {target, commandId, uri, type} -> {status, url}; url is an HLS playlist
 *                    served under /mscs/transcoded/
 *   /mscs/remote     {target, key} -> {state}; keys POWER, PLAY_PAUSE, STOP, REWIND,
 *                    FAST_FORWARD (30 s), VOLUME_UP, VOLUME_DOWN (10), MUTE
 *   /mscs/state      {target} -> {state}: {power, paused, volume, muted, content}
 *   /mscs/box/send   {box, target, command} -> {}; box sends command (push: commandId, uri,
 *                    externalType, position; stop: commandId; resync: scope) to the device target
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

final class MultiscreenApi {

    static final String DATA_FILE = "multiscreen.json";

    private static final int OK = 0;
    private static final int CANNOT_EXECUTE = 1;
    private static final int NO_CONTENT = 2;
    private static final int STANDBY = 6;
    private static final int SEEK_SECONDS = 30;
    private static final int VOLUME_STEP = 10;
    private static final int TRANSCODED_SEGMENTS = 10;
    private static final int TRANSCODED_SEGMENT_SECONDS = 6;

    private final ContentServer server;
    private final JSONObject data;
    /** Commands waiting for a device: device id -> commands. */
    private final Map<String, JSONArray> queues = new HashMap<>();

    MultiscreenApi(ContentServer server, File dir) throws IOException, JSONException {
        this.server = server;
        data = new JSONObject(new String(Files.readAllBytes(new File(dir, DATA_FILE).toPath()), StandardCharsets.UTF_8));
    }

    void register() {
        server.addHandler("/mscs/sync", this::sync);
        server.addHandler("/mscs/push", this::push);
        server.addHandler("/mscs/pull", this::pull);
        server.addHandler("/mscs/status", this::status);
        server.addHandler("/mscs/transcode", this::transcode);
        server.addHandler("/mscs/remote", this::remote);
        server.addHandler("/mscs/state", request -> new JSONObject().put("state", state(box(request, request.body.optString("target")))));
        server.addHandler("/mscs/box/send", this::boxSend);
        server.addRawContext("/mscs/transcoded/", this::transcoded);
    }

    private JSONObject sync(ContentServer.Request request) throws ContentServer.ApiError, JSONException {
        JSONArray devices = new JSONArray();
        JSONArray boxes = boxes(request);
        for (int i = 0; i < boxes.length(); i++) {
            JSONObject box = boxes.getJSONObject(i);
            devices.put(new JSONObject().put("id", box.getString("id")).put("name", box.optString("name"))
                    .put("capabilities", box.optJSONArray("capabilities")));
        }
        JSONArray commands;
        synchronized (queues) {
            commands = queues.remove(request.requireSession().device.optString("deviceId"));
        }
        return new JSONObject().put("devices", devices).put("commands", commands != null ? commands : new JSONArray());
    }

    private JSONObject push(ContentServer.Request request) throws ContentServer.ApiError, JSONException {
        JSONObject box = box(request, request.body.optString("target"));
        if (!isOn(box)) {
            return status(STANDBY);
        }
        if (!has(box, "PUSH")) {
            return status(CANNOT_EXECUTE);
        }
        play(box, new JSONObject()
                .put("uri", request.body.optString("uri"))
                .put("type", request.body.optString("type"))
                .put("title", request.body.optString("title")), request.body.optInt("position"));
        return status(OK);
    }

    private JSONObject pull(ContentServer.Request request) throws ContentServer.ApiError, JSONException {
        JSONObject box = box(request, request.body.optString("target"));
        if (!isOn(box)) {
            return status(STANDBY);
        }
        if (!has(box, "PULL")) {
            return status(CANNOT_EXECUTE);
        }
        JSONObject content = box.optJSONObject("content");
        if (content == null) {
            return status(NO_CONTENT);
        }
        return status(OK).put("uri", content.optString("uri")).put("type", content.optString("type"))
                .put("title", content.optString("title")).put("position", position(box));
    }

    private JSONObject status(ContentServer.Request request) throws ContentServer.ApiError, JSONException {
        JSONObject box = box(request, request.body.optString("target"));
        box.put("lastStatus", new JSONObject()
                .put("from", request.requireSession().device.optString("deviceId"))
                .put("commandId", request.body.optInt("commandId"))
                .put("status", request.body.optInt("status")));
        return new JSONObject();
    }

    private JSONObject transcode(ContentServer.Request request) throws ContentServer.ApiError, JSONException {
        JSONObject box = box(request, request.body.optString("target"));
        if (!isOn(box)) {
            return status(STANDBY);
        }
        if (!has(box, "TRANSCODING")) {
            return status(CANNOT_EXECUTE);
        }
        return status(OK).put("url", server.getUrl() + "/mscs/transcoded/" + box.getString("id") + "-"
                + request.body.optInt("commandId") + ".m3u8");
    }

    private JSONObject remote(ContentServer.Request request) throws ContentServer.ApiError, JSONException {
        JSONObject box = box(request, request.body.optString("target"));
        String key = request.body.optString("key");
        JSONObject content = box.optJSONObject("content");
        if ("POWER".equals(key)) {
            box.put("power", isOn(box) ? "standby" : "on");
            box.remove("content");
        } else if (isOn(box)) {
            switch (key) {
                case "PLAY_PAUSE":
                    if (content != null) {
                        content.put("position", position(box));
                        content.put("startedAt", System.currentTimeMillis());
                        content.put("paused", !content.optBoolean("paused"));
                    }
                    break;
                case "STOP":
                    box.remove("content");
                    break;
                case "REWIND":
                case "FAST_FORWARD":
                    if (content != null) {
                        int step = "REWIND".equals(key) ? -SEEK_SECONDS : SEEK_SECONDS;
                        content.put("position", Math.max(0, position(box) + step));
                        content.put("startedAt", System.currentTimeMillis());
                    }
                    break;
                case "VOLUME_UP":
                case "VOLUME_DOWN":
                    int volume = box.optInt("volume") + ("VOLUME_UP".equals(key) ? VOLUME_STEP : -VOLUME_STEP);
                    box.put("volume", Math.max(0, Math.min(100, volume)));
                    break;
                case "MUTE":
                    box.put("muted", !box.optBoolean("muted"));
                    break;
                default:
                    throw new ContentServer.ApiError(400, "BAD_REQUEST", "Unknown key " + key, null);
            }
        }
        return new JSONObject().put("state", state(box));
    }

    private JSONObject boxSend(ContentServer.Request request) throws ContentServer.ApiError, JSONException {
        JSONObject box = box(request, request.body.optString("box"));
        JSONObject command = ContentServer.copy(request.body.optJSONObject("command")).put("from", box.getString("id"));
        synchronized (queues) {
            JSONArray queue = queues.get(request.body.optString("target"));
            if (queue == null) {
                queue = new JSONArray();
                queues.put(request.body.optString("target"), queue);
            }
            queue.put(command);
        }
        return new JSONObject();
    }

    /** A VOD playlist of the transcoded content, for the player. */
    private void transcoded(HttpExchange exchange) throws IOException {
        StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:")
                .append(TRANSCODED_SEGMENT_SECONDS).append("\n#EXT-X-PLAYLIST-TYPE:VOD\n");
        for (int i = 0; i < TRANSCODED_SEGMENTS; i++) {
            playlist.append("#EXTINF:").append(TRANSCODED_SEGMENT_SECONDS).append(".0,\nsegment").append(i).append(".ts\n");
        }
        playlist.append("#EXT-X-ENDLIST\n");
        byte[] bytes = playlist.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.apple.mpegurl");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void play(JSONObject box, JSONObject content, int position) throws JSONException {
        box.put("content", content.put("position", Math.max(0, position))
                .put("startedAt", System.currentTimeMillis()).put("paused", false));
    }

    /** Where the box's content is now, in seconds. */
    private static int position(JSONObject box) {
        JSONObject content = box.optJSONObject("content");
        if (content == null) {
            return 0;
        }
        int position = content.optInt("position");
        if (content.optBoolean("paused") || !content.has("startedAt")) {
            return position;
        }
        return position + (int) ((System.currentTimeMillis() - content.optLong("startedAt")) / 1000);
    }

    private static JSONObject state(JSONObject box) throws JSONException {
        JSONObject state = new JSONObject()
                .put("power", box.optString("power", "on"))
                .put("volume", box.optInt("volume"))
                .put("muted", box.optBoolean("muted"));
        JSONObject content = box.optJSONObject("content");
        if (content != null) {
            state.put("paused", content.optBoolean("paused"))
                    .put("content", new JSONObject().put("uri", content.optString("uri")).put("type", content.optString("type"))
                            .put("title", content.optString("title")).put("position", position(box)));
        }
        return state;
    }

    private static JSONObject status(int status) throws JSONException {
        return new JSONObject().put("status", status);
    }

    private static boolean isOn(JSONObject box) {
        return "on".equals(box.optString("power", "on"));
    }

    private static boolean has(JSONObject box, String capability) {
        JSONArray capabilities = box.optJSONArray("capabilities");
        for (int i = 0; capabilities != null && i < capabilities.length(); i++) {
            if (capability.equals(capabilities.optString(i))) {
                return true;
            }
        }
        return false;
    }

    private JSONArray boxes(ContentServer.Request request) throws ContentServer.ApiError, JSONException {
        String customerId = request.requireSession().customer.getString("customerId");
        JSONObject customer = data.getJSONObject("customers").optJSONObject(customerId);
        return customer != null ? ContentServer.array(customer, "boxes") : new JSONArray();
    }

    private JSONObject box(ContentServer.Request request, String id) throws ContentServer.ApiError, JSONException {
        JSONArray boxes = boxes(request);
        for (int i = 0; i < boxes.length(); i++) {
            if (id.equals(boxes.getJSONObject(i).optString("id"))) {
                return boxes.getJSONObject(i);
            }
        }
        throw new ContentServer.ApiError(404, "DEVICE_NOT_FOUND", "No box " + id, null);
    }
}
