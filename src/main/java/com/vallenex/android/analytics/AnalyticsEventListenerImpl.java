package com.vallenex.android.analytics;

import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.utils.ItvLog;

/**
 * The app's analytics events. There is no analytics service: each event is recorded in the log.
 */
public final class AnalyticsEventListenerImpl {

    private static final String TAG = "Analytics";

    private AnalyticsEventListenerImpl() {
    }

    /**
     * The app was launched; the customer is named when a session is already logged in.
     */
    public static void applicationStarted(ItvSession session) {
        SessionDataManager sessionData = session.getSessionData();
        ItvLog.i(TAG, "applicationStarted" + (sessionData != null ? " customer=" + sessionData.getCustomerId() : ""));
    }
}
