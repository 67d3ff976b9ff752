/*
 * Network-recording endpoints of the content-server stand-in (a stand-in for the operator's
 * content server, see ContentServer). Each customer of recordings.json (beside data.json) has a
 * quota in minutes and its recordings, in the JSON that RecAsset parses; a recording's minutes
 * (its duration rounded up) count against the quota from scheduling until it is deleted. Changes
 * are kept in memory only. Errors: NOT_RECORDABLE (the program has ended), INSUFFICIENT_QUOTA
 * (info: "used/total" minutes), UNKNOWN_RECORDING, TOKEN_EXPIRED (401).
 *
 *   /recordings/quota      {} -> {quota: {total, used}} in minutes
 *   /recordings/recorded   {offset, count} -> {items: [...]}, started ones, the latest first
 *   /recordings/scheduled  {offset, count} -> {items: [...]}, future ones, the soonest first
 *   /recordings/schedule   {programId, channelId, title, startTime (ms), duration (s),
 *                           seasonNumber, episodeTitle} -> {recording}; a program
 *                          already scheduled gives its recording again
 *   /recordings/task       {programId} -> {task: {id, programId, title, startTime, duration,
 *                           deviceName, enabled, series}}, or {} when the program has none
 *   /recordings/get        {id} -> {recording}
 *   /recordings/delete     {id} -> {id}
 */
package backoffice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

final class RecordingsApi {

    static final String DATA_FILE = "recordings.json";

    /** The time format of RecAsset's "startTime". */
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ");

    private final ContentServer server;
    private final JSONObject data;
    private int idCounter;

