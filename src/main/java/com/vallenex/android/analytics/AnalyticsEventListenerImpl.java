package com.vallenex.android.analytics;

import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.offline.DownloadManager;
import com.vallenex.android.utils.ItvLog;

/**
 * The app's analytics events. There is no analytics service: each event is recorded in the log,
 * with the customer it belongs to. While the app is in the background (between {@link #pause()}
 * and {@link #resume()}) the time is not counted as use.
 */
public class AnalyticsEventListenerImpl implements DownloadManager.PurchaseListener {

    private static final String TAG = "Analytics";

    private final String customerId;
    private long resumedAt;

    public AnalyticsEventListenerImpl(String customerId) {
        this.customerId = customerId;
    }

    /**
     * The app was launched; the customer is named when a session is already logged in.
     */
    public static void applicationStarted(ItvSession session) {
        SessionDataManager sessionData = session.getSessionData();
        ItvLog.i(TAG, "applicationStarted" + (sessionData != null ? " customer=" + sessionData.getCustomerId() : ""));
    }

    /**
     * A screen without a tab of its own was shown.
     */
    public static void screenPresented(String screen) {
        ItvLog.i(TAG, "screenPresented " + screen);
    }

    public void onLogin() {
        record("login");
    }

    public void onLogout() {
        record("logout");
    }

    /** A tab (a screen's number, see ItvFragmentType) was entered. */
    public void onTabEnter(int tab) {
        record("tabEnter " + tab);
    }

    public void onTabExit(int tab) {
        record("tabExit " + tab);
    }

    public void onSearch(int tab, String query) {
        record("search tab=" + tab + " query=" + query);
    }

    @Override
    public void onVodPurchase(Playable playable) {
        record("vodPurchase " + describe(playable));
    }

    public void onStartPlayback(Playable playable, CommonInfo details, int playMode) {
        record("startPlayback " + describe(playable) + " details=" + describe(details) + " mode=" + playMode);
    }

    /**
     * {@code completed}: played to its end; {@code position} in seconds.
     */
    public void onStopPlayback(Playable playable, CommonInfo details, int playMode, boolean completed, int position) {
        record("stopPlayback " + describe(playable) + " details=" + describe(details) + " mode=" + playMode
                + " completed=" + completed + " position=" + position);
    }

    /**
     * A trick play: {@code action} 1 rewind, 2 fast forward, 4 pause; {@code position} in seconds.
     */
    public void onTrickplay(Playable playable, CommonInfo details, int playMode, int action, int position) {
        record("trickplay " + describe(playable) + " details=" + describe(details) + " mode=" + playMode
                + " action=" + action + " position=" + position);
    }

    /** The app went to the background. */
    public void pause() {
        if (resumedAt != 0) {
            record("pause after " + (System.currentTimeMillis() - resumedAt) / 1000 + " s");
            resumedAt = 0;
        }
    }

    /** The app came to the foreground. */
    public void resume() {
        resumedAt = System.currentTimeMillis();
        record("resume");
    }

    private void record(String event) {
        ItvLog.i(TAG, event + " customer=" + customerId);
    }

    private static String describe(CommonInfo info) {
        return info == null ? "-" : info.getType() + ":" + info.getContentId();
    }
}
