/*
 * Loads the Cognito login page from resources into a transparent WebView and attaches a JavaScript
 * bridge named AndroidJSInterface. The page reports back through updateCredentials or onError.
 * Incoming credentials are stored, and login builds LoginData from them and passes it to the
 * SharedLogin activity's edgeLogin. If the session preference cognito_auto_login is set when the
 * view is created, the flag is cleared and login runs at once. In that case it uses the endpoint,
 * token and provider id saved in preferences, and no view is returned. After an error dialog is
 * dismissed, the page is reloaded.
 */
package com.vallenex.android.itvfusion.devices.shared.login;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.login.CognitoAuthJSInterface;
import com.vallenex.android.login.CognitoCredentials;
import com.vallenex.android.login.CustomWebViewClient;
import com.vallenex.android.login.DebugWebChromeClient;

import java.util.List;

public class CognitoAuthFragment extends AuthFragment implements CognitoAuthJSInterface.Listener {

    private WebView myWebView;
    private String mCognitoUrl;
    private SharedPreferences.Editor editor;

    /**
     * Decides where getLoginData takes the endpoint, token and provider id from: the saved
     * preferences when true, the credentials field when false.
     */
    private boolean autoLogin;
    /**
     * Set only by updateCredentials, so the non-auto path in getLoginData needs that callback to
     * have run first.
     */
    private CognitoCredentials credentials;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCognitoUrl = getResources().getString(R.string.login_cognito_url);
    }

    @Override
    protected void login() {
        ItvSession.LoginData loginData = getLoginData();
        ((SharedLogin)getActivity()).edgeLogin(loginData);
    }

    @Override
    public void onLoginResult(List<UserAccountObject> accounts) {
        // A null or empty account list is ignored.
        if(accounts != null && accounts.size() > 0) {
            ((SharedLogin)getActivity()).showMainLoginDialog();
        }
    }

    @Override
    public ItvSession.LoginData getLoginData() {
        Bundle args = null;
        String endPoint;
        String mnToken;
        String mnProviderId;
        FragmentActivity activity = getActivity();
        // Arguments come first from the activity's stored preferences. Fragment arguments are used
        // when the activity is not a SharedLogin or when readStoredPrefs returns null.
        if (activity instanceof SharedLogin) {
            SharedLogin sharedLogin = (SharedLogin) activity;
            args = sharedLogin.readStoredPrefs();
        }
        if (args == null) {
            args = getArguments();
        }
        // Missing preference values become "" here.
        if (autoLogin) {
            endPoint = ItvSession.getInstance().getPreferences().getString("edge_end_point", "");
            mnToken = ItvSession.getInstance().getPreferences().getString("mn_token", "");
            mnProviderId = ItvSession.getInstance().getPreferences().getString("mn_provider_id","");
        } else {
            endPoint = credentials.getMnEdgeEndPoint();
            mnToken = credentials.getMnToken();
            mnProviderId = credentials.getMnProviderId();
        }
        // The device name and remember_me are read from the chosen args bundle, and the username
        // type is always COGNITO.
        return new ItvSession.LoginData(endPoint, mnToken, mnProviderId,
                args.getString("device_name"), SessionDataManager.UsernameType.COGNITO,
                args.getBoolean("remember_me"), autoProvisionWithAccountId, subAccountsEnabled, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.cognito_auth, container, false);
        myWebView = (WebView) view.findViewById(R.id.webview);
        // JavaScript must be enabled for the page to reach the bridge added on the next line.
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.addJavascriptInterface(new CognitoAuthJSInterface(this), "AndroidJSInterface");
        CustomWebViewClient webViewClient = new CustomWebViewClient();
        myWebView.setWebViewClient(webViewClient);
        myWebView.setWebChromeClient(new DebugWebChromeClient());
        myWebView.setBackgroundColor(Color.TRANSPARENT);
        // The WebView starts fully transparent; nothing in this class changes its alpha.
        myWebView.setAlpha(0.f);
        myWebView.loadUrl(mCognitoUrl);

        editor = ItvSession.getInstance().getPreferences().edit();
        autoLogin = ItvSession.getInstance().getPreferences().getBoolean("cognito_auto_login", false);
        // The flag is set back to false before login, so auto login happens once per saved flag.
        if(autoLogin){
            editor.putBoolean("cognito_auto_login",false);
            editor.apply();
            login();
            // The page load has already started, but returning null leaves the fragment without a
            // visible view.
            view = null;
        }
        return view;
    }

    @Override
    protected boolean shouldAutoLogin(Bundle args) { return false; }

    @Override
    public void updateCredentials(CognitoCredentials credentials) {
        // Stored before login() because getLoginData reads it when autoLogin is false.
        this.credentials = credentials;
        login();
    }

    @Override
    public void onError(String error) {
        new AlertDialog.Builder(getContext())
                .setMessage(error)
                .setPositiveButton(R.string.dismiss, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reloads the login page so the user can try again.
                        refresh();
                    }
                }).show();
    }

    public void refresh(){
        myWebView.loadUrl(mCognitoUrl);
    }

}
