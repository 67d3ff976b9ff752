package com.vallenex.android;

import android.text.TextUtils;

import com.vallenex.android.utils.ItvLog;

/**
 * Keeps the screens in step with the services the account pays for. The session's services
 * fingerprint is recorded at start; when an account resync brings a different one, the UI is
 * rebuilt: at once when the user is not watching, after the user agrees when the server asked for
 * the resync, or later (pending) while something plays.
 */
public class UxByService {

    private static final String TAG = "UxByService";

    private static UxByService instance;

    /** What made the resync that is being handled. */
    public enum UxByServiceTrigger {
        /** Nothing, or the app itself (start, resume). */
        UX_BY_SERVICE_TRIGGER_NONE,
        /** A resync command from the server. */
        UX_BY_SERVICE_TRIGGER_RESYNC
    }

    /**
     * The screen that rebuilds itself for changed services.
     */
    public interface ResyncContext {
        /** Asks the user to confirm the update; confirming calls {@link #updateNow(boolean)}. */
        void selectOkayBeforeUpdate();

        /** Rebuilds the UI; {@code verbose} tells the user why. */
        void refreshUi(boolean verbose);

        /** Tells the user about {@code events} changes. */
        void showToast(int resId, int events);

        /** Something plays, so the update waits. */
        boolean isPlaybackActive();
    }

    /** The fingerprint the UI is built for. */
    private String appliedFingerprint;
    /** The latest fingerprint from the server. */
    private String servicesFingerprint;
    private UxByServiceTrigger trigger = UxByServiceTrigger.UX_BY_SERVICE_TRIGGER_NONE;
    private boolean pendingNavPanelUpdate;
    private ResyncContext context;

    public static synchronized UxByService getInstance() {
        if (instance == null) {
            instance = new UxByService();
        }
        return instance;
    }

    /**
     * Records the session's services fingerprint; the first one is what the UI is built for.
     */
    public synchronized void setServicesFingerprint(String fingerprint) {
        servicesFingerprint = fingerprint;
        if (appliedFingerprint == null) {
            appliedFingerprint = fingerprint;
        }
    }

    public synchronized void setUiUpdateTrigger(UxByServiceTrigger trigger) {
        this.trigger = trigger;
    }

    /** An update waits for the playback to end. */
    public synchronized boolean isPendingNavPanelUpdate() {
        return pendingNavPanelUpdate;
    }

    /**
     * The account was resynced: rebuilds {@code context}'s UI if the services changed.
     */
    public void onResyncAccountReceived(ResyncContext context) {
        synchronized (this) {
            this.context = context;
            if (TextUtils.equals(appliedFingerprint, servicesFingerprint)) {
                pendingNavPanelUpdate = false;
                return;
            }
            if (context.isPlaybackActive()) {
                ItvLog.d(TAG, "Services changed while playing: update postponed");
                pendingNavPanelUpdate = true;
                return;
            }
            pendingNavPanelUpdate = false;
        }
        if (trigger == UxByServiceTrigger.UX_BY_SERVICE_TRIGGER_RESYNC) {
            context.selectOkayBeforeUpdate();
        } else {
            updateNow(true);
        }
    }

    /**
     * Rebuilds the UI for the latest services.
     */
    public void updateNow(boolean verbose) {
        ResyncContext target;
        synchronized (this) {
            appliedFingerprint = servicesFingerprint;
            pendingNavPanelUpdate = false;
            target = context;
        }
        if (target != null) {
            target.refreshUi(verbose);
        }
    }
}
