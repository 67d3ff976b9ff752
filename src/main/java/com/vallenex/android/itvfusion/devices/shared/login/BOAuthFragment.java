/*
 * Checks the login data from the subclass's getLoginData and passes it to the SharedLogin
 * activity's edgeLogin only if every check passes. The checks run in order: address, username,
 * email format of the username, then password. The first one that fails shows an information
 * dialog and stops the login. Every error also sets setBackAnonLogin(true) on the activity before
 * the dialog appears. Auto login needs the auto_login flag plus a non-empty server URL, username
 * and password in the arguments.
 */
package com.vallenex.android.itvfusion.devices.shared.login;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.itvfusion.R;

public abstract class BOAuthFragment extends AuthFragment{

    /**
     * Replaced with a new editor of the session preferences on every login attempt; nothing in
     * this class writes through it.
     */
    public SharedPreferences.Editor editor;

    /**
     * When true, login clears the cached smart highlight preferences before calling edgeLogin.
     */
    protected boolean shouldCleanSmartHighlights = false;

    @Override
    protected void login() {
        // The no-argument login skips the password check.
        login(false, true);
    }

    protected void login(boolean checkPassword, boolean freshlogin) {
        ItvSession.LoginData loginData = getLoginData();
        editor = ItvSession.getInstance().getPreferences().edit();
        if (TextUtils.isEmpty(loginData.address)) {
            showServerEmptyError();
            return;
        }
        if (TextUtils.isEmpty(loginData.username)) {
            showUsernameError();
            return;
        }
        // The email format check runs only when the validate_username_as_email resource is true
        // and this instance is a UserPassAuthFragment.
        if (getResources().getBoolean(R.bool.validate_username_as_email) && !Patterns.EMAIL_ADDRESS.matcher(loginData.username).matches()
            && this instanceof UserPassAuthFragment) {
            showInvalidEmailUsernameError();
            return;
        }
        // An empty password is rejected only when checkPassword is true.
        if (checkPassword && TextUtils.isEmpty(loginData.password)) {
            showPasswordError();
            return;
        }
        // Clear cached smart highlights when requested
        if (shouldCleanSmartHighlights) {
            ItvSession.getInstance().cleanSmartHighlightsPreferences();
        }
        ((SharedLogin)getActivity()).edgeLogin(loginData);
    }

    private void  showServerEmptyError() {
        showError(R.string.login_alert_server_not_provided_msg);
    }
    private void showInvalidEmailUsernameError() { showError(R.string.validate_username_as_email_error); }
    private void showUsernameError() {
        // The message depends on the default_username_type resource: any type other than UNDEFINED
        // picks the external account message, and UNDEFINED picks the account id message.
        showError((SessionDataManager.UsernameType.getByValue(getResources().getString(R.string.default_username_type)) != SessionDataManager.UsernameType.UNDEFINED) ?
                R.string.login_alert_ext_acc_not_provided_msg :
                R.string.login_alert_account_id_not_provided_msg);
    }
    private void  showPasswordError() {
        showError(R.string.login_alert_password_not_provided_msg);
    }
    private void showError(int messageId) {
        ((SharedLogin)getActivity()).setBackAnonLogin(true);
        MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(getActivity(), R.style.ThemeOverlay_App_MaterialAlertDialog)
                .setTitle(R.string.information)
                .setMessage(messageId)
                .setPositiveButton(R.string.dismiss, null);
        dialog.show();
    }

    @Override
    protected boolean shouldAutoLogin(Bundle args) {
        boolean autologin = args.getBoolean("auto_login");
        // The flag is reset in args so the same bundle cannot trigger auto login twice.
        args.putBoolean("auto_login",false);
        String serverUrl = args.getString("server_url", "");
        String username = args.getString("username", "");
        String password = args.getString("password", "");

        // All four values are required. For example, auto_login true with server and username set
        // but password "" gives false.
        return autologin && !serverUrl.isEmpty() && !username.isEmpty() && !password.isEmpty();
    }
}
