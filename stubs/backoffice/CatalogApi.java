/*
 * Navigation, on-demand catalogue and search endpoints of the content-server stand-in (a
 * stand-in for the operator's content server, see ContentServer). Its data file (catalog.json
 * beside data.json) holds the configuration (navigation items, pages of stripes, the content
 * trees search covers), the assets, series (seasons list their episodes' uris), trailers, and the
 * categories. A category lists "children" (uris), inline "items", or a "filter" over all assets
 * and series: {field path: value or [values]}, where a path like "genres.genre" goes into nested
 * objects, an array field must contain the value, and a missing field counts as "" (or false).
 * Every catalogue object and category is served at its own uri. Purchases are kept per account,
 * in memory only. Errors: NOT_FOUND, NO_NEXT_EPISODE, TOKEN_EXPIRED (401).
 *
 *   /configuration     {} -> {navItems (those of services the customer lacks left out), pages, roots}
 *   (category uri)     {offset, count, filters: ["path:value"...]} -> {items, total}
 *   (object uri)       {} -> the asset (bought: rentId and resource {rentId, dueDate}), the series
 *                      with {seasons: {season: [{uri, title, episodes: {episode: [assets]}}]}}, the
 *                      season with its episodes, or the trailer
 *   /search            {root, query, filters, offset, count} -> {items, total}: the root
 *                      category's items whose title holds every word of query (any case)
 *   /vod/purchase      {uri} -> {item: the asset, bought}
 *   /vod/binge         {uri} -> {item: the episode after it in its series}
 *   /vod/qualityLevels {} -> {levels}
 *   /apps/vod          {offset, count} -> {items: the app library, total}
 */