    RecordingsApi(ContentServer server, File dir) throws IOException, JSONException {
        this.server = server;
        File file = new File(dir, DATA_FILE);
        data = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    void register() {
        server.addHandler("/recordings/quota", this::quota);
        server.addHandler("/recordings/recorded", request -> list(request, true));
        server.addHandler("/recordings/scheduled", request -> list(request, false));
        server.addHandler("/recordings/schedule", this::schedule);
        server.addHandler("/recordings/task", this::task);
        server.addHandler("/recordings/get", this::get);
        server.addHandler("/recordings/delete", this::delete);
    }

    private JSONObject quota(ContentServer.Request request) throws ContentServer.ApiError, JSONException {
        JSONObject store = store(request);
        return new JSONObject().put("quota", new JSONObject()
                .put("total", store.optLong("quotaMinutes"))
                .put("used", usedMinutes(store)));
    }

    private JSONObject list(ContentServer.Request request, boolean started) throws ContentServer.ApiError, JSONException {
        long now = System.currentTimeMillis();
        List<JSONObject> matching = new ArrayList<>();
        for (JSONObject recording : recordings(store(request))) {
            if ((startMillis(recording) <= now) == started) {
                matching.add(recording);
            }
        }
        Comparator<JSONObject> byStart = Comparator.comparingLong(RecordingsApi::startMillis);
        matching.sort(started ? byStart.reversed() : byStart);
        int offset = Math.max(0, request.body.optInt("offset", 0));
        int count = Math.max(0, request.body.optInt("count", matching.size()));
        JSONArray items = new JSONArray();
        for (int i = offset; i < matching.size() && i < offset + count; i++) {
            items.put(reply(matching.get(i)));
        }
        return new JSONObject().put("items", items);
    }

    private JSONObject schedule(ContentServer.Request request) throws ContentServer.ApiError, JSONException {
        JSONObject store = store(request);
        JSONObject body = request.body;
        String programId = body.optString("programId");
        if (programId.isEmpty()) {
            throw new ContentServer.ApiError(400, "BAD_REQUEST", "A programId is needed", null);
        }
        JSONObject existing = findBy(store, "programId", programId);
        if (existing != null) {
            return new JSONObject().put("recording", reply(existing));
        }
        long start = body.optLong("startTime");
        int duration = body.optInt("duration");
        if (duration <= 0 || start + duration * 1000L <= System.currentTimeMillis()) {
            throw new ContentServer.ApiError(400, "NOT_RECORDABLE", "The program has ended", null);
        }
        long used = usedMinutes(store);
        long total = store.optLong("quotaMinutes");
        if (used + minutes(duration) > total) {
            throw new ContentServer.ApiError(403, "INSUFFICIENT_QUOTA", "Not enough recording space", used + "/" + total);
        }
        int n = ++idCounter;
        String customerId = request.requireSession().customer.getString("customerId");
        JSONObject recording = new JSONObject()
                .put("contentType", "SINGLE_RECORDING")
                .put("id", "rec-" + customerId + "-n" + n)
                .put("recordScheduleID", "rs-" + customerId + "-n" + n)
                .put("title", body.optString("title"))
                .put("programId", programId)
                .put("memorizedEpgId", programId)
                .put("scheduledChannelId", new JSONObject().put("id", body.optInt("channelId")))
                .put("startTime", TIME_FORMAT.format(OffsetDateTime.ofInstant(Instant.ofEpochMilli(start), ZoneOffset.UTC)))
                .put("duration", duration)
                .put("deviceName", request.requireSession().device.optString("name"));
        if (body.has("seasonNumber")) {
            recording.put("seasonNumber", body.optInt("seasonNumber"));
        }
        if (!body.optString("episodeTitle").isEmpty()) {
            recording.put("epizodeTitle", body.optString("episodeTitle"));
        }
        ContentServer.array(store, "recordings").put(recording);
        return new JSONObject().put("recording", reply(recording));
    }

    private JSONObject task(ContentServer.Request request) throws ContentServer.ApiError, JSONException {
        JSONObject recording = findBy(store(request), "programId", request.body.optString("programId"));
        if (recording == null) {
            return new JSONObject();
        }
        return new JSONObject().put("task", new JSONObject()
                .put("id", recording.getString("id"))
                .put("programId", recording.optString("programId"))
                .put("title", recording.optString("title"))
                .put("startTime", startMillis(recording))
                .put("duration", recording.optInt("duration"))
                .put("deviceName", recording.optString("deviceName", null))
                .put("enabled", true)
                .put("series", recording.has("seriesId")));
    }

    private JSONObject get(ContentServer.Request request) throws ContentServer.ApiError, JSONException {
        return new JSONObject().put("recording", reply(find(store(request), request.body.optString("id"))));
    }

    private JSONObject delete(ContentServer.Request request) throws ContentServer.ApiError, JSONException {
        JSONObject store = store(request);
        JSONObject recording = find(store, request.body.optString("id"));
        JSONArray recordings = ContentServer.array(store, "recordings");
        for (int i = 0; i < recordings.length(); i++) {
            if (recordings.getJSONObject(i) == recording) {
                recordings.remove(i);
                break;
            }
        }
        return new JSONObject().put("id", recording.getString("id"));
    }

    /** The recordings of the session's customer; a customer missing from the file has none and no quota. */
    private JSONObject store(ContentServer.Request request) throws ContentServer.ApiError, JSONException {
        String customerId = request.requireSession().customer.getString("customerId");
        JSONObject customers = data.optJSONObject("customers");
        if (customers == null) {
            customers = new JSONObject();
            data.put("customers", customers);
        }
        JSONObject store = customers.optJSONObject(customerId);
        if (store == null) {
            store = new JSONObject().put("quotaMinutes", 0).put("recordings", new JSONArray());
            customers.put(customerId, store);
        }
        return store;
    }

    private static List<JSONObject> recordings(JSONObject store) throws JSONException {
        JSONArray array = ContentServer.array(store, "recordings");
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    private static JSONObject findBy(JSONObject store, String key, String value) throws JSONException {
        for (JSONObject recording : recordings(store)) {
            if (recording.optString(key).equals(value)) {
                return recording;
            }
        }
        return null;
    }

    private static JSONObject find(JSONObject store, String id) throws ContentServer.ApiError, JSONException {
        JSONObject recording = findBy(store, "id", id);
        if (recording == null) {
            throw new ContentServer.ApiError(404, "UNKNOWN_RECORDING", "No recording " + id, null);
        }
        return recording;
    }

    private static long usedMinutes(JSONObject store) throws JSONException {
        long used = 0;
        for (JSONObject recording : recordings(store)) {
            used += minutes(recording.optInt("duration"));
        }
        return used;
    }

    /** Seconds of the recording whose stream is at path (PlaybackApi's playlists); 0 for none. */
    int seconds(String path) {
        JSONObject customers = data.optJSONObject("customers");
        for (Iterator<String> ids = customers != null ? customers.keys() : Collections.emptyIterator(); ids.hasNext(); ) {
            JSONArray recordings = customers.optJSONObject(ids.next()).optJSONArray("recordings");
            for (int i = 0; recordings != null && i < recordings.length(); i++) {
                JSONArray resources = recordings.optJSONObject(i).optJSONArray("resources");
                for (int r = 0; resources != null && r < resources.length(); r++) {
                    if (resources.optJSONObject(r).optString("url").equals(path)) {
                        return recordings.optJSONObject(i).optInt("duration");
                    }
                }
            }
        }
        return 0;
    }

    private static long minutes(int seconds) {
        return (seconds + 59) / 60;
    }

    private static long startMillis(JSONObject recording) {
        return OffsetDateTime.parse(recording.optString("startTime"), TIME_FORMAT).toInstant().toEpochMilli();
    }

    /** A copy for a reply; resource addresses given as paths point at this server. */
    private JSONObject reply(JSONObject recording) throws JSONException {
        JSONObject copy = ContentServer.copy(recording);
        JSONArray resources = copy.optJSONArray("resources");
        for (int i = 0; resources != null && i < resources.length(); i++) {
            JSONObject resource = resources.getJSONObject(i);
            if (resource.optString("url").startsWith("/")) {
                resource.put("url", server.getUrl() + resource.getString("url"));
            }
        }
        return copy;
    }
}
