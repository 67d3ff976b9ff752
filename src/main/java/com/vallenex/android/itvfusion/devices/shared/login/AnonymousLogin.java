/*
 * Logs in as soon as the view is requested, using a server address from resources with empty
 * username and password, and passes the data to the hosting SharedLogin activity's edgeLogin. When
 * the result comes back with at least one account, it asks the activity to show the main login
 * dialog. A click on the login button hides the soft keyboard and runs the same login again.
 */
package com.vallenex.android.itvfusion.devices.shared.login;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.utils.LoginUtils;

import java.util.List;

public class AnonymousLogin extends AuthFragment implements View.OnClickListener {

    protected List<UserAccountObject> accounts;
    protected String predefinedServer = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // predefinedServer must be filled before login() runs, because getLoginData reads it.
        predefinedServer = getResources().getString(R.string.predefined_server);
        login();
        // Returning null means this fragment puts no view on screen.
        return null;
    }

    @Override
    public void onLoginResult(List<UserAccountObject> accounts) {
        // A null or empty account list is ignored, so no dialog opens.
        if(accounts != null && accounts.size() > 0) {
            ((SharedLogin)getActivity()).showMainLoginDialog();
        }
    }

    @Override
    public ItvSession.LoginData getLoginData() {
        return LoginUtils.generateLoginData(predefinedServer,"", "", requireContext(),
                        getResources().getBoolean(R.bool.support_subaccounts), getResources().getBoolean(R.bool.auto_provision_with_account_id));
    }

    @Override
    protected boolean shouldAutoLogin(Bundle args) {
        boolean autologin = args.getBoolean("auto_login");
        // Reading the flag also resets it to false in args, so a second check on the same bundle
        // returns false.
        args.putBoolean("auto_login", false);
        String serverUrl = args.getString("server_url", "");
        // Example: auto_login true with server_url "" gives false.
        return autologin && !serverUrl.isEmpty();
    }

    @Override
    protected void login() {
        ItvSession.LoginData newLD = getLoginData();
        ((SharedLogin)getActivity()).edgeLogin(newLD);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_button:
                InputMethodManager inm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                login();
                break;
            default:
                break;
        }
    }

}
