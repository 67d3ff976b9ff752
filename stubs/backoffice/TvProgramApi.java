/*
 * Endpoints the TV program uses, of the content-server stand-in (a stand-in for the operator's
 * content server, see ContentServer). Search results are resolved against the catalogue
 * (catalog.json beside data.json); app links against the list of partner apps in tvapps.json.
 *
 *   /search/resolve {uri}  -> {item: the first episode of the season at uri} or {} for anything else
 *   /apps/packages  {link} -> {packages: the packages of the apps whose link prefix starts the link}
 */
package backoffice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

final class TvProgramApi {

    private final ContentServer server;
    private final JSONObject catalog;
    private final JSONArray apps;

    TvProgramApi(ContentServer server, File dataDir) throws IOException, JSONException {
        this.server = server;
        this.catalog = read(new File(dataDir, "catalog.json"));
        this.apps = read(new File(dataDir, "tvapps.json")).getJSONArray("apps");
    }

    private static JSONObject read(File file) throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    void register() {
        server.addHandler("/search/resolve", this::resolve);
        server.addHandler("/apps/packages", this::packages);
    }

    private JSONObject resolve(ContentServer.Request request) throws ContentServer.ApiError, JSONException {
        request.requireSession();
        String uri = request.body.getString("uri");
        JSONArray series = catalog.getJSONArray("series");
        for (int i = 0; i < series.length(); i++) {
            JSONArray seasons = series.getJSONObject(i).getJSONArray("seasons");
            for (int j = 0; j < seasons.length(); j++) {
                JSONObject season = seasons.getJSONObject(j);
                JSONArray episodes = season.getJSONArray("episodes");
                if (uri.equals(season.getString("uri")) && episodes.length() > 0) {
                    return new JSONObject().put("item", asset(episodes.getString(0)));
                }
            }
        }
        return new JSONObject();
    }

    private JSONObject asset(String uri) throws ContentServer.ApiError, JSONException {
        JSONArray assets = catalog.getJSONArray("assets");
        for (int i = 0; i < assets.length(); i++) {
            if (uri.equals(assets.getJSONObject(i).getString("uri"))) {
                return ContentServer.copy(assets.getJSONObject(i));
            }
        }
        throw new ContentServer.ApiError(404, "NOT_FOUND", "No asset " + uri, null);
    }

    private JSONObject packages(ContentServer.Request request) throws ContentServer.ApiError, JSONException {
        request.requireSession();
        String link = request.body.getString("link");
        JSONArray packages = new JSONArray();
        for (int i = 0; i < apps.length(); i++) {
            JSONObject app = apps.getJSONObject(i);
            if (link.startsWith(app.getString("linkPrefix"))) {
                packages.put(app.getString("packageName"));
            }
        }
        return new JSONObject().put("packages", packages);
    }
}
