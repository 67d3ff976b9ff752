package com.vallenex.android;

import com.vallenex.android.backoffice.UserAccountObject;

import java.util.List;

/**
 * A login form: the login screen enables it while no login runs, hands it the accounts a login
 * offers, and takes the login data it was filled with.
 */
public interface LoginListener {

    void setEnabled(boolean enabled);

    /**
     * The accounts the login offers to choose from (null when the login failed).
     */
    void onLoginResult(List<UserAccountObject> accounts);

    ItvSession.LoginData getLoginData();
}
