/*
 * Keeps the list of the account's set-top boxes and talks to them through the multiscreen service,
 * each exchange being a JSON POST to a path under the session's edge endpoint. start loads an
 * optional trust store and begins a loop: sync posts to /mscs/sync, and each reply, handled on the
 * main thread, replaces the device list, tells the screen-change listeners what appeared or
 * vanished, dispatches the queued commands, then schedules the next round. Outgoing requests to a
 * box first check that it is listed; push, pull and transcode also take a rising command id and
 * turn the reply into a command-listener call posted to the main thread. The device list is shared
 * between threads by swapping whole lists, not by editing one in place.
 */
package com.vallenex.android.multiscreen;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.R;
import com.vallenex.android.backoffice.EndPoint;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.constants.PlayStatus;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.OnItvScreenChangeListener;
import com.vallenex.android.interfaces.OnResyncCommandReceivedListener;
import com.vallenex.android.utils.ItvLog;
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
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * The account's set-top boxes, as the multiscreen service (under the edge server's "/mscs/")
 * knows them: lists them, pushes content to them, pulls what they play, sends their remote
 * control's keys, and takes the commands addressed to this screen.
 *
 * One instance at a time (instantiate, getInstance, release). Once started it asks the service
 * every few seconds for the device list and this screen's commands; listeners are called on the
 * main thread. Commands go to the server on the network pipeline; their outcome comes back to
 * the {@link MseCommandListener}: the Context given to start when it is one, or the one set.
 */
public class StbManager {

    private static final String TAG = "StbManager";

    /** This screen's name as the other screens show it. */
    public static String deviceName = Build.MODEL;

    /**
     * The single live instance, set by instantiate and cleared by release; both are synchronized
     * on the class, as are getInstance and isInstantiated.
     */
    private static StbManager instance;

    /**
     * Limits for each POST made by post: 15 s to connect and 30 s to wait for data.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    /** The kinds of data a resync command asks to reload. */
    public enum ResyncType {
        DEVICE,
        ACCOUNT,
        CHANNELS
    }

    /** The server asks this device to reload some of its data. */
    public static class ResyncCommand {
        private final ResyncType type;

        ResyncCommand(ResyncType type) {
            this.type = type;
        }

        public ResyncType getType() {
            return type;
        }

        @Override
        public String toString() {
            return "ResyncCommand[" + type + "]";
        }
    }

    /** The keys of a set-top box's remote control. */
    public enum RemoteKey {
        POWER,
        PLAY_PAUSE,
        STOP,
        REWIND,
        FAST_FORWARD,
        VOLUME_UP,
        VOLUME_DOWN,
        MUTE
    }

    /** A command was addressed to a device this manager does not list. */
    public static class DeviceNotFoundException extends Exception {
        private final ItvScreenDevice device;

        public DeviceNotFoundException(ItvScreenDevice device) {
            super("Device not found: " + device);
            this.device = device;
        }

        public ItvScreenDevice getDevice() {
            return device;
        }
    }

    /** A set-top box of the account. */
    private static final class StbDevice extends ItvScreenDevice {
        /**
         * updateDevices builds every box as this type, so each shows the set-top box icon and
         * reports JSON support.
         */
        @Override
        public int getPushIconRes() {
            return R.drawable.mse_stb;
        }

        @Override
        public boolean supportsJSON() {
            return true;
        }
    }

    private final ItvEdgeManager edgeManager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write, so updateDevices can loop over the listeners while one is added or removed
     * from another thread.
     */
    private final List<OnItvScreenChangeListener> screenListeners = new CopyOnWriteArrayList<>();
    /**
     * Source of command ids: getAndIncrement hands out 1, 2, 3 and so on, without repeats across
     * threads.
     */
    private final AtomicInteger commandIds = new AtomicInteger(1);
    /**
     * Replaced whole and never changed in place: add and updateDevices build a new list and assign
     * it, so a thread that reads the volatile field once iterates a list nobody else modifies.
     */
    private volatile List<ItvScreenDevice> devices = new ArrayList<>();
    private OnResyncCommandReceivedListener resyncListener;
    private MseCommandListener commandListener;
    private SSLSocketFactory sslSocketFactory;
    /**
     * Delay between the end of one handled sync and the start of the next.
     */
    private long syncIntervalMs;
    /**
     * True between start and stop; sync replies handled outside that window are dropped.
     */
    private boolean started;
    /**
     * False until the first successful sync, which always reports the list, even an empty one, and
     * asks the listeners for the companion device.
     */
    private boolean listed;
    /**
     * The latest sync request; a reply belonging to any other promise is stale and ignored, and
     * stop cancels this one.
     */
    private Promise<JSONObject> pendingSync;

