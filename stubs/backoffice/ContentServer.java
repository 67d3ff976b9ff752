/*
 * A stand-in for the operator's content server (the "edge" backoffice), which cannot be had.
 *
 * Plain JDK HTTP server (com.sun.net.httpserver) on the loopback interface. Every request is a
 * POST of a JSON object to a path; the reply is a JSON object, or an error
 * {"error": {"code", "message", "info"}} with a 4xx status. Handlers are kept in a map of path to
 * handler (addHandler), so further endpoints can be added beside the login and account ones of
 * AccountsApi. Users, devices and accounts come from a JSON data file (data.json beside this
 * file); changes are kept in memory only, the file is never written.
 *
 * Start: java ... backoffice.ContentServer [port [data file]]; port 0 (or the system property
 * contentserver.port) picks a free port, which is printed.
 */
package backoffice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

public class ContentServer {

    public static final String PORT_PROPERTY = "contentserver.port";
    public static final String DEFAULT_DATA_FILE = "stubs/backoffice/data.json";

    /** Answers one request; the returned object is sent with status 200. */
    public interface Handler {
        JSONObject handle(Request request) throws ApiError, JSONException;
    }

    public static final class Request {
        public final String path;
        public final JSONObject body;
        private final Session session;

        Request(String path, JSONObject body, Session session) {
            this.path = path;
            this.body = body;
            this.session = session;
        }

        /** The session named by the Authorization header; a missing or closed one is a 401. */
        public Session requireSession() throws ApiError {
            if (session == null) {
                throw new ApiError(401, "TOKEN_EXPIRED", "Session token missing or expired", null);
            }
            return session;
        }
    }

    public static final class Session {
        public final String token;
        public final JSONObject customer;
        public final JSONObject account;
        public final JSONObject device;

        Session(String token, JSONObject customer, JSONObject account, JSONObject device) {
            this.token = token;
            this.customer = customer;
            this.account = account;
            this.device = device;
        }
    }

    public static final class ApiError extends Exception {
        final int status;
        final String code;
        final String info;

        public ApiError(int status, String code, String message, String info) {
            super(message);
            this.status = status;
            this.code = code;
            this.info = info;
        }
    }

    private final HttpServer httpServer;
    private final JSONObject data;
    private final Map<String, Handler> handlers = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();

    public ContentServer(int port, File dataFile) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        httpServer.createContext("/", this::dispatch);
        new AccountsApi(this).register();
        new WebSignInPage(this).register();
        RecordingsApi recordings = new RecordingsApi(this, dataFile.getAbsoluteFile().getParentFile());
        recordings.register();
        new ThemeApi(this, dataFile.getAbsoluteFile().getParentFile()).register();
        new TvApi(this, new File(dataFile.getAbsoluteFile().getParentFile(), "tv.json")).register();
        new CatalogApi(this, new File(dataFile.getAbsoluteFile().getParentFile(), "catalog.json")).register();
        new MultiscreenApi(this, dataFile.getAbsoluteFile().getParentFile()).register();
        new DownloadsApi(this, new File(dataFile.getAbsoluteFile().getParentFile(), "catalog.json")).register();
        new TvProgramApi(this, dataFile.getAbsoluteFile().getParentFile()).register();
        new PlaybackApi(this, new File(dataFile.getAbsoluteFile().getParentFile(), "catalog.json"), recordings).register();
    }

    public void addHandler(String path, Handler handler) {
        handlers.put(path, handler);
    }

    /** Serves the paths under {@code path} with {@code handler} itself, for plain downloads. */
    public void addRawContext(String path, com.sun.net.httpserver.HttpHandler handler) {
        httpServer.createContext(path, handler);
    }

    /** The position of the account's bookmark of the content, as /bookmarks/get answers it. */
    int bookmarkPosition(Session session, String contentType, String playableId) throws JSONException {
        JSONObject body = new JSONObject().put("contentType", contentType).put("playableId", playableId);
        try {
            return handlers.get("/bookmarks/get").handle(new Request("/bookmarks/get", body, session)).optInt("position");
        } catch (ApiError e) {
            return 0;
        }
    }

    /** The data file's content; handlers change it in memory. */
    public JSONObject getData() {
        return data;
    }

    public void start() {
        httpServer.start();
    }

    public void stop() {
        httpServer.stop(0);
    }

    public int getPort() {
        return httpServer.getAddress().getPort();
    }

    public String getUrl() {
        return "http://" + httpServer.getAddress().getHostName() + ":" + getPort();
    }

    Session openSession(JSONObject customer, JSONObject account, JSONObject device) {
        Session session = new Session(UUID.randomUUID().toString(), customer, account, device);
        sessions.put(session.token, session);
        return session;
    }

    void closeSessions(String accountId) {
        Iterator<Session> it = sessions.values().iterator();
        while (it.hasNext()) {
            if (accountId.equals(it.next().account.optString("accountId"))) {
                it.remove();
            }
        }
    }

    private synchronized void dispatch(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        JSONObject reply;
        try {
            Handler handler = handlers.get(path);
            if (handler == null) {
                throw new ApiError(404, "NOT_FOUND", "No endpoint " + path, null);
            }
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            Session session = sessions.get(exchange.getRequestHeaders().getFirst("Authorization"));
            reply = handler.handle(new Request(path, body, session));
        } catch (ApiError e) {
            status = e.status;
            reply = errorReply(e.code, e.getMessage(), e.info);
        } catch (JSONException e) {
            status = 400;
            reply = errorReply("BAD_REQUEST", e.getMessage(), null);
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject errorReply(String code, String message, String info) {
        JSONObject error = new JSONObject();
        try {
            error.put("code", code).put("message", message).putOpt("info", info);
            return new JSONObject().put("error", error);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Deep copy of a data object, so replies never share state with the data. */
    static JSONObject copy(JSONObject object) throws JSONException {
        return object == null ? new JSONObject() : new JSONObject(object.toString());
    }

    static JSONArray array(JSONObject object, String key) throws JSONException {
        JSONArray array = object.optJSONArray(key);
        if (array == null) {
            array = new JSONArray();
            object.put(key, array);
        }
        return array;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger(PORT_PROPERTY, 0);
        File dataFile = new File(args.length > 1 ? args[1] : DEFAULT_DATA_FILE);
        ContentServer server = new ContentServer(port, dataFile);
        server.start();
        System.out.println("Content server stand-in at " + server.getUrl() + " (data: " + dataFile + ")");
    }
}