package backoffice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class CatalogApi {

    private static final long HOUR = 3600000L;

    private final ContentServer server;
    private final JSONObject catalog;
    /** Assets, series and trailers by uri. */
    private final Map<String, JSONObject> objects = new LinkedHashMap<>();
    /** Seasons by uri, and the series of each episode uri. */
    private final Map<String, JSONObject> seasons = new HashMap<>();
    private final Map<String, JSONObject> seriesOfEpisode = new HashMap<>();
    private final Map<String, JSONObject> categories = new HashMap<>();
    /** Bought assets: account id -> uri -> rent id. */
    private final Map<String, Map<String, String>> purchases = new HashMap<>();
    private int rentCounter;

    CatalogApi(ContentServer server, File dataFile) throws IOException, JSONException {
        this.server = server;
        this.catalog = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        for (String key : new String[] {"assets", "series", "trailers"}) {
            JSONArray array = ContentServer.array(catalog, key);
            for (int i = 0; i < array.length(); i++) {
                objects.put(array.getJSONObject(i).getString("uri"), array.getJSONObject(i));
            }
        }
        JSONArray series = ContentServer.array(catalog, "series");
        for (int i = 0; i < series.length(); i++) {
            JSONArray list = ContentServer.array(series.getJSONObject(i), "seasons");
            for (int j = 0; j < list.length(); j++) {
                JSONObject season = list.getJSONObject(j);
                seasons.put(season.getString("uri"), season);
                JSONArray episodes = ContentServer.array(season, "episodes");
                for (int k = 0; k < episodes.length(); k++) {
                    seriesOfEpisode.put(episodes.getString(k), series.getJSONObject(i));
                }
            }
        }
        JSONArray array = ContentServer.array(catalog, "categories");
        for (int i = 0; i < array.length(); i++) {
            categories.put(array.getJSONObject(i).getString("uri"), array.getJSONObject(i));
        }
    }

    void register() {
        server.addHandler("/configuration", this::configuration);
        server.addHandler("/search", this::search);
        server.addHandler("/vod/purchase", this::purchase);
        server.addHandler("/vod/binge", this::binge);
        server.addHandler("/vod/qualityLevels", request -> {
            request.requireSession();
            return new JSONObject().put("levels", ContentServer.copy(catalog).getJSONArray("qualityLevels"));
        });
        server.addHandler("/apps/vod", request -> {
            request.requireSession();
            return page(request, copies(ContentServer.array(catalog, "apps")));
        });
        for (final String uri : categories.keySet()) {
            server.addHandler(uri, request -> {
                request.requireSession();
                return page(request, narrow(members(categories.get(uri), request.requireSession()), request.body.optJSONArray("filters")));
            });
        }
        for (final String uri : objects.keySet()) {
            server.addHandler(uri, request -> object(uri, request.requireSession()));
        }
        for (final String uri : seasons.keySet()) {
            server.addHandler(uri, request -> season(seasons.get(uri), request.requireSession()));
        }
    }

    private JSONObject configuration(ContentServer.Request request) throws ContentServer.ApiError, JSONException {
        ContentServer.Session session = request.requireSession();
        JSONObject configuration = ContentServer.copy(catalog.getJSONObject("configuration"));
        JSONArray services = session.customer.optJSONObject("followUp") != null
                && session.customer.getJSONObject("followUp").optJSONObject("servicePackages") != null
                ? session.customer.getJSONObject("followUp").getJSONObject("servicePackages").optJSONArray("services") : null;
        JSONArray navItems = new JSONArray();
        JSONArray all = configuration.getJSONArray("navItems");
        for (int i = 0; i < all.length(); i++) {
            JSONObject item = all.getJSONObject(i);
            String service = item.optString("service", null);
            if (service == null || contains(services, service)) {
                navItems.put(item);
            }
        }
        return configuration.put("navItems", navItems);
    }

    private JSONObject search(ContentServer.Request request) throws ContentServer.ApiError, JSONException {
        ContentServer.Session session = request.requireSession();
        String rootUri = request.body.optString("root");
        JSONObject root = categories.get(rootUri);
        if (root == null) {
            throw new ContentServer.ApiError(404, "NOT_FOUND", "No content tree " + rootUri, null);
        }
        String[] words = request.body.optString("query").toLowerCase(Locale.ROOT).trim().split("\\s+");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject item : narrow(members(root, session), request.body.optJSONArray("filters"))) {
            String title = item.optString("title").toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String word : words) {
                all &= title.contains(word);
            }
            if (all) {
                found.add(item);
            }
        }
        return page(request, found);
    }

    private JSONObject purchase(ContentServer.Request request) throws ContentServer.ApiError, JSONException {
        ContentServer.Session session = request.requireSession();
        String uri = request.body.optString("uri");
        JSONObject asset = objects.get(uri);
        if (asset == null || !"ASSET".equals(asset.optString("contentType"))) {
            throw new ContentServer.ApiError(404, "NOT_FOUND", "No asset " + uri, null);
        }
        // an asset without a price is free: the app buys it with no prompt, and it is rented at no charge
        Map<String, String> bought = purchases.computeIfAbsent(session.account.getString("accountId"), k -> new HashMap<>());
        if (!bought.containsKey(uri)) {
            bought.put(uri, "rent-" + (++rentCounter));
        }
        return new JSONObject().put("item", personal(asset, session));
    }

    private JSONObject binge(ContentServer.Request request) throws ContentServer.ApiError, JSONException {
        ContentServer.Session session = request.requireSession();
        String uri = request.body.optString("uri");
        JSONObject series = seriesOfEpisode.get(uri);
        if (series != null) {
            List<String> order = new ArrayList<>();
            JSONArray list = series.getJSONArray("seasons");
            for (int i = 0; i < list.length(); i++) {
                JSONArray episodes = list.getJSONObject(i).getJSONArray("episodes");
                for (int j = 0; j < episodes.length(); j++) {
                    order.add(episodes.getString(j));
                }
            }
            int next = order.indexOf(uri) + 1;
            if (next < order.size()) {
                return new JSONObject().put("item", personal(objects.get(order.get(next)), session));
            }
        }
        throw new ContentServer.ApiError(404, "NO_NEXT_EPISODE", "Nothing follows " + uri, null);
    }

    private JSONObject object(String uri, ContentServer.Session session) throws JSONException {
        JSONObject object = objects.get(uri);
        if (!"VOD_SERIES".equals(object.optString("contentType"))) {
            return personal(object, session);
        }
        JSONObject series = ContentServer.copy(object);
        JSONArray list = new JSONArray();
        JSONArray all = object.getJSONArray("seasons");
        for (int i = 0; i < all.length(); i++) {
            list.put(season(all.getJSONObject(i), session));
        }
        return series.put("seasons", new JSONObject().put("season", list));
    }

    private JSONObject season(JSONObject season, ContentServer.Session session) throws JSONException {
        JSONArray episodes = new JSONArray();
        JSONArray uris = season.getJSONArray("episodes");
        for (int i = 0; i < uris.length(); i++) {
            episodes.put(personal(objects.get(uris.getString(i)), session));
        }
        return ContentServer.copy(season).put("episodes", new JSONObject().put("episode", episodes));
    }

    /**
     * A copy of the object as the account sees it: an asset carries the account's bookmark of it
     * (bookmarkPosition), a bought one its rent. A stream
     * address given as a path points at this server (PlaybackApi).
     */
    private JSONObject personal(JSONObject object, ContentServer.Session session) throws JSONException {
        JSONObject copy = ContentServer.copy(object);
        if (copy.optString("vsFile").startsWith("/")) {
            copy.put("vsFile", server.getUrl() + copy.getString("vsFile"));
        }
        if ("ASSET".equals(copy.optString("contentType"))) {
            copy.put("bookmarkPosition", server.bookmarkPosition(session, "ASSET", copy.optString("contentId")));
        }
        Map<String, String> bought = purchases.get(session.account.getString("accountId"));
        String rentId = bought != null ? bought.get(object.getString("uri")) : null;
        if (rentId != null) {
            copy.put("rentId", rentId).put("resource", new JSONObject()
                    .put("rentId", rentId)
                    .put("dueDate", System.currentTimeMillis() + object.optInt("rentTime") * HOUR));
        }
        return copy;
    }

    /** The items of a category as the account sees them; series without their seasons. */
    private List<JSONObject> members(JSONObject category, ContentServer.Session session) throws JSONException {
        List<JSONObject> members = new ArrayList<>();
        if (category.has("items")) {
            members.addAll(copies(category.getJSONArray("items")));
        } else if (category.has("children")) {
            JSONArray uris = category.getJSONArray("children");
            for (int i = 0; i < uris.length(); i++) {
                JSONObject object = objects.get(uris.getString(i));
                members.add(object != null ? summary(object, session) : ContentServer.copy(categories.get(uris.getString(i))));
            }
        } else {
            JSONObject filter = category.optJSONObject("filter");
            for (JSONObject object : objects.values()) {
                if (!"TRAILER".equals(object.optString("contentType")) && matches(object, filter)) {
                    members.add(summary(object, session));
                }
            }
        }
        return members;
    }

    private JSONObject summary(JSONObject object, ContentServer.Session session) throws JSONException {
        JSONObject copy = personal(object, session);
        copy.remove("seasons");
        return copy;
    }

    /** The items that pass every "path:value" filter. */
    private static List<JSONObject> narrow(List<JSONObject> items, JSONArray filters) throws JSONException {
        if (filters == null || filters.length() == 0) {
            return items;
        }
        JSONObject filter = new JSONObject();
        for (int i = 0; i < filters.length(); i++) {
            String[] pathValue = filters.getString(i).split(":", 2);
            filter.put(pathValue[0], pathValue.length > 1 ? pathValue[1] : "");
        }
        List<JSONObject> narrowed = new ArrayList<>();
        for (JSONObject item : items) {
            if (matches(item, filter)) {
                narrowed.add(item);
            }
        }
        return narrowed;
    }

    private static boolean matches(JSONObject object, JSONObject filter) throws JSONException {
        if (filter == null) {
            return true;
        }
        for (Iterator<String> paths = filter.keys(); paths.hasNext(); ) {
            String path = paths.next();
            Object wanted = filter.get(path);
            Object value = object;
            for (String key : path.split("\\.")) {
                value = value instanceof JSONObject ? ((JSONObject) value).opt(key) : null;
            }
            if (value == null) {
                value = wanted instanceof Boolean ? Boolean.FALSE : "";
            }
            Set<String> values = new HashSet<>();
            if (value instanceof JSONArray) {
                for (int i = 0; i < ((JSONArray) value).length(); i++) {
                    values.add(String.valueOf(((JSONArray) value).get(i)));
                }
            } else {
                values.add(String.valueOf(value));
            }
            boolean any = false;
            if (wanted instanceof JSONArray) {
                for (int i = 0; i < ((JSONArray) wanted).length(); i++) {
                    any |= values.contains(String.valueOf(((JSONArray) wanted).get(i)));
                }
            } else {
                any = values.contains(String.valueOf(wanted));
            }
            if (!any) {
                return false;
            }
        }
        return true;
    }

    /** The page of items the request's offset and count ask for, and how many there are. */
    private static JSONObject page(ContentServer.Request request, List<JSONObject> items) throws JSONException {
        int offset = Math.max(0, request.body.optInt("offset", 0));
        int count = Math.max(0, request.body.optInt("count", items.size()));
        JSONArray page = new JSONArray();
        for (int i = offset; i < Math.min(items.size(), offset + count); i++) {
            page.put(items.get(i));
        }
        return new JSONObject().put("items", page).put("total", items.size());
    }

    private static List<JSONObject> copies(JSONArray array) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(ContentServer.copy(array.getJSONObject(i)));
        }
        return list;
    }

    private static boolean contains(JSONArray array, String value) {
        for (int i = 0; array != null && i < array.length(); i++) {
            if (value.equals(array.optString(i))) {
                return true;
            }
        }
        return false;
    }
}
