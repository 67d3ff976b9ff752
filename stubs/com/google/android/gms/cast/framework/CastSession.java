/*
 * A stand-in for Google Cast's com.google.android.gms.cast.framework.CastSession, which is not
 * served here. A session with a stand-in receiver in this process: the receiver plays what its
 * RemoteMediaClient loads, keeps a volume, and answers the custom channel. Messages it takes
 * (JSON with a "type"): "stop" stops its playback; "updateSession" with "isParentlyRestricted"
 * true stops it too (a restricted item is not shown). It sends, on every registered namespace,
 * {"type": "bookmarkData", "edgeUrl", "sessionToken"} and, when the loaded item carries a
 * "contentSource", {"type": "concurrencyCheckData", "edgeUrl", "sessionToken", "contentSource"}:
 * what the sender needs to settle the item's bookmark and stream once the session ends.
 */
package com.google.android.gms.cast.framework;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class CastSession extends Session {

    private final CastDevice castDevice;
    private final RemoteMediaClient remoteMediaClient;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Cast.MessageReceivedCallback> channels = new LinkedHashMap<>();
    private double volume = 0.5;

    CastSession(String sessionId, CastDevice castDevice) {
        super(sessionId);
        this.castDevice = castDevice;
        this.remoteMediaClient = new RemoteMediaClient(this);
    }

    public CastDevice getCastDevice() {
        return castDevice;
    }

    /** The client of the receiver's player; null unless connected. */
    public RemoteMediaClient getRemoteMediaClient() {
        return isConnected() ? remoteMediaClient : null;
    }

    public void setMessageReceivedCallbacks(String namespace, Cast.MessageReceivedCallback callback) throws IOException {
        if (!isConnected()) {
            throw new IOException("Session not connected");
        }
        channels.put(namespace, callback);
    }

    /** Sends {@code message} to the receiver on {@code namespace}. */
    public void sendMessage(String namespace, String message) {
        if (!isConnected()) {
            return;
        }
        try {
            JSONObject json = new JSONObject(message);
            String type = json.optString("type");
            if ("stop".equals(type)
                    || ("updateSession".equals(type) && json.optBoolean("isParentlyRestricted"))) {
                remoteMediaClient.stopOnReceiver();
            }
        } catch (JSONException ignored) {
            // the receiver drops what it cannot read
        }
    }

    public double getVolume() {
        return volume;
    }

    public void setVolume(double volume) {
        this.volume = Math.max(0, Math.min(1, volume));
    }

    /**
     * The receiver's side of a load: it hands the session data of the loaded item back.
     */
    public void onReceiverLoaded(JSONObject customData) {
        if (customData == null) {
            return;
        }
        try {
            JSONObject bookmark = new JSONObject()
                    .put("type", "bookmarkData")
                    .put("edgeUrl", customData.optString("edgeUrl"))
                    .put("sessionToken", customData.optString("sessionToken"));
            sendToSender(bookmark);
            JSONObject contentSource = customData.optJSONObject("contentSource");
            if (contentSource != null) {
                sendToSender(new JSONObject(bookmark.toString())
                        .put("type", "concurrencyCheckData")
                        .put("contentSource", contentSource));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void sendToSender(final JSONObject message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (Map.Entry<String, Cast.MessageReceivedCallback> channel : channels.entrySet()) {
                    channel.getValue().onMessageReceived(castDevice, channel.getKey(), message.toString());
                }
            }
        });
    }
}
