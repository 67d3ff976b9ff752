/*
 * Takes a snapshot of a session's managers when it is built: each field is read once from the
 * given session, so a manager the session replaces later is not seen here, and the search manager
 * is built here rather than taken from the session.
 */
package com.vallenex.android;

import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.SearchDataManager;
import com.vallenex.android.backoffice.UsersDataManager;
import com.vallenex.android.backoffice.configurables.ConfigurationsManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.remotescheduler.RecordingsDataManager_v3;

/**
 * The managers of a logged-in session, as the session's home promise hands them out.
 */
public class ManagerHolder {

    public final UsersDataManager users;
    public final SessionDataManager sessionData;
    public final ItvSession.LoginData loginData;
    public final ItvEdgeManager edge;
    public final EpgDataManager epg;
    public final ParentalControlManager parental;
    public final RecordingsDataManager_v3 recordings_v3;
    public final ConfigurationsManager configManager;
    /** Null before login. */
    public final SearchDataManager search;

    /**
     * Only the configuration manager is checked for null; any other manager the session returns as
     * null is stored as null.
     */
    public ManagerHolder(ItvSession session, ItvSession.LoginData loginData) {
        this.users = session.getUsers();
        this.sessionData = session.getSessionData();
        this.loginData = loginData;
        this.edge = session.getEdgeManager();
        this.epg = session.getEpg();
        this.parental = session.getParental();
        this.recordings_v3 = session.getRecordings_v3();
        this.configManager = session.getConfigurationsManager();
        // Search is built from the configuration manager's roots at construction; with no
        // configuration manager it stays null.
        this.search = configManager != null ? new SearchDataManager(configManager.getRoots()) : null;
    }
}
