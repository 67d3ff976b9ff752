package com.vallenex.android.itvfusion.devices.shared.cast;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.util.Pair;

import com.google.android.gms.cast.MediaInfo;
import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.itvfusion.devices.shared.cast.interfaces.CastManagerDataListener;
import com.vallenex.android.itvfusion.devices.shared.cast.interfaces.CastManagerMessageListener;
import com.vallenex.android.itvfusion.devices.shared.cast.ui.CastControllerActivity;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.Triple;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What the app knows about the item its Cast receiver plays: which item (uri, source, looked-up
 * object), whether parental control restricts it, the receiver's session data for bookmarks and
 * streams, and the tracks last chosen. The main screen is its {@link CastManagerMessageListener}.
 */
public class CastManager {

    private static final String TAG = "CastManager";

    /** The parental state of the cast item, as the cast controllers show it. */
    public enum CastParentalStatus {
        LOADING,
        LOCKED,
        UNLOCKED
    }

    /** Told, on the main thread, when the parental state of the cast item changes. */
    public interface ParentalStatusListener {
        void onParentalStatusChanged(CastParentalStatus status);
    }

    private static CastManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<ParentalStatusListener> parentalStatusListeners = new CopyOnWriteArrayList<>();
    private CastManagerMessageListener castListener;
    private String uri;
    private ExternalSourceType externalSourceType;
    private CommonInfo commonInfo;
    private boolean contentParentalRestricted;
    private boolean deviceParentalRestricted;
    private CastParentalStatus castParentalStatus = CastParentalStatus.LOADING;
    private boolean showCastActivity;
    private Triple<String, String, JSONObject> concurrencyCheckData;
    private Pair<String, String> bookmarkData;
    private int lastSelectedAudioIndex = -1;
    private int lastSelectedSubtitleIndex = -1;

    /** Takes the check of {@code checkedUri}; a check of an item the receiver no longer plays is dropped. */
    private CastManagerDataListener dataListener(final String checkedUri) {
        return new CastManagerDataListener() {
            @Override
            public void onDataReceived(final CommonInfo info, final boolean restricted) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!TextUtils.equals(checkedUri, uri)) {
                            return;
                        }
                        commonInfo = info;
                        contentParentalRestricted = restricted;
                        setDeviceParentalRestricted(restricted);
                        onParentalStatusUpdated(restricted ? CastParentalStatus.LOCKED : CastParentalStatus.UNLOCKED);
                    }
                });
            }

            @Override
            public void onDataError(Exception error) {
                ItvLog.w(TAG, "Parental check of " + checkedUri + " failed: " + error);
            }
        };
    }

    private CastManager() {
    }

    public static synchronized CastManager getInstance() {
        if (instance == null) {
            instance = new CastManager();
        }
        return instance;
    }

    /**
     * Forgets everything about the cast item: the next getInstance gives a new manager.
     */
    public void clearInstance() {
        synchronized (CastManager.class) {
            if (instance == this) {
                instance = null;
            }
        }
        parentalStatusListeners.clear();
        castListener = null;
    }

    public void setCastListener(CastManagerMessageListener listener) {
        castListener = listener;
    }

    public void addParentalStatusListener(ParentalStatusListener listener) {
        if (!parentalStatusListeners.contains(listener)) {
            parentalStatusListeners.add(listener);
        }
    }

    public void removeParentalStatusListener(ParentalStatusListener listener) {
        parentalStatusListeners.remove(listener);
    }

    /**
     * The receiver plays {@code uri}: it is looked up and checked against parental control (by
     * the main screen, off the main thread); until then the state is LOADING.
     */
    public void createParentalCheckThread(String uri, ExternalSourceType type) {
        this.uri = uri;
        this.externalSourceType = type;
        commonInfo = null;
        onParentalStatusUpdated(CastParentalStatus.LOADING);
        if (castListener != null) {
            castListener.onUpdateReceived(uri, type, dataListener(uri));
        }
    }

    /**
     * The receiver reported {@code mediaInfo}: an item other than the one checked is checked.
     */
    public void parentalStatusUpdated(MediaInfo mediaInfo) {
        JSONObject customData = mediaInfo.getCustomData();
        if (customData == null) {
            return;
        }
        String mediaUri = customData.optString("uri", null);
        if (mediaUri != null && !mediaUri.equals(uri)) {
            createParentalCheckThread(mediaUri, ExternalSourceType.parse(customData.optString("type", null)));
        }
    }

    /**
     * A message of the receiver on the custom channel.
     */
    void onReceiverMessage(String message) {
        try {
            JSONObject json = new JSONObject(message);
            String type = json.optString("type");
            Pair<String, String> session = new Pair<>(json.optString("edgeUrl"), json.optString("sessionToken"));
            if ("bookmarkData".equals(type)) {
                bookmarkData = session;
                if (castListener != null) {
                    castListener.onBookmarkDataUpdate(session);
                }
            } else if ("concurrencyCheckData".equals(type)) {
                concurrencyCheckData = new Triple<>(session.first, session.second, json.optJSONObject("contentSource"));
                if (castListener != null) {
                    castListener.onConcurrencyCheckDataUpdate(concurrencyCheckData);
                }
            }
        } catch (JSONException e) {
            ItvLog.w(TAG, "Unreadable receiver message " + message);
        }
    }

    /**
     * The mini controller was tapped: a restricted item asks for the PIN, otherwise the cast
     * controller screen opens.
     */
    public void onMiniControllerClicked(Context context) {
        if (castListener == null) {
            return;
        }
        if (deviceParentalRestricted) {
            castListener.onRestrictedMiniControllerClicked();
        } else {
            Intent intent = new Intent(context, CastControllerActivity.class);
            castListener.onCastActivityRestart(PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
    }

    public void onParentalStatusUpdated(CastParentalStatus status) {
        castParentalStatus = status;
        for (ParentalStatusListener listener : parentalStatusListeners) {
            listener.onParentalStatusChanged(status);
        }
    }

    public void setCastParentalStatus(CastParentalStatus status) {
        castParentalStatus = status;
    }

    public CastParentalStatus getCastParentalStatus() {
        return castParentalStatus;
    }

    public boolean isContentParentalRestricted() {
        return contentParentalRestricted;
    }

    public void setDeviceParentalRestricted(boolean restricted) {
        deviceParentalRestricted = restricted;
    }

    /** The looked-up item the receiver plays, or null before the check. */
    public CommonInfo getCommonInfo() {
        return commonInfo;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void setExternalSourceType(ExternalSourceType type) {
        externalSourceType = type;
    }

    public boolean isShowCastActivity() {
        return showCastActivity;
    }

    public void setShowCastActivity(boolean show) {
        showCastActivity = show;
    }

    public Triple<String, String, JSONObject> getConcurrencyCheckData() {
        return concurrencyCheckData;
    }

    public void setConcurrencyCheckData(Triple<String, String, JSONObject> data) {
        concurrencyCheckData = data;
    }

    public Pair<String, String> getBookmarkData() {
        return bookmarkData;
    }

    public void setBookmarkData(Pair<String, String> data) {
        bookmarkData = data;
    }

    public int getLastSelectedAudioIndex() {
        return lastSelectedAudioIndex;
    }

    public void setLastSelectedAudioIndex(int index) {
        lastSelectedAudioIndex = index;
    }

    public int getLastSelectedSubtitleIndex() {
        return lastSelectedSubtitleIndex;
    }

    public void setLastSelectedSubtitleIndex(int index) {
        lastSelectedSubtitleIndex = index;
    }
}
