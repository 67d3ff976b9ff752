package com.vallenex.android.backoffice;

import android.net.Uri;

import androidx.core.util.Pair;

import com.vallenex.android.Bus;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.configurables.VideoQualityLevel;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.backoffice.tv.ItvTvAssetObject;
import com.vallenex.android.backoffice.tv.TvInfoBundleObject;
import com.vallenex.android.backoffice.vod.BingeObject;
import com.vallenex.android.backoffice.vod.ItvVodAssetObject;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Episodic;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.Purchasable;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.TvRecording;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.remotescheduler.RecAsset;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.throwables.InsufficientQuotaException;
import com.vallenex.android.throwables.ParentallyRestrictedException;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Pipeline;
import com.vallenex.android.utils.async.Promise;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The client of the content server ("edge"). Every request is a POST of a JSON object to a path;
 * the reply is a JSON object, or {"error": {"code", "message", "info"}} with an error status,
 * which becomes an {@link EdgeCommException}. After {@link #login} the requests carry the session
 * token in the Authorization header and go to the edge address the login reply named.
 */
public class ItvEdgeManager {

    private static final String TAG = "ItvEdgeManager";

    public static final String LIVE_EPISODE_GET_URL = "/live/episode/get";
    public static final String LIVE_EPISODE_GET_URL_PPV = "/live/episode/ppv/get";

    /**
     * The CAS (DRM) server named by the latest login reply, or null when it named none.
     */
    public static volatile String CAS_SERVER;

    /** The error code of a PIN the server does not take. */
    public static final String WRONG_PIN = "WRONG_PIN";

    /** The content-server API level this client speaks: PINs and recording bookmarks need 4. */
    private static final int API_LEVEL = 4;

    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    private final Bus bus;
    private final String serverUrl;
    private final String deviceName;
    private volatile SessionResult sessionResult;
    private volatile String servicesFingerprint;

    public ItvEdgeManager(Bus bus, ItvSession.LoginData loginData) {
        this.bus = bus;
        this.serverUrl = makeAddress(loginData.address, loginData.port, loginData.https);
        this.deviceName = loginData.deviceName;
    }

    /**
     * The server's base URL, e.g. ("example.com", 8080, false) -> "http://example.com:8080".
     */
    public static int getApiLevel() {
        return API_LEVEL;
    }

    public static String makeAddress(String address, int port, boolean https) {
        return (https ? "https://" : "http://") + address + ":" + port;
    }

    public Bus getBus() {
        return bus;
    }

    public Pipeline getNetwork() {
        return bus.network;
    }

    public String getDeviceName() {
        return deviceName;
    }

    /**
     * What the latest login said of the account's services and features (its servicePackages);
     * another value after a later login means they changed. Null before login.
     */
    public String getServicesFingerprint() {
        return servicesFingerprint;
    }

    /**
     * The session of the latest login, or null before it.
     */
    public SessionResult getSessionResult() {
        return sessionResult;
    }

    /**
     * Logs in (blocking) and returns the reply: "session" and the "followUp" that
     * SessionDataManager reads.
     */
    public JSONObject login(ItvSession.LoginData loginData) throws EdgeCommException, IOException {
        JSONObject body = new JSONObject();
        try {
            body.put("usernameType", loginData.usernameType.name())
                    .put("username", loginData.username)
                    .put("password", loginData.password)
                    .put("deviceName", loginData.deviceName)
                    .put("autoProvision", loginData.autoProvision)
                    .put("anonymous", loginData.anonymous);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        sessionResult = null;
        JSONObject reply = post("/login", body);
        JSONObject session = reply.optJSONObject("session");
        if (session == null || session.optString("token").isEmpty()) {
            throw new IOException("Login reply without a session");
        }
        JSONObject endPoints = session.optJSONObject("endPoints");
        sessionResult = new SessionResult(session.optString("token"), EndPoint.parse(endPoints));
        JSONObject followUp = reply.optJSONObject("followUp");
        JSONObject servicePackages = followUp != null ? followUp.optJSONObject("servicePackages") : null;
        servicesFingerprint = servicePackages != null ? servicePackages.toString() : "";
        CAS_SERVER = endPoints != null ? endPoints.optString("cas", null) : null;
        ItvLog.d(TAG, "logged in, account " + session.optString("accountId"));
        return reply;
    }

    /**
     * The accounts of the logged-in customer (blocking), the primary one first.
     */
    public List<UserAccountObject> accounts() throws EdgeCommException, IOException {
        JSONArray accounts = post("/accounts", new JSONObject()).optJSONArray("accounts");
        try {
            return UserAccountObject.parseFromJSONArray(accounts != null ? accounts : new JSONArray(), true);
        } catch (JSONException e) {
            throw new IOException("Malformed account list", e);
        }
    }

    /**
     * Adds an account with the name, avatar and PIN settings of {@code account}; {@code pin} is
     * the master PIN.
     */
    public Promise<UserAccountFullInfo> addAccountPromise(final UserAccountObject account, final String pin) {
        return makePromise(new Callable<UserAccountFullInfo>() {
            @Override
            public UserAccountFullInfo call() throws Exception {
                JSONObject body = new JSONObject()
                        .put("name", account.getName())
                        .putOpt("avatar", account.getUrlUserAvatar())
                        .put("requiresPin", account.requiresPin())
                        .put("loginRequired", account.isLoginRequired())
                        .put("pin", pin);
                return new UserAccountFullInfo(post("/accounts/add", body).getJSONObject("account"));
            }
        });
    }

    /**
     * Removes the account; {@code pin} is the master PIN. The promise gives the removed account's
     * id.
     */
    public Promise<String> removeAccountPromise(final String accountId, final String customerId, final String pin) {
        return makePromise(new Callable<String>() {
            @Override
            public String call() throws Exception {
                JSONObject body = new JSONObject()
                        .put("accountId", accountId)
                        .put("customerId", customerId)
                        .put("pin", pin);
                return post("/accounts/remove", body).getString("accountId");
            }
        });
    }

    /**
     * Stores the name and avatar of {@code account} (blocking).
     */
    UserAccountFullInfo updateAccount(UserAccountObject account) throws EdgeCommException, IOException {
        try {
            JSONObject body = new JSONObject()
                    .put("accountId", account.getAccountId())
                    .put("name", account.getName())
                    .putOpt("avatar", account.getUrlUserAvatar());
            return new UserAccountFullInfo(post("/accounts/update", body).getJSONObject("account"));
        } catch (JSONException e) {
            throw new IOException("Malformed account reply", e);
        }
    }

    /**
     * The full object at the address of {@code target}. It is built as target's class when
     * target is a content object, else as the class of its content type.
     */
    public Promise<ItvObject> promiseGetInfo(final CommonInfo target) {
        return makePromise(new Callable<ItvObject>() {
            @Override
            public ItvObject call() throws Exception {
                Class<? extends ItvObject> type = target instanceof ItvObject ? ((ItvObject) target).getClass() : ItvObject.class;
                return new ItvJSONParser<>(type).parse(post(target.getUri(), new JSONObject()));
            }
        });
    }

    /**
     * The details of {@code item}: the full object at its address, built as the class of its
     * content type.
     */
    public Promise<VideoDetails> createPresentDetailsPromise(final CommonInfo item) {
        return makePromise(new Callable<VideoDetails>() {
            @Override
            public VideoDetails call() throws Exception {
                return (VideoDetails) new ItvJSONParser<>(ItvObject.class).parse(post(item.getUri(), new JSONObject()));
            }
        });
    }

    /**
     * Up to {@code count} items of the category at {@code uri} from {@code offset} (blocking):
     * the reply's "items", each built as the class of its content type. An item that cannot be
     * built is left out.
     */
    public List<CommonInfo> getChildren(String uri, int offset, int count) throws EdgeCommException, IOException {
        return getChildren(uri, new JSONObject(), offset, count);
    }

    /**
     * Like {@link #getChildren(String, int, int)}, asking with {@code params} too (e.g. a search's
     * query); params gets the offset and count.
     */
    public List<CommonInfo> getChildren(String uri, JSONObject params, int offset, int count) throws EdgeCommException, IOException {
        JSONObject body = params;
        try {
            body.put("offset", offset).put("count", count);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        JSONArray items = post(uri, body).optJSONArray("items");
        ItvJSONParser<ItvObject> parser = new ItvJSONParser<>(ItvObject.class);
        List<CommonInfo> children = new ArrayList<>();
        for (int i = 0; items != null && i < items.length(); ++i) {
            try {
                children.add((CommonInfo) parser.parse(items.getJSONObject(i)));
            } catch (InstantiationException | JSONException | ClassCastException e) {
                ItvLog.w(TAG, "skipping item " + i + " of " + uri, e);
            }
        }
        return children;
    }

    /**
     * The account's configuration (blocking): "navItems", "pages" and "roots".
     */
    public JSONObject getConfiguration() throws EdgeCommException, IOException {
        return post("/configuration", new JSONObject());
    }

    /**
     * The qualities downloads can be made in.
     */
    public Promise<List<VideoQualityLevel>> promiseVideoQualityLevels() {
        return makePromise(new Callable<List<VideoQualityLevel>>() {
            @Override
            public List<VideoQualityLevel> call() throws Exception {
                JSONArray array = post("/vod/qualityLevels", new JSONObject()).optJSONArray("levels");
                List<VideoQualityLevel> levels = new ArrayList<>();
                for (int i = 0; array != null && i < array.length(); ++i) {
                    levels.add(new VideoQualityLevel(array.getJSONObject(i)));
                }
                return levels;
            }
        });
    }

    /**
     * Buys (rents) {@code item} for the account; the promise gives the asset as bought.
     */
    public Promise<ItvVodAssetObject> promisePurchase(final Purchasable item) {
        return makePromise(new Callable<ItvVodAssetObject>() {
            @Override
            public ItvVodAssetObject call() throws Exception {
                JSONObject asset = post("/vod/purchase", new JSONObject().put("uri", item.getUri())).getJSONObject("item");
                return new ItvJSONParser<>(ItvVodAssetObject.class).parse(asset);
            }
        });
    }

    /**
     * The episode to play after {@code playable}: the next one of its series. It fails when there
     * is none, and, while parental control is locked, when that episode is restricted.
     */
    public Promise<BingeObject> createBingePromise(final Playable playable, final boolean parentalLocked) {
        return makePromise(new Callable<BingeObject>() {
            @Override
            public BingeObject call() throws Exception {
                JSONObject next = post("/vod/binge", new JSONObject().put("uri", playable.getUri())).getJSONObject("item");
                ItvVodAssetObject episode = new ItvJSONParser<>(ItvVodAssetObject.class).parse(next);
                if (parentalLocked && episode.isRestricted()) {
                    throw new ParentallyRestrictedException("The next episode, " + episode.getTitle() + ", is restricted");
                }
                return new BingeObject(episode);
            }
        });
    }

    /**
     * The lineup's channel lists (blocking): each {name, all, channelIds}.
     */
    public JSONArray getChannelLists() throws EdgeCommException, IOException {
        JSONArray lists = post("/epg/lists", new JSONObject()).optJSONArray("lists");
        return lists != null ? lists : new JSONArray();
    }

    /**
     * The programmes of the channels that overlap [start, end) (blocking), by channel id. A
     * programme that cannot be built is left out.
     */
    public Map<Integer, List<TvProgram>> getSchedules(List<Integer> channelIds, long start, long end) throws EdgeCommException, IOException {
        JSONObject body = new JSONObject();
        try {
            body.put("channelIds", new JSONArray(channelIds)).put("start", start).put("end", end);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        JSONArray schedules = post("/epg/schedule", body).optJSONArray("schedules");
        ItvJSONParser<ItvTvAssetObject> parser = new ItvJSONParser<>(ItvTvAssetObject.class);
        Map<Integer, List<TvProgram>> result = new HashMap<>();
        for (int i = 0; schedules != null && i < schedules.length(); ++i) {
            JSONObject schedule = schedules.optJSONObject(i);
            JSONArray items = schedule != null ? schedule.optJSONArray("items") : null;
            List<TvProgram> programs = new ArrayList<>();
            for (int j = 0; items != null && j < items.length(); ++j) {
                try {
                    programs.add(parser.parse(items.getJSONObject(j)));
                } catch (InstantiationException | JSONException e) {
                    ItvLog.w(TAG, "skipping programme " + j + " of channel " + schedule.optInt("channelId"), e);
                }
            }
            if (schedule != null) {
                result.put(schedule.optInt("channelId"), programs);
            }
        }
        return result;
    }

    /**
     * The programme on the channel at {@code time} (blocking).
     */
    public ItvTvAssetObject getProgramAt(int channelId, long time) throws EdgeCommException, IOException, InstantiationException {
        JSONObject body = new JSONObject();
        try {
            body.put("channelId", channelId).put("time", time);
            return new ItvJSONParser<>(ItvTvAssetObject.class).parse(post("/epg/program", body).getJSONObject("item"));
        } catch (JSONException e) {
            throw new IOException("Malformed programme reply", e);
        }
    }

    /**
     * Fills {@code bundle} with the full programme {@code program} (a TvProgram) as the server
     * has it now, and its channel.
     */
    public Promise<TvInfoBundleObject> createBrowseProgramPromise(final TvInfoBundleObject bundle, final CommonInfo program) {
        return makePromise(new Callable<TvInfoBundleObject>() {
            @Override
            public TvInfoBundleObject call() throws Exception {
                TvProgram browsed = (TvProgram) program;
                ItvTvAssetObject asset = getProgramAt(browsed.getTvProgramUnit().getChannelId(), browsed.getStartDateTime());
                bundle.set(asset, asset.getChannel(), browsed);
                return bundle;
            }
        });
    }

    /**
     * The parental settings of the account (blocking): {enabled, level, unlockTimeout}.
     */
    public JSONObject getParentalSettings() throws EdgeCommException, IOException {
        return post("/parental/settings", new JSONObject());
    }

    /**
     * Whether the server takes {@code pin} as the account's parental PIN: false for a wrong PIN,
     * a failure for anything else.
     */
    public Promise<Boolean> promiseCheckParentalPin(final String pin) {
        return makePromise(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                try {
                    return post("/parental/unlock", new JSONObject().put("pin", pin)).optBoolean("unlocked");
                } catch (EdgeCommException e) {
                    if (WRONG_PIN.equals(e.getErrorCode())) {
                        return false;
                    }
                    throw e;
                }
            }
        });
    }

    /**
     * Stores the playable's position as the account's bookmark of it (blocking).
     */
    public void setBookmark(Playable playable) throws EdgeCommException, IOException {
        try {
            post("/bookmarks/set", bookmarkBody(playable).put("position", playable.getPosition()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Marks the playable watched at {@code position} (blocking); {@code toPostTracker} also counts
     * it in the device's tracking.
     */
    public void setWatched(Playable playable, int position, boolean toPostTracker) throws EdgeCommException, IOException {
        try {
            post("/bookmarks/watched", bookmarkBody(playable).put("position", position).put("track", toPostTracker));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Stores where a Chromecast stopped playing an item, through the session the receiver played
     * it with ({@code castSession}: its edge address and session token; this session when null):
     * as a bookmark at {@code position} seconds, or as watched when {@code watched}.
     */
    public Promise<Void> setChromeCastBookmark(final Pair<String, String> castSession, final ItvObjectType type,
                                               final String playableId, final int position, final boolean watched) {
        return makePromise(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                JSONObject body = new JSONObject().put("contentType", type.name()).put("playableId", playableId)
                        .put("position", position);
                String path = watched ? "/bookmarks/watched" : "/bookmarks/set";
                if (castSession != null) {
                    post(castSession.first, castSession.second, path, body);
                } else {
                    post(path, body);
                }
                return null;
            }
        });
    }

    /**
     * The account's bookmark of the recording (blocking), 0 when there is none.
     */
    public long getRecordingsBookmark(TvRecording recording) throws EdgeCommException, IOException {
        try {
            return post("/bookmarks/get", bookmarkBody(recording)).optLong("position");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Asks for a stream slot for this device (blocking); a full account fails with
     * STREAM_LIMIT, whose info is {limit, streams: [{id, title}]}.
     */
    public void requestStream() throws EdgeCommException, IOException {
        post("/streams/request", new JSONObject());
    }

    /**
     * Gives the stream slot back and reports the play time (seconds) and play count since the
     * last report (blocking).
     */
    public void releaseStream(int playTime, int playCount) throws EdgeCommException, IOException {
        try {
            post("/streams/release", new JSONObject().put("playTime", playTime).put("playCount", playCount));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A bookmark names its content by type and playable id (content id when not playable).
     */
    private static JSONObject bookmarkBody(CommonInfo item) throws JSONException {
        String id = item instanceof Playable ? ((Playable) item).getPlayableId() : item.getContentId();
        return new JSONObject().put("contentType", item.getType().name()).put("playableId", id);
    }

    /**
     * The account's recording quota (blocking): {total, used}, in minutes.
     */
    public JSONObject getRecordingsQuota() throws EdgeCommException, IOException {
        JSONObject quota = post("/recordings/quota", new JSONObject()).optJSONObject("quota");
        return quota != null ? quota : new JSONObject();
    }

    /**
     * Schedules the recording of {@code program} (blocking) and returns the recording, whose
     * content id is the program's; a program already scheduled gives its recording again. Past the account's quota this fails with
     * InsufficientQuotaException.
     */
    public RecAsset scheduleRecording(TvProgram program) throws EdgeCommException, IOException, InstantiationException {
        try {
            JSONObject body = new JSONObject()
                    .put("programId", program.getContentId())
                    .put("channelId", program.getTvProgramUnit().getChannelId())
                    .put("title", program.getTitle())
                    .put("startTime", program.getStartDateTime())
                    .put("duration", program.getDuration());
            if (program instanceof Episodic) {
                body.put("seasonNumber", ((Episodic) program).getSeasonNumber())
                        .putOpt("episodeTitle", ((Episodic) program).getEpisodeTitle());
            }
            return new ItvJSONParser<>(RecAsset.class).parse(post("/recordings/schedule", body).getJSONObject("recording"));
        } catch (JSONException e) {
            throw new IOException("Malformed recording reply", e);
        }
    }

    /**
     * The recording task of the program (blocking): {id, title, startTime, duration, deviceName,
     * enabled, series}, or null when the program has none.
     */
    public JSONObject getRecordingTask(String programId) throws EdgeCommException, IOException {
        try {
            return post("/recordings/task", new JSONObject().put("programId", programId)).optJSONObject("task");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The recording with the id (blocking).
     */
    public RecAsset getRecording(String id) throws EdgeCommException, IOException, InstantiationException {
        try {
            return new ItvJSONParser<>(RecAsset.class).parse(post("/recordings/get", new JSONObject().put("id", id)).getJSONObject("recording"));
        } catch (JSONException e) {
            throw new IOException("Malformed recording reply", e);
        }
    }

    /**
     * Deletes the recording, or cancels it if it has not started (blocking).
     */
    public void deleteRecording(String id) throws EdgeCommException, IOException {
        try {
            post("/recordings/delete", new JSONObject().put("id", id));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The download of the asset at {@code uri} in the quality {@code qualityId} (blocking):
     * {resource: {playbackResourceId, url, concurrency}, item: the asset}.
     */
    public JSONObject requestDownload(String uri, String qualityId) throws EdgeCommException, IOException {
        try {
            return post("/offline/request", new JSONObject().put("uri", uri).putOpt("quality", qualityId));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * What to play for {@code item} that search found (blocking): for a season, its first
     * episode; the item itself when the server has nothing to resolve it to.
     */
    public CommonInfo resolveSearch(CommonInfo item) throws EdgeCommException, IOException, InstantiationException {
        JSONObject reply;
        try {
            reply = post("/search/resolve", new JSONObject().put("uri", item.getUri()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        JSONObject resolved = reply.optJSONObject("item");
        return resolved != null ? (CommonInfo) new ItvJSONParser<>(ItvObject.class).parse(resolved) : item;
    }

    /**
     * The packages of the apps that open {@code appLink}, as the operator lists them (blocking);
     * empty when it knows none.
     */
    public ArrayList<String> getPackageNamesFromAppLink(Uri appLink) throws EdgeCommException, IOException {
        JSONArray packages;
        try {
            packages = post("/apps/packages", new JSONObject().put("link", appLink.toString())).optJSONArray("packages");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; packages != null && i < packages.length(); ++i) {
            names.add(packages.optString(i));
        }
        return names;
    }

    private <T> Promise<T> makePromise(final Callable<T> request) {
        return bus.network.makePromise(new Callable<Promise<T>>() {
            @Override
            public Promise<T> call() throws Exception {
                return Promise.forValue(request.call());
            }
        });
    }

    private JSONObject post(String path, JSONObject body) throws EdgeCommException, IOException {
        SessionResult session = sessionResult;
        String base = serverUrl;
        if (session != null && session.getEndPointUrl(EndPoint.Id.edge) != null) {
            base = session.getEndPointUrl(EndPoint.Id.edge);
        }
        return post(base, session != null ? session.token : null, path, body);
    }

    /**
     * A request to the edge at {@code base}, authorized by {@code token} (none when null).
     */
    private JSONObject post(String base, String token, String path, JSONObject body) throws EdgeCommException, IOException {
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (token != null) {
                connection.setRequestProperty("Authorization", token);
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            String text;
            try (InputStream in = code < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream()) {
                text = read(in);
            }
            JSONObject reply;
            try {
                reply = new JSONObject(text);
            } catch (JSONException e) {
                if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
                    throw error(code, null);
                }
                throw new IOException("Malformed reply from " + path, e);
            }
            if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
                throw error(code, reply.optJSONObject("error"));
            }
            return reply;
        } finally {
            connection.disconnect();
        }
    }

    private static EdgeCommException error(int code, JSONObject error) {
        String errorCode = error != null ? error.optString("code", null) : null;
        String message = error != null ? error.optString("message", "Response code " + code) : "Response code " + code;
        if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
            return new EdgeCommException.TokenExpired(errorCode, message);
        }
        if (InsufficientQuotaException.ERROR_CODE.equals(errorCode)) {
            return new InsufficientQuotaException(code, message, error.optString("info", null));
        }
        return new EdgeCommException(code, errorCode, message, error != null ? error.optString("info", null) : null);
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * The session the latest login opened: its token and the end points it named.
     */
    public static class SessionResult {
        private final String token;
        private final Map<EndPoint.Id, EndPoint> endPoints;

        SessionResult(String token, Map<EndPoint.Id, EndPoint> endPoints) {
            this.token = token;
            this.endPoints = endPoints;
        }

        /**
         * The header that authorizes requests of this session: {"Authorization": token}.
         */
        public Map<String, String> getAuthorizationHeader() {
            return Collections.singletonMap("Authorization", token);
        }

        public String getEndPointUrl(EndPoint.Id id) {
            EndPoint endPoint = endPoints.get(id);
            return endPoint != null ? endPoint.url : null;
        }
    }
}
