package com.vallenex.android.backoffice;

import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.interfaces.TvChannel;

import org.json.JSONArray;

/**
 * The channels the subscription of a session holds: the lineup the server gives the session.
 */
public final class ChannelPackage {

    private ChannelPackage() {
    }

    /**
     * The channel ids of the logged-in session's lineup ({@code sessionData} is that session's
     * data); empty before the EPG is loaded.
     */
    public static JSONArray getIdList(SessionDataManager sessionData) {
        JSONArray ids = new JSONArray();
        ItvSession session = ItvSession.getInstance();
        EpgDataManager epg = session.getSessionData() == sessionData ? session.getEpg() : null;
        if (epg != null) {
            for (TvChannel channel : epg.getChannelLineup()) {
                ids.put(channel.getChannelId());
            }
        }
        return ids;
    }
}
