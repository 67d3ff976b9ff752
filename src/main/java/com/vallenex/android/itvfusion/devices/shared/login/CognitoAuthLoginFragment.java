/*
 * Shows the Cognito login page in a transparent WebView inside the main screen and hides the back
 * arrow and the action bar. When the page sends credentials through the AndroidJSInterface bridge,
 * the code saves the endpoint, token and provider id in session preferences. It also sets
 * skip_anonymous and cognito_auto_login true and back_anon_login false, then calls logout on
 * SharedMain. These saved values are what CognitoAuthFragment reads when it finds
 * cognito_auto_login set. After an error dialog is dismissed, refresh reloads the page.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.vallenex.android.ItvSession;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.SharedMain;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.fragments.SharedFragment;
import com.vallenex.android.login.CognitoAuthJSInterface;
import com.vallenex.android.login.CognitoCredentials;
import com.vallenex.android.login.CustomWebViewClient;
import com.vallenex.android.login.DebugWebChromeClient;

public class CognitoAuthLoginFragment extends SharedFragment<Object> implements CognitoAuthJSInterface.Listener {
    public static final String TAG = CognitoAuthLoginFragment.class.getSimpleName();
    private WebView myWebView;
    private String mCognitoUrl;
    private SharedPreferences.Editor editor;
    private CognitoCredentials credentials;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCognitoUrl = getResources().getString(R.string.login_cognito_url);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.cognito_auth, container, false);
        myWebView = (WebView) view.findViewById(R.id.webview);
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.addJavascriptInterface(new CognitoAuthJSInterface(this), "AndroidJSInterface");
        CustomWebViewClient webViewClient = new CustomWebViewClient();
        myWebView.setWebViewClient(webViewClient);
        myWebView.setWebChromeClient(new DebugWebChromeClient());
        myWebView.setBackgroundColor(Color.TRANSPARENT);
        myWebView.setAlpha(0.f);
        myWebView.loadUrl(mCognitoUrl);

        // updateCredentials writes through this editor, so it must exist before the page reports
        // credentials.
        editor = ItvSession.getInstance().getPreferences().edit();
        ((SharedMain)requireActivity()).backArrowVisibility(View.GONE);
        return view;
    }

    @Override
    protected View getTitleView(@NonNull ViewGroup container) {
        // No title view is supplied; onCreateView builds the whole layout.
        return null;
    }

    @Override
    protected View getContentView(@NonNull ViewGroup container) {
        return null;
    }

    @Override
    public ItvFragmentType getType() {
        return null;
    }

    @Override
    public void updateCredentials(CognitoCredentials credentials) {
        this.credentials = credentials;
        // cognito_auto_login true makes the next CognitoAuthFragment log in from the saved
        // endpoint, token and provider id.
        editor.putBoolean("skip_anonymous",true);
        editor.putBoolean("cognito_auto_login",true);
        editor.putBoolean("back_anon_login",false);
        editor.putString("edge_end_point", credentials.getMnEdgeEndPoint());
        editor.putString("mn_token", credentials.getMnToken());
        editor.putString("mn_provider_id", credentials.getMnProviderId());
        // apply updates the in-memory preferences at once, so the values are readable when logout
        // runs on the next line.
        editor.apply();
        ((SharedMain)getActivity()).logout();
    }

    @Override
    public void onError(String error) {
        new AlertDialog.Builder(getContext())
                .setMessage(error)
                .setPositiveButton(R.string.dismiss, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        refresh();
                    }
                }).show();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((SharedMain)requireActivity()).hideActionBar();
    }

    @Override
    public void refresh(){
        myWebView.loadUrl(mCognitoUrl);
    }
}
