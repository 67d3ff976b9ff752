package com.vallenex.android;

import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.UsersDataManager;
import com.vallenex.android.backoffice.session.SessionDataManager;

/**
 * The managers of a logged-in session, as the session's home promise hands them out.
 */
public class ManagerHolder {

    public final UsersDataManager users;
    public final SessionDataManager sessionData;
    public final ItvSession.LoginData loginData;
    public final ItvEdgeManager edge;

    public ManagerHolder(ItvSession session, ItvSession.LoginData loginData) {
        this.users = session.getUsers();
        this.sessionData = session.getSessionData();
        this.loginData = loginData;
        this.edge = session.getEdgeManager();
    }
}
