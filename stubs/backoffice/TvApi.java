/*
 * Live TV endpoints of the content-server stand-in (a stand-in for the operator's content server,
 * see ContentServer): the channel lineup and channel lists, the programme guide, parental
 * control, bookmarks and stream management. Its data file (tv.json beside data.json) holds the
 * channels, each with a short programme list that repeats back to back from the epoch, so any
 * time window has programmes and "now" always has something on. The parental PIN is the
 * account's PIN from data.json, or the master (primary account's) PIN when the account has none;
 * parental control is on unless the account's or customer's userData sets
 * parentalControlDefault to false. Changes are kept in memory only. Errors: NOT_FOUND,
 * BAD_REQUEST, WRONG_PIN, STREAM_LIMIT (info: {limit, streams: [{id, title}]}), TOKEN_EXPIRED (401).
 *
 *   /epg/channels      {offset, count} -> {items: [channel...], total}
 *   /epg/now           {offset, count} -> {items: [channel with its currentSchedule...], total}
 *   /epg/lists         {} -> {lists: [{name, all, channelIds}]}
 *   /epg/schedule      {channelIds, start, end} -> {schedules: [{channelId, items: [programme...]}]}
 *   /epg/program       {channelId, time} -> {item: the programme on at time}
 *   /epg/channel/C     {} -> channel C (a channel's uri)
 *   /epg/next/C/P      {} -> the next airing (still to start) of programme P (its index in the
 *                      channel's list) of channel C, for stripe items that point at a programme
 *   /parental/settings {} -> {enabled, level, unlockTimeout}
 *   /parental/unlock   {pin} -> {unlocked: true}
 *   /bookmarks/set     {contentType, playableId, position} -> {}
 *   /bookmarks/watched {contentType, playableId, position, track} -> {}
 *   /bookmarks/get     {contentType, playableId} -> {position, watched}
 *   /streams/request   {} -> {streamId}
 *   /streams/release   {playTime, playCount} -> {}
 */
package backoffice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

final class TvApi {

    private static final long MINUTE = 60000L;
    private static final long DAY = 24 * 60 * MINUTE;
    /** The longest guide window one request may ask for. */
    private static final long MAX_WINDOW = 7 * DAY;

    private final ContentServer server;
    private final JSONObject tv;
    /** Open streams: customer id -> device id -> title. */
    private final Map<String, Map<String, String>> streams = new HashMap<>();

    TvApi(ContentServer server, File dataFile) throws IOException, JSONException {
        this.server = server;
        this.tv = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
    }

    void register() {
        server.addHandler("/epg/channels", this::channels);
        server.addHandler("/epg/now", this::now);
        server.addHandler("/epg/lists", this::lists);
        server.addHandler("/epg/schedule", this::schedule);
        server.addHandler("/epg/program", this::program);
        JSONArray channels = tv.optJSONArray("channels");
        for (int c = 0; channels != null && c < channels.length(); c++) {
            JSONObject channel = channels.optJSONObject(c);
            server.addHandler("/epg/channel/" + channel.optInt("channelId"), request -> {
                request.requireSession();
                return channel(channel);
            });
            for (int p = 0; p < channel.optJSONArray("programs").length(); p++) {
                final int index = p;
                server.addHandler("/epg/next/" + channel.optInt("channelId") + "/" + p, request -> next(request, channel, index));
            }
        }
        server.addHandler("/parental/settings", this::parentalSettings);
        server.addHandler("/parental/unlock", this::parentalUnlock);
        server.addHandler("/bookmarks/set", this::setBookmark);
        server.addHandler("/bookmarks/watched", this::setWatched);
        server.addHandler("/bookmarks/get", this::getBookmark);
        server.addHandler("/streams/request", this::requestStream);
        server.addHandler("/streams/release", this::releaseStream);
    }

    // ---------------------------------------------------------------------------------------
    // Guide

    private JSONObject channels(ContentServer.Request request) throws ContentServer.ApiError, JSONException {
        request.requireSession();
        JSONArray all = ContentServer.array(tv, "channels");
        JSONArray items = new JSONArray();
        for (int i = first(request, all); i < last(request, all); i++) {
            items.put(channel(all.getJSONObject(i)));
        }
        return new JSONObject().put("items", items).put("total", all.length());
    }

    private JSONObject now(ContentServer.Request request) throws ContentServer.ApiError, JSONException {
        ContentServer.Session session = request.requireSession();
        long now = System.currentTimeMillis();
        JSONArray all = ContentServer.array(tv, "channels");
        JSONArray items = new JSONArray();
        for (int i = first(request, all); i < last(request, all); i++) {
            JSONObject channel = all.getJSONObject(i);
            JSONArray current = programmes(session, channel, now, now + 1);
            items.put(channel(channel)
                    .put("contentType", "LIVE_TV")
                    .put("currentSchedule", current.getJSONObject(0)));
        }
        return new JSONObject().put("items", items).put("total", all.length());
    }