    /**
     * Posted with a delay to run the next sync; stop removes it from the main handler so nothing
     * is scheduled after release.
     */
    private final Runnable syncRunnable = new Runnable() {
        @Override
        public void run() {
            sync();
        }
    };

    private StbManager(ItvEdgeManager edgeManager) {
        this.edgeManager = edgeManager;
    }

    /**
     * Needs both arguments, else InstantiationException. When an instance already exists the call
     * does nothing, so the first edge manager stays in use. The shown device name is taken from
     * the edge manager only when it is non-empty; otherwise Build.MODEL stays.
     */
    public static synchronized void instantiate(SessionDataManager sessionData, ItvEdgeManager edgeManager) throws InstantiationException {
        if (sessionData == null || edgeManager == null) {
            throw new InstantiationException("StbManager needs a logged-in session");
        }
        if (instance == null) {
            instance = new StbManager(edgeManager);
            ItvFusionApp.register(StbManager.class, instance);
            if (!TextUtils.isEmpty(edgeManager.getDeviceName())) {
                deviceName = edgeManager.getDeviceName();
            }
        }
    }

    public static synchronized boolean isInstantiated() {
        return instance != null;
    }

    /**
     * Throws rather than returning null, so callers must instantiate first or check
     * isInstantiated.
     */
    public static synchronized StbManager getInstance() throws InstantiationException {
        if (instance == null) {
            throw new InstantiationException("StbManager is not instantiated");
        }
        return instance;
    }

    /**
     * Stops the current instance's syncing and drops it.
     */
    public static synchronized void release() {
        // stop comes first: it clears started, removes the scheduled sync and cancels the pending
        // one, so a late reply fails the check in sync and is ignored.
        if (instance != null) {
            instance.stop();
            instance = null;
            // The app's registry forgets the instance as well.
            ItvFusionApp.register(StbManager.class, null);
        }
    }

