/*
 * Turns a Cast item's uri into an item, then reports to the listener. A failed or empty lookup
 * goes to onDataError. Otherwise onDataReceived gets the item and whether parental control denies
 * it. For a channel, that check uses the programme it has on now. The managers are read from the
 * activity when the runnable runs, not when it is built.
 */
package com.vallenex.android.itvfusion.devices.shared.runnables;

import com.google.android.gms.cast.framework.CastSession;
import com.vallenex.android.AbsDataManager;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.itvfusion.devices.shared.SharedMain;
import com.vallenex.android.itvfusion.devices.shared.cast.interfaces.CastManagerDataListener;
import com.vallenex.android.itvfusion.devices.shared.utils.RecordingsUtils;
import com.vallenex.android.utils.ItvLog;

/**
 * Looks up the item a Cast receiver plays and checks it against parental control, off the main
 * thread: recordings among the memorized ones, the rest from the edge server; a channel by the
 * program it has on now when the guide knows it. The outcome goes to the listener, unless the
 * session has ended meanwhile.
 */
public class CastParentalCheckRunnable implements Runnable {

    private static final String TAG = "CastParentalCheckRunnable";

    private final SharedMain activity;
    private final ExternalSourceType type;
    private final String uri;
    private final CastManagerDataListener listener;
    private final CastSession castSession;

    public CastParentalCheckRunnable(SharedMain activity, ExternalSourceType type, String uri,
                                     CastManagerDataListener listener, CastSession castSession) {
        this.activity = activity;
        this.type = type;
        this.uri = uri;
        this.listener = listener;
        this.castSession = castSession;
    }

    @Override
    public void run() {
        ManagerHolder managers = activity.getManagers();
        CommonInfo info;
        try {
            // A non-BACKOFFICE type, with the recordings manager present, is looked up among
            // memorized recordings by the type's name. A null type, BACKOFFICE, or no recordings
            // manager falls back to the edge lookup.
            if (type != null && type != ExternalSourceType.BACKOFFICE && managers.recordings_v3 != null) {
                info = RecordingsUtils.getMemorizedObject(uri, type.name(), managers.recordings_v3);
            } else {
                info = AbsDataManager.get(uri, managers.edge);
            }
            // A null result is thrown so it takes the same error path as a failed lookup.
            if (info == null) {
                throw new IllegalStateException("No item " + uri);
            }
        } catch (Exception e) {
            ItvLog.w(TAG, "Cast item " + uri + " not found: " + e);
            listener.onDataError(e);
            return;
        }
        // The listener always gets info itself, but the restriction is judged on checked. That is
        // the channel's current programme when the guide has one, else info.
        CommonInfo checked = info;
        if (info instanceof TvChannel && managers.epg != null) {
            try {
                TvProgram program = managers.epg.getCurrentScheduledProgram((TvChannel) info);
                if (program != null) {
                    checked = program;
                }
            } catch (EpgDataManager.EpgNotCollectedException e) {
                ItvLog.d(TAG, "No guide for " + uri + ", the channel is checked");
            }
        }
        // A session that ended during the lookup gets no callback, neither data nor error.
        if (castSession != null && castSession.isDisconnected()) {
            return;
        }
        // The flag passed is true when the permissions deny the checked item.
        listener.onDataReceived(info, !managers.parental.getPermissions(checked.getParentallyRestrictedUnit()).isAllowed());
    }
}