    private JSONObject lists(ContentServer.Request request) throws ContentServer.ApiError, JSONException {
        request.requireSession();
        JSONArray lists = new JSONArray();
        JSONArray all = ContentServer.array(tv, "channelLists");
        for (int i = 0; i < all.length(); i++) {
            JSONObject list = ContentServer.copy(all.getJSONObject(i));
            if (list.optBoolean("all")) {
                JSONArray ids = new JSONArray();
                JSONArray channels = ContentServer.array(tv, "channels");
                for (int c = 0; c < channels.length(); c++) {
                    ids.put(channels.getJSONObject(c).getInt("channelId"));
                }
                list.put("channelIds", ids);
            }
            list.put("all", list.optBoolean("all"));
            lists.put(list);
        }
        return new JSONObject().put("lists", lists);
    }

    private JSONObject schedule(ContentServer.Request request) throws ContentServer.ApiError, JSONException {
        ContentServer.Session session = request.requireSession();
        long start = request.body.optLong("start");
        long end = request.body.optLong("end");
        if (end <= start || end - start > MAX_WINDOW) {
            throw new ContentServer.ApiError(400, "BAD_REQUEST", "The window must be 1 ms to 7 days long", null);
        }
        JSONArray ids = request.body.optJSONArray("channelIds");
        JSONArray schedules = new JSONArray();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject channel = findChannel(ids.optInt(i));
            schedules.put(new JSONObject()
                    .put("channelId", channel.getInt("channelId"))
                    .put("items", programmes(session, channel, start, end)));
        }
        return new JSONObject().put("schedules", schedules);
    }

    private JSONObject program(ContentServer.Request request) throws ContentServer.ApiError, JSONException {
        ContentServer.Session session = request.requireSession();
        JSONObject channel = findChannel(request.body.optInt("channelId"));
        long time = request.body.optLong("time", System.currentTimeMillis());
        return new JSONObject().put("item", programmes(session, channel, time, time + 1).getJSONObject(0));
    }

    private JSONObject next(ContentServer.Request request, JSONObject channel, int index) throws ContentServer.ApiError, JSONException {
        ContentServer.Session session = request.requireSession();
        long now = System.currentTimeMillis();
        JSONArray items = programmes(session, channel, now, now + MAX_WINDOW);
        String programId = "prg-" + channel.getInt("channelId") + "-" + index;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (programId.equals(item.getString("programId")) && item.getLong("startDateTime") > now) {
                return item;
            }
        }
        throw new ContentServer.ApiError(404, "NOT_FOUND", "No airing of " + programId, null);
    }

    /**
     * The channel's programmes overlapping [start, end). The programme list repeats back to back
     * from the epoch; durations are in minutes.
     */
    private JSONArray programmes(ContentServer.Session session, JSONObject channel, long start, long end) throws JSONException {
        JSONArray programs = channel.getJSONArray("programs");
        long cycle = 0;
        for (int i = 0; i < programs.length(); i++) {
            cycle += programs.getJSONObject(i).getInt("duration") * MINUTE;
        }
        JSONArray items = new JSONArray();
        long time = Math.floorDiv(start, cycle) * cycle;
        for (int i = 0; time < end; i = (i + 1) % programs.length()) {
            JSONObject program = programs.getJSONObject(i);
            long length = program.getInt("duration") * MINUTE;
            if (time + length > start) {
                items.put(programme(session, channel, program, i, time, time + length));
            }
            time += length;
        }
        return items;
    }

    /**
     * A programme as ItvTvAssetObject reads it. Running programmes carry the live stream from their
     * start (a restart), past (catch-up) ones their own; the account's bookmark is its bookmarkPosition.
     */
    private JSONObject programme(ContentServer.Session session, JSONObject channel, JSONObject program, int index,
                                 long start, long end) throws JSONException {
        int channelId = channel.getInt("channelId");
        int catchupDays = channel.optInt("catchupDays");
        long now = System.currentTimeMillis();
        String contentId = "sch-" + channelId + "-" + start;
        JSONObject item = new JSONObject()
                .put("contentType", "TV_SCHEDULE")
                .put("title", program.getString("title"))
                .put("description", program.optString("description"))
                .put("contentId", contentId)
                .put("programId", "prg-" + channelId + "-" + index)
                .put("parentalLevel", program.optString("parentalLevel", channel.optString("parentalLevel")))
                .put("adult", channel.optInt("adult"))
                .put("channelId", channelId)
                .put("startDateTime", start)
                .put("endDateTime", end)
                .put("duration", (end - start) / 1000)
                .put("catchupTv", catchupDays > 0)
                .put("catchupTvExpire", catchupDays > 0 ? end + catchupDays * DAY : 0)
                .put("restartTV", channel.optBoolean("restartTV"))
                .put("ndvrAllowed", true)
                .putOpt("episodeTitle", program.opt("episodeTitle"))
                .putOpt("seasonNumber", program.opt("seasonNumber"))
                .putOpt("episodeNumber", program.opt("episodeNumber"));
        JSONObject bookmark = bookmarks(session).optJSONObject(bookmarkKey("TV_SCHEDULE", contentId));
        if (bookmark != null) {
            item.put("bookmarkPosition", bookmark.optInt("position"));
        }
        if (start <= now && now < end) {
            item.put("playbackResources", resources(server.getUrl() + "/live/" + channelId + "/" + start + ".m3u8"));
        } else if (end <= now && catchupDays > 0 && now < end + catchupDays * DAY) {
            item.put("playbackResources", resources(server.getUrl() + "/catchup/" + channelId + "/" + start + "-" + end + ".m3u8"));
        }
        return item;
    }

    /** A lineup channel as ItvChannelObject reads it. */
    private JSONObject channel(JSONObject data) throws JSONException {
        int channelId = data.getInt("channelId");
        return new JSONObject()
                .put("contentType", "LIVE_CHANNEL")
                .put("uri", "/epg/channel/" + channelId)
                .put("channelId", channelId)
                .put("channelNumber", data.getString("channelNumber"))
                .put("callSign", data.getString("callSign"))
                .put("title", data.getString("title"))
                .put("description", data.optString("description"))
                .put("contentId", "ch-" + channelId)
                .put("parentalLevel", data.optString("parentalLevel"))
                .put("adult", data.optInt("adult"))
                .put("channelType", data.optString("channelType", "REGULAR"))
                .put("playbackResources", resources(server.getUrl() + "/live/" + channelId + ".m3u8"));
    }

    private static JSONObject resources(String url) throws JSONException {
        return new JSONObject().put("resource", new JSONArray()
                .put(new JSONObject().put("protocol", "HLS").put("url", url).put("encryption", "None")));
    }

    private JSONObject findChannel(int channelId) throws ContentServer.ApiError, JSONException {
        JSONArray channels = ContentServer.array(tv, "channels");
        for (int i = 0; i < channels.length(); i++) {
            if (channels.getJSONObject(i).getInt("channelId") == channelId) {
                return channels.getJSONObject(i);
            }
        }
        throw new ContentServer.ApiError(404, "NOT_FOUND", "No channel " + channelId, null);
    }

    private static int first(ContentServer.Request request, JSONArray all) {
        return Math.min(Math.max(0, request.body.optInt("offset")), all.length());
    }

    private static int last(ContentServer.Request request, JSONArray all) {
        return Math.min(first(request, all) + Math.max(0, request.body.optInt("count", all.length())), all.length());
    }

    // ---------------------------------------------------------------------------------------
    // Parental control

    private JSONObject parentalSettings(ContentServer.Request request) throws ContentServer.ApiError, JSONException {
        ContentServer.Session session = request.requireSession();
        JSONObject parental = tv.getJSONObject("parental");
        JSONObject own = parental.getJSONObject("accounts").optJSONObject(session.account.getString("accountId"));
        if (own == null) {
            own = new JSONObject();
        }
        boolean enabled = true;
        JSONObject customerData = session.customer.optJSONObject("userData");
        JSONObject accountData = session.account.optJSONObject("userData");
        if (accountData != null && accountData.has("parentalControlDefault")) {
            enabled = accountData.getBoolean("parentalControlDefault");
        } else if (customerData != null && customerData.has("parentalControlDefault")) {
            enabled = customerData.getBoolean("parentalControlDefault");
        }
        return new JSONObject()
                .put("enabled", enabled)
                .put("level", own.optInt("level", parental.getInt("level")))
                .put("unlockTimeout", own.optInt("unlockTimeout", parental.getInt("unlockTimeout")));
    }

    private JSONObject parentalUnlock(ContentServer.Request request) throws ContentServer.ApiError, JSONException {
        ContentServer.Session session = request.requireSession();
        String pin = session.account.optString("pin");
        if (pin.isEmpty()) {
            JSONArray accounts = ContentServer.array(session.customer, "accounts");
            for (int i = 0; i < accounts.length(); i++) {
                if (accounts.getJSONObject(i).optBoolean("primary")) {
                    pin = accounts.getJSONObject(i).optString("pin");
                }
            }
        }
        if (pin.isEmpty() || !pin.equals(request.body.optString("pin"))) {
            throw new ContentServer.ApiError(403, "WRONG_PIN", "Wrong parental PIN", null);
        }
        return new JSONObject().put("unlocked", true);
    }

    // ---------------------------------------------------------------------------------------
    // Bookmarks

    private JSONObject setBookmark(ContentServer.Request request) throws ContentServer.ApiError, JSONException {
        JSONObject bookmark = bookmark(request);
        bookmark.put("position", request.body.optInt("position"));
        return new JSONObject();
    }

    /** With "track" the device's tracking totals count the watched item too. */
    private JSONObject setWatched(ContentServer.Request request) throws ContentServer.ApiError, JSONException {
        JSONObject bookmark = bookmark(request);
        bookmark.put("position", request.body.optInt("position")).put("watched", true);
        if (request.body.optBoolean("track")) {
            JSONObject totals = trackingTotals(request.requireSession());
            totals.put("watchedCount", totals.optLong("watchedCount") + 1);
        }
        return new JSONObject();
    }

    private JSONObject getBookmark(ContentServer.Request request) throws ContentServer.ApiError, JSONException {
        JSONObject bookmark = bookmarks(request.requireSession())
                .optJSONObject(bookmarkKey(request.body.optString("contentType"), request.body.optString("playableId")));
        return new JSONObject()
                .put("position", bookmark != null ? bookmark.optInt("position") : 0)
                .put("watched", bookmark != null && bookmark.optBoolean("watched"));
    }

    /** The account's bookmark of the content the request names, made if new. */
    private JSONObject bookmark(ContentServer.Request request) throws ContentServer.ApiError, JSONException {
        JSONObject bookmarks = bookmarks(request.requireSession());
        String playableId = request.body.optString("playableId");
        if (playableId.isEmpty()) {
            throw new ContentServer.ApiError(400, "BAD_REQUEST", "No playableId", null);
        }
        String key = bookmarkKey(request.body.optString("contentType"), playableId);
        JSONObject bookmark = bookmarks.optJSONObject(key);
        if (bookmark == null) {
            bookmark = new JSONObject();
            bookmarks.put(key, bookmark);
        }
        return bookmark;
    }

    private JSONObject bookmarks(ContentServer.Session session) throws JSONException {
        JSONObject all = tv.getJSONObject("bookmarks");
        String accountId = session.account.getString("accountId");
        JSONObject own = all.optJSONObject(accountId);
        if (own == null) {
            own = new JSONObject();
            all.put(accountId, own);
        }
        return own;
    }

    private static String bookmarkKey(String contentType, String playableId) {
        return contentType + ":" + playableId;
    }

    // ---------------------------------------------------------------------------------------
    // Streams

    /**
     * A device may open one stream; a customer at most maxStreams at once, counting other devices.
     * A refusal names the other devices' streams by device id and name.
     */
    private JSONObject requestStream(ContentServer.Request request) throws ContentServer.ApiError, JSONException {
        ContentServer.Session session = request.requireSession();
        Map<String, String> open = customerStreams(session);
        String deviceId = session.device.getString("deviceId");
        int limit = tv.getInt("maxStreams");
        open.remove(deviceId);
        if (open.size() >= limit) {
            JSONArray others = new JSONArray();
            for (Map.Entry<String, String> stream : open.entrySet()) {
                others.put(new JSONObject().put("id", stream.getKey()).put("title", stream.getValue()));
            }
            String info = new JSONObject().put("limit", limit).put("streams", others).toString();
            throw new ContentServer.ApiError(403, "STREAM_LIMIT", "Too many streams", info);
        }
        open.put(deviceId, session.device.optString("name"));
        return new JSONObject().put("streamId", deviceId);
    }

    /** Closes the device's stream and adds its play time and count to the device's totals. */
    private JSONObject releaseStream(ContentServer.Request request) throws ContentServer.ApiError, JSONException {
        ContentServer.Session session = request.requireSession();
        String deviceId = session.device.getString("deviceId");
        customerStreams(session).remove(deviceId);
        JSONObject totals = trackingTotals(session);
        totals.put("playTime", totals.optLong("playTime") + Math.max(0, request.body.optLong("playTime")))
                .put("playCount", totals.optLong("playCount") + Math.max(0, request.body.optLong("playCount")));
        return new JSONObject();
    }

    /** The device's tracking totals, made if new. */
    private JSONObject trackingTotals(ContentServer.Session session) throws JSONException {
        JSONObject tracking = tv.optJSONObject("tracking");
        if (tracking == null) {
            tracking = new JSONObject();
            tv.put("tracking", tracking);
        }
        String deviceId = session.device.getString("deviceId");
        JSONObject totals = tracking.optJSONObject(deviceId);
        if (totals == null) {
            totals = new JSONObject();
            tracking.put(deviceId, totals);
        }
        return totals;
    }

    private Map<String, String> customerStreams(ContentServer.Session session) throws JSONException {
        String customerId = session.customer.getString("customerId");
        Map<String, String> open = streams.get(customerId);
        if (open == null) {
            open = new LinkedHashMap<>();
            streams.put(customerId, open);
        }
        return open;
    }
}