    /**
     * Starts syncing with the multiscreen service. {@code keyStoreRes} is the raw resource of the
     * PKCS12 trust store for an https service. A context that is a {@link MseCommandListener}
     * takes the commands.
     */
    public void start(Context context, int keyStoreRes) {
        // A repeated start is ignored, so the listener, interval and trust store stay those of the
        // first call; after stop, start runs again.
        if (started) {
            return;
        }
        started = true;
        // Only a context that implements the interface becomes the listener; otherwise a listener
        // set earlier through setMseCommandListener is kept.
        if (context instanceof MseCommandListener) {
            commandListener = (MseCommandListener) context;
        }
        // The resource holds seconds; for example, a value of 5 gives 5 * 1000L = 5000 ms between
        // rounds.
        syncIntervalMs = context.getResources().getInteger(R.integer.mse_sync_interval_seconds) * 1000L;
        // Builds an SSL socket factory whose trust managers know only the certificates in the
        // given PKCS12 store, loaded with no password; post applies it to https connections.
        try (InputStream in = context.getResources().openRawResource(keyStoreRes)) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, null);
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(keyStore);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, trust.getTrustManagers(), null);
            sslSocketFactory = ssl.getSocketFactory();
        } catch (Exception e) {
            // Any failure here, including a missing resource, leaves sslSocketFactory null, and
            // post then keeps the connection's default factory.
            ItvLog.w(TAG, "Trust store not loaded, https uses the system's: " + e);
        }
        // The first sync runs at once; each later one is chained from the reply before it.
        sync();
    }

    private void stop() {
        started = false;
        mainHandler.removeCallbacks(syncRunnable);
        if (pendingSync != null) {
            pendingSync.cancel();
        }
    }

    public void setMseCommandListener(MseCommandListener listener) {
        commandListener = listener;
    }

    public void addOnItvScreenChangeListener(OnItvScreenChangeListener listener) {
        // Adding the same listener twice keeps one entry, so it is told only once per event.
        if (!screenListeners.contains(listener)) {
            screenListeners.add(listener);
        }
    }

    public void removeOnItvScreenChangeListener(OnItvScreenChangeListener listener) {
        screenListeners.remove(listener);
    }

    public void setOnResyncCommandReceivedListener(OnResyncCommandReceivedListener listener) {
        resyncListener = listener;
    }

    public void removeOnResyncCommandReceivedListener() {
        resyncListener = null;
    }

    /**
     * Puts {@code device} in the place of the listed device equal to it, so that the caller's
     * instance is the one listed; a device not listed is not added.
     */
    public void add(ItvScreenDevice device) {
        // Copy, replace, assign, so readers holding the old list are not disturbed. Matching uses
        // ItvScreenDevice.equals, so a separately built object for the same box takes the listed
        // one's place.
        List<ItvScreenDevice> list = new ArrayList<>(devices);
        int index = list.indexOf(device);
        if (index >= 0) {
            list.set(index, device);
            devices = list;
        }
    }

    /**
     * Reads the list once and copies the devices that match; the result is empty if none do.
     */
    public ArrayList<ItvScreenDevice> getDevicesWithCapability(ItvScreenDevice.ItvScreenCapability capability) {
        ArrayList<ItvScreenDevice> result = new ArrayList<>();
        for (ItvScreenDevice device : devices) {
            if (device.hasCapability(capability)) {
                result.add(device);
            }
        }
        return result;
    }

    /**
     * The break adds a device once even when it has several of the capabilities; with no
     * capabilities passed, the result is empty.
     */
    public ArrayList<ItvScreenDevice> getDevicesWithAnyCapability(ItvScreenDevice.ItvScreenCapability... capabilities) {
        ArrayList<ItvScreenDevice> result = new ArrayList<>();
        for (ItvScreenDevice device : devices) {
            for (ItvScreenDevice.ItvScreenCapability capability : capabilities) {
                if (device.hasCapability(capability)) {
                    result.add(device);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Asks {@code stb} to play {@code content} from {@code position} seconds; the outcome goes to
     * the command listener. Returns the command's id.
     */
    public int sendPushCommand(final ItvScreenDevice stb, CommonInfo content, int position) throws DeviceNotFoundException {
        // Throws DeviceNotFoundException before any id is used up when stb is not listed.
        final int commandId = newCommand(stb);
        JSONObject body = new JSONObject();
        try {
            // A negative position is sent as 0 (for example, -5 becomes 0); the type is the
            // content's external source type string.
            body.put("target", stb.getIdentifier())
                    .put("commandId", commandId)
                    .put("uri", content.getUri())
                    .put("type", content.getExternalSourceType().getType())
                    .put("title", content.getTitle())
                    .put("position", Math.max(0, position));
        } catch (JSONException e) {
            // Turned unchecked, so callers only have to handle DeviceNotFoundException.
            throw new IllegalStateException(e);
        }
        // The reply's status code, or UNKNOWN_ERROR on failure, reaches onNotificationReceived on
        // the main thread.
        request("/mscs/push", body).subscribe(new Promise.Callback<JSONObject>() {
            @Override
            public void onResult(JSONObject reply, Exception error) {
                notifyStatus(stb, commandId, reply, error);
            }
        });
        // The id is returned at once, before any reply, so the caller can match it to the later
        // callback.
        return commandId;
    }

    /**
     * Asks {@code stb} for what it plays; the content and its position come to the command
     * listener's pushContent, or, when there is none, NO_CONTENT to onNotificationReceived.
     * Returns the command's id.
     */
    public int sendPullCommand(final ItvScreenDevice stb) throws DeviceNotFoundException {
        final int commandId = newCommand(stb);
        // The body carries only the target's identifier and the command id.
        request("/mscs/pull", target(stb, commandId)).subscribe(new Promise.Callback<JSONObject>() {
            @Override
            public void onResult(final JSONObject reply, Exception error) {
                // error is tested first, so reply is read only after a successful request; any
                // code other than OK is passed on as a status.
                if (error != null || reply.optInt("status") != PlayStatus.OK.getCode()) {
                    notifyStatus(stb, commandId, reply, error);
                    return;
                }
                // The listener is read when the runnable runs on the main thread, so a listener
                // set in the meantime gets the call.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (commandListener != null) {
                            // The reply's uri is passed as pushContent's id, just as runCommands
                            // passes a pushed command's uri.
                            commandListener.pushContent(stb, commandId, reply.optString("uri"),
                                    reply.optInt("position"), reply.optString("type"));
                        }
                    }
                });
            }
        });
        return commandId;
    }

    /**
     * Tells {@code stb} how its command {@code commandId} ended on this screen: a
     * {@link PlayStatus} code (-1: unknown error).
     */
    public void sendStatusUpdate(ItvScreenDevice stb, int status, int commandId) throws DeviceNotFoundException {
        // No new id is taken: the box's own command id is echoed back, together with this screen's
        // status.
        requireListed(stb);
        try {
            // Nothing subscribes to the reply, so a failed update reaches no listener.
            request("/mscs/status", target(stb, commandId).put("status", status)).poke();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Asks {@code stb} to transcode the content {@code uri} for this screen; the address to play
     * comes to the command listener's availableContent.
     */
    public int sendTranscodeCommand(final ItvScreenDevice stb, final String uri, ExternalSourceType type) throws DeviceNotFoundException {
        final int commandId = newCommand(stb);
        try {
            // The body holds the target and id, plus the content uri and its type string.
            JSONObject body = target(stb, commandId).put("uri", uri).put("type", type.getType());
            request("/mscs/transcode", body).subscribe(new Promise.Callback<JSONObject>() {
                @Override
                public void onResult(final JSONObject reply, Exception error) {
                    // An empty or missing url counts as a failure, reported through the reply's
                    // status code, which becomes UNKNOWN_ERROR when the reply has none.
                    if (error != null || TextUtils.isEmpty(reply.optString("url"))) {
                        notifyStatus(stb, commandId, reply, error);
                        return;
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (commandListener != null) {
                                // The uri asked for, not one taken from the reply, is passed back
                                // as the content id.
                                commandListener.availableContent(stb, commandId, uri, reply.optString("url"));
                            }
                        }
                    });
                }
            });
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return commandId;
    }

    /**
     * Sends a key of its remote control to {@code stb}. The promise gives the box's state after
     * it: {power: "on"|"standby", paused, volume, muted, content: {uri, type, title, position}}.
     */
    public Promise<JSONObject> sendRemoteCommand(ItvScreenDevice stb, RemoteKey key) throws DeviceNotFoundException {
        // No command id here: the reply itself is the result, returned as a promise for the caller
        // to subscribe to.
        requireListed(stb);
        try {
            return request("/mscs/remote", new JSONObject().put("target", stb.getIdentifier()).put("key", key.name()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The state of {@code stb}, as {@link #sendRemoteCommand} gives it.
     */
    public Promise<JSONObject> promiseState(ItvScreenDevice stb) throws DeviceNotFoundException {
        requireListed(stb);
        try {
            return request("/mscs/state", new JSONObject().put("target", stb.getIdentifier()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private int newCommand(ItvScreenDevice stb) throws DeviceNotFoundException {
        requireListed(stb);
        // An id is only used up after the device check passes.
        return commandIds.getAndIncrement();
    }

    private void requireListed(ItvScreenDevice stb) throws DeviceNotFoundException {
        // Membership uses ItvScreenDevice.equals against the current list; a null stb also fails,
        // with an exception that carries null.
        if (stb == null || !devices.contains(stb)) {
            throw new DeviceNotFoundException(stb);
        }
    }

    private static JSONObject target(ItvScreenDevice stb, int commandId) {
        try {
            return new JSONObject().put("target", stb.getIdentifier()).put("commandId", commandId);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reports the status of a reply (its "status" code), or UNKNOWN_ERROR for a failure. */
    private void notifyStatus(final ItvScreenDevice stb, final int commandId, JSONObject reply, Exception error) {
        // Only failures are logged; a reply with a non-OK status is passed on without a log line.
        if (error != null) {
            ItvLog.w(TAG, "Command " + commandId + " to " + stb + " failed: " + error);
        }
        // A reply without a status field falls back to UNKNOWN_ERROR's own code, so an empty reply
        // {} and a failed request both end as UNKNOWN_ERROR.
        final PlayStatus status = error != null ? PlayStatus.UNKNOWN_ERROR
                : PlayStatus.fromCode(reply.optInt("status", PlayStatus.UNKNOWN_ERROR.getCode()));
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (commandListener != null) {
                    commandListener.onNotificationReceived(stb, commandId, status);
                }
            }
        });
    }

    // ----------------------------------------------------------------------------------------
    // Syncing

    private void sync() {
        // The body is an empty JSON object.
        final Promise<JSONObject> promise = request("/mscs/sync", new JSONObject());
        // Recorded before subscribing, so the identity check in the callback already sees this
        // promise even if the reply arrives at once.
        pendingSync = promise;
        promise.subscribe(new Promise.Callback<JSONObject>() {
            @Override
            public void onResult(final JSONObject reply, final Exception error) {
                // All handling moves to the main thread, where started, pendingSync and listed are
                // read and written.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // After stop or a newer sync, this reply is dropped; returning here also
                        // schedules no further round.
                        if (!started || pendingSync != promise) {
                            return;
                        }
                        if (error != null) {
                            // A failed sync keeps the previous list, runs no commands and only
                            // logs; the loop still continues.
                            ItvLog.w(TAG, "Sync failed: " + error);
                        } else {
                            // Devices come first, so findDevice can match commands sent by a box
                            // that has just appeared.
                            updateDevices(reply.optJSONArray("devices"));
                            runCommands(reply.optJSONArray("commands"));
                        }
                        // The next round is scheduled only after this one is handled, so rounds
                        // never overlap and are at least syncIntervalMs apart.
                        mainHandler.postDelayed(syncRunnable, syncIntervalMs);
                    }
                });
            }
        });
    }

    private void updateDevices(JSONArray array) {
        List<ItvScreenDevice> fresh = new ArrayList<>();
        // A missing array gives an empty list, so every box listed before counts as removed.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            ItvScreenDevice device = new StbDevice();
            device.setIdentifier(item.optString("id"));
            device.setName(item.optString("name"));
            // Each known capability name ORs in its bit; for example, two names with masks 1 and 4
            // give 5, and names that parse returns null for add nothing.
            int mask = 0;
            JSONArray capabilities = item.optJSONArray("capabilities");
            for (int c = 0; capabilities != null && c < capabilities.length(); c++) {
                ItvScreenDevice.ItvScreenCapability capability = ItvScreenDevice.ItvScreenCapability.parse(capabilities.optString(c));
                if (capability != null) {
                    mask |= capability.mask;
                }
            }
            device.setCapabilities(mask);
            // a device already listed stays the same object
            int known = devices.indexOf(device);
            fresh.add(known >= 0 ? devices.get(known) : device);
        }
        List<ItvScreenDevice> old = devices;
        devices = fresh;
        // Computed before notifying. List equality compares element by element in order, so the
        // same boxes in a new order also count as a change.
        boolean changed = !listed || !old.equals(fresh);
        // Removals are reported before additions, each one to every listener.
        for (ItvScreenDevice device : old) {
            if (!fresh.contains(device)) {
                for (OnItvScreenChangeListener listener : screenListeners) {
                    listener.itvScreenRemoved(device);
                }
            }
        }
        for (ItvScreenDevice device : fresh) {
            if (!old.contains(device)) {
                for (OnItvScreenChangeListener listener : screenListeners) {
                    listener.itvScreenAdded(device);
                }
            }
        }
        if (changed) {
            ItvScreenDevice[] list = fresh.toArray(new ItvScreenDevice[0]);
            for (OnItvScreenChangeListener listener : screenListeners) {
                listener.itvScreenListUpdated(list);
                // Only the first successful sync asks for the companion device.
                if (!listed) {
                    listener.itvScreenAddCompanionDeviceIfPresentedToList();
                }
            }
        }
        listed = true;
    }

    private void runCommands(JSONArray commands) {
        for (int i = 0; commands != null && i < commands.length(); i++) {
            JSONObject command = commands.optJSONObject(i);
            String type = command.optString("type");
            if ("resync".equals(type)) {
                if (resyncListener != null) {
                    try {
                        // scope must exactly match a ResyncType name, such as "CHANNELS";
                        // "channels" or a missing scope (the empty string) makes valueOf throw,
                        // which is logged and skipped.
                        resyncListener.onResyncCommandReceived(new ResyncCommand(ResyncType.valueOf(command.optString("scope"))));
                    } catch (IllegalArgumentException e) {
                        ItvLog.w(TAG, "Unknown resync scope " + command.optString("scope"));
                    }
                }
                // Resync commands go to their own listener and never to the command listener, even
                // when no resync listener is set.
                continue;
            }
            // Without a command listener, the remaining kinds are dropped rather than kept for
            // later.
            if (commandListener == null) {
                continue;
            }
            int commandId = command.optInt("commandId");
            // Null when the sender is not in the list just updated; push and status calls then
            // carry a null device.
            ItvScreenDevice from = findDevice(command.optString("from"));
            if ("push".equals(type)) {
                commandListener.pushContent(from, commandId, command.optString("uri"), command.optInt("position"), command.optString("externalType"));
            } else if ("stop".equals(type)) {
                commandListener.stopPlayback(commandId);
            } else if ("status".equals(type)) {
                commandListener.onNotificationReceived(from, commandId, PlayStatus.fromCode(command.optInt("status")));
            } else {
                ItvLog.w(TAG, "Unknown command " + command);
            }
        }
    }

    /**
     * A linear search by identifier over one read of the list; the first match wins.
     */
    private ItvScreenDevice findDevice(String id) {
        for (ItvScreenDevice device : devices) {
            if (id.equals(device.getIdentifier())) {
                return device;
            }
        }
        return null;
    }

    // ----------------------------------------------------------------------------------------
    // Transport

    private Promise<JSONObject> request(final String path, final JSONObject body) {
        // The blocking HTTP exchange runs inside the callable on the edge manager's network
        // pipeline, and its parsed reply is wrapped with Promise.forValue.
        return edgeManager.getBus().network.makePromise(new Callable<Promise<JSONObject>>() {
            @Override
            public Promise<JSONObject> call() throws Exception {
                return Promise.forValue(post(path, body));
            }
        });
    }

    private JSONObject post(String path, JSONObject body) throws IOException, JSONException {
        // The session is read on each request, so a new login or endpoint applies to the next call
        // without restarting.
        ItvEdgeManager.SessionResult session = edgeManager.getSessionResult();
        if (session == null || session.getEndPointUrl(EndPoint.Id.edge) == null) {
            throw new IOException("No session");
        }
        String base = session.getEndPointUrl(EndPoint.Id.edge);
        // One trailing slash is dropped so that base and path, which starts with "/", join without
        // a double slash; for example, ".../edge/" plus "/mscs/sync" gives ".../edge/mscs/sync".
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        try {
            // Only https connections take the loaded factory, and only when start managed to build
            // it.
            if (connection instanceof HttpsURLConnection && sslSocketFactory != null) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(sslSocketFactory);
            }
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // The session's authorization headers are added to every request.
            for (java.util.Map.Entry<String, String> header : session.getAuthorizationHeader().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Codes of 400 and above are read from the error stream, all others from the input
            // stream.
            int code = connection.getResponseCode();
            String text;
            try (InputStream in = code < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream()) {
                text = read(in);
            }
            // The error body is kept in the message; for example, a 404 becomes "/mscs/push
            // answered 404: " followed by the body.
            if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
                throw new IOException(path + " answered " + code + ": " + text);
            }
            // A successful body must hold one JSON object; an empty or other body throws
            // JSONException.
            return new JSONObject(text);
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        // getErrorStream returns null when there is no error body, which reads here as an empty
        // string.
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        // Reads 8 KB at a time to the end and decodes everything once as UTF-8, so a multi-byte
        // character split across reads is not broken.
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
