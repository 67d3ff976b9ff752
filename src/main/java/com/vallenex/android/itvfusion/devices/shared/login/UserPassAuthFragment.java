/*
 * Builds the credentials login form, fills it from the fragment arguments or from the last saved
 * credentials, and starts a login either from the login button or at once when the auto_login
 * preference is set. onCreateView wires the views and listeners and may call login(true, false)
 * immediately. getLoginData supplies the values: while auto_login is true it takes them from the
 * keys and in-memory password that AnonymousLoginFragment.passLoginData stored, then clears them,
 * and otherwise it reads the edit fields. The host activity must implement SharedLogin, because
 * onClick and onLoginResult cast to it.
 */
package com.vallenex.android.itvfusion.devices.shared.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import com.google.android.material.textfield.TextInputLayout;
import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.utils.AppUtils;
import com.vallenex.android.utils.LoginUtils;

import java.util.List;

/**
 * This class handles default login by entering credentials, but has been adjusted to handle automatic login
 */
public class UserPassAuthFragment extends BOAuthFragment implements View.OnClickListener, View.OnFocusChangeListener {

    /**
     * Mirrors the auto_login preference. It is read in onCreateView and again in getLoginData, and
     * AnonymousLoginFragment.passLoginData sets that preference to true.
     */
    boolean autoLogin;
    private Button termsAndConditions;
    private Button forgotCredentials;
    private TextView titleTv;
    private TextView secondaryTitle;
    /**
     * Resolved from the default_username_type string resource. CVA and ETI_TVID switch the
     * username keyboard to email input, COGNITO hides the form and reroutes the login button, and
     * ACCOUNT_ID changes the auto-provision value in getLoginData.
     */
    private SessionDataManager.UsernameType type;
    private TextInputLayout serverInput;
    private TextInputLayout usernameInput;
    private TextInputLayout passwordInput;
    private TextInputLayout deviceInput;
    private AppCompatEditText serverEdit;
    private AppCompatEditText usernameEdit;
    private AppCompatEditText passwordEdit;
    private AppCompatEditText deviceEdit;
    private ScrollView scrollView;
    private Button loginBtn;
    private TextView signUpText;
    private Button registerBtn;
    private Button browseOnlyBtn;
    private TextView forgotUsernamePasswordText;
    /**
     * Preferences editor used by getLoginData to clear the auto-login keys and by the browse
     * button to reset skip_anonymous.
     */
    private SharedPreferences.Editor editor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The theme is set on the inflater's context before inflating, so the login layout
        // resolves its style attributes from that theme.
        inflater.getContext().setTheme(R.style.CustomLoginActivityTheme);
        type = SessionDataManager.UsernameType.getByValue(getString(R.string.default_username_type));

        View view = inflater.inflate(R.layout.login_backoffice, container, false);

        termsAndConditions = view.findViewById(R.id.termsConditions);
        forgotCredentials = view.findViewById(R.id.forgotCredentials);

        loginBtn = view.findViewById(R.id.login_button);

        serverEdit = view.findViewById(R.id.login_server);
        usernameEdit = view.findViewById(R.id.login_user);
        passwordEdit = view.findViewById(R.id.login_pass);
        deviceEdit = view.findViewById(R.id.login_device_name);

        serverInput = view.findViewById(R.id.server);
        usernameInput = view.findViewById(R.id.username);
        passwordInput = view.findViewById(R.id.password);
        deviceInput = view.findViewById(R.id.device);

        scrollView = view.findViewById(R.id.login_scrollview);

        titleTv = view.findViewById(R.id.login_text_title);
        secondaryTitle = view.findViewById(R.id.login_secondary_text);
        String deviceName = "";
        String serverUrl = "";
        String username = "";
        String password = "";

        // The arguments are optional. A key missing from the bundle yields null, which the isEmpty
        // checks below treat the same as an empty username or password.
        Bundle bundle = getArguments();

        if (bundle != null) {
            serverUrl = bundle.getString("server_url");
            username = bundle.getString("username");
            password = bundle.getString("password");
            deviceName = bundle.getString("device_name");
        }

        // An empty or null username or password falls back to the values ItvSession saved, which
        // the login button stores on every non-Cognito click.
        if (TextUtils.isEmpty(username)) {
            username = ItvSession.getInstance().getLastLoggedUsername();
        }

        if (TextUtils.isEmpty(password)) {
            password = ItvSession.getInstance().getLastLoggedPassword();
        }

        serverEdit.setText(serverUrl);
        usernameEdit.setText(username);

        if (type == SessionDataManager.UsernameType.CVA || type == SessionDataManager.UsernameType.ETI_TVID) {
            usernameEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
        }
        signUpText = view.findViewById(R.id.html_txt_sign_up);
        forgotUsernamePasswordText = view.findViewById(R.id.html_txt_forgot_credentials);
        if (signUpText != null && forgotUsernamePasswordText != null) {
            signUpText.setText(Html.fromHtml(getContext().getString(R.string.html_sign_up_new_account)));
            forgotUsernamePasswordText.setText(Html.fromHtml(getContext().getString(R.string.html_login_credentials_recover)));
        }

        passwordEdit.setText(password);
        passwordEdit.setTypeface(Typeface.DEFAULT);

        deviceEdit.setText(deviceName);

        // A non-empty predefined_server resource overrides any server_url argument, because it is
        // applied after that value. It also hides the field so the server cannot be edited.
        String predefinedServer = getResources().getString(R.string.predefined_server);
        if (!predefinedServer.isEmpty()) {
            serverEdit.setText(predefinedServer);
            serverEdit.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(titleTv.getText())) {
                titleTv.setVisibility(View.VISIBLE);
            }
        }

        serverEdit.setOnFocusChangeListener(this);
        usernameEdit.setOnFocusChangeListener(this);
        passwordEdit.setOnFocusChangeListener(this);
        deviceEdit.setOnFocusChangeListener(this);

        view.findViewById(R.id.login_button).setOnClickListener(this);
        registerBtn = view.findViewById(R.id.register_button);
        browseOnlyBtn = view.findViewById(R.id.browse_button);
        registerBtn.setOnClickListener(this);
        browseOnlyBtn.setOnClickListener(this);
        termsAndConditions.setOnClickListener(this);
        forgotCredentials.setOnClickListener(this);

        AppUtils.setDeviceId(getActivity(), (TextView) view.findViewById(R.id.login_device_id));

        if (!TextUtils.isEmpty(getString(R.string.recover_credentials_link))) {
            forgotCredentials.setVisibility(View.VISIBLE);
        }

        if (!TextUtils.isEmpty(getString(R.string.terms_conditions_link))) {
            termsAndConditions.setVisibility(View.VISIBLE);
        }

        // Visibility for register and browse as guest buttons is dependent on existence of the anonymous token
        if (TextUtils.isEmpty(ItvSession.getInstance().getAnonymousToken())) {
            // With an empty or null anonymous token, the title is replaced with the default
            // register text. The secondary title and the register and browse buttons are removed
            // from the layout with GONE.
            titleTv.setText(requireContext().getString(R.string.anlogin_lbl_title_register_default));
            secondaryTitle.setText("");
            registerBtn.setVisibility(View.GONE);
            browseOnlyBtn.setVisibility(View.GONE);
            secondaryTitle.setVisibility(View.GONE);
        }

        //Make form invisible since for cognito only browse button shall be visible.
        if (type == SessionDataManager.UsernameType.COGNITO) {
            serverEdit.setVisibility(View.GONE);
            usernameEdit.setVisibility(View.GONE);
            passwordEdit.setVisibility(View.GONE);
            deviceEdit.setVisibility(View.GONE);
            serverInput.setVisibility(View.GONE);
            usernameInput.setVisibility(View.GONE);
            passwordInput.setVisibility(View.GONE);
            deviceInput.setVisibility(View.GONE);

        }

        // Created before the auto-login call below, because getLoginData writes through this
        // editor.
        editor = ItvSession.getInstance().getPreferences().edit();

        // When the flag is set, the login starts from onCreateView before the form is ever drawn.
        // If getLoginData is asked for values while the flag is still true, it returns the stored
        // values instead of the empty fields.
        autoLogin = ItvSession.getInstance().getPreferences().getBoolean("auto_login", false);
        if (autoLogin) {
            login(true, false);
        }


        final View loginContainer = view.findViewById(R.id.login_container);
        // Until both the container and the root view have a measured height, every pre-draw
        // returns false, which cancels that frame. Once both heights are positive, it stretches
        // the options area at most once and then unregisters itself.
        loginContainer.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {

                if (loginContainer.getHeight() > 0 && view.getHeight() > 0) {
                    if (loginContainer.getHeight() <= view.getHeight()) {

                        // Stretch the options area so the form fills the available height
                        int screenOffset = view.getHeight() - loginContainer.getHeight();
                        View floatingView = loginContainer.findViewById(R.id.login_username_options);

                        ViewGroup.LayoutParams lp = floatingView.getLayoutParams();
                        lp.height = floatingView.getHeight() + screenOffset;
                        floatingView.setLayoutParams(lp);
                    }

                    view.getViewTreeObserver().removeOnPreDrawListener(this);
                }

                // False also cancels the pass in which the new layout params were set, so the next
                // frame is drawn with the stretched height.
                return false;
            }
        });

        return view;
    }

    @Override
    public void onClick(View v) {

        // Register, recover credentials and terms open their URL string resources externally.
        // Login and browse change the login flow.
        switch (v.getId()) {
            case R.id.register_button:
                AppUtils.goToExternalUrl(getActivity(), getString(R.string.register_url), getContext());
                break;

            case R.id.forgotCredentials:
                AppUtils.goToExternalUrl(getActivity(), getString(R.string.recover_credentials_link), getContext());
                break;
            case R.id.termsConditions:
                AppUtils.goToExternalUrl(getActivity(), getString(R.string.terms_conditions_link), getContext());
                break;
            case R.id.login_button:
                //For Cognito dialog change to 3rd party secure login window flow
                if (type == SessionDataManager.UsernameType.COGNITO) {
                    // The Cognito fragment replaces the content of login_flipper without a back
                    // stack entry, so Back does not return to this form.
                    CognitoAuthFragment fragment = new CognitoAuthFragment();
                    requireActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.login_flipper, fragment)
                            .commit();
                } else {
                    // The soft keyboard is closed before the login starts.
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    // This must run before saveLastLoggedCredentials. It compares the typed
                    // username with the previously saved one, and after the save the two would
                    // always match.
                    shouldCleanSmartHighlights(usernameEdit.getText().toString());
                    ItvSession.getInstance().saveLastLoggedCredentials(usernameEdit.getText().toString(), passwordEdit.getText().toString());
                    login(true, false);
                }
                break;
            case R.id.browse_button:
                // Resets skip_anonymous to false before the host shows its main login dialog. This
                // is the opposite value to the one written by AnonymousLoginFragment.passLoginData
                // and by the maybe-later button in AnonymousErrorFragment.
                editor.putBoolean("skip_anonymous", false);
                editor.apply();
                ((SharedLogin) getActivity()).showMainLoginDialog();
                break;

        }
    }

    /**
     * Sets the inherited shouldCleanSmartHighlights flag. Last username "user1" with typed "user2"
     * gives true, and the same name gives false. When no username was ever saved, the flag keeps
     * its previous value.
     */
    private void shouldCleanSmartHighlights(String username) {
        if (ItvSession.getInstance().getLastLoggedUsername() == null) {
            return;
        }

        shouldCleanSmartHighlights = !ItvSession.getInstance().getLastLoggedUsername().equals(username);
    }

    @Override
    public void onLoginResult(List<UserAccountObject> accountList) {
        // A null or empty account list does nothing. Only one or more accounts hand control back
        // to the host's main login dialog.
        if (accountList != null && accountList.size() > 0) {
            ((SharedLogin) getActivity()).showMainLoginDialog();
        }
    }

    @Override
    public ItvSession.LoginData getLoginData() {
        SharedPreferences sp = ItvSession.getInstance().getPreferences();

        String server;
        String username;
        String password;
        String deviceId;

        // The preference is read again instead of the field, so a flag already cleared by an
        // earlier call is seen as false.
        autoLogin = sp.getBoolean("auto_login", false);
        if (autoLogin) {
            server = sp.getString("server_from_anon","");
            username = sp.getString("username_from_anon","");
            password = ItvSession.getInstance().takePasswordFromAnon();
            deviceId = sp.getString("device_from_anon","");
            // The flag and all stored keys are cleared in one apply, so the stored credentials
            // serve a single login and the next call reads the edit fields.
            editor.putBoolean("auto_login", false);
            editor.remove("server_from_anon");
            editor.remove("username_from_anon");
            editor.remove("password_from_anon");
            editor.remove("device_from_anon");
            editor.apply();
        } else {
            server = serverEdit.getText().toString();
            username = usernameEdit.getText().toString();
            password = passwordEdit.getText().toString();
            deviceId = deviceEdit.getText().toString();
        }

        // Auto-provision is true for every type except ACCOUNT_ID. For example, CVA gives true,
        // while ACCOUNT_ID follows autoProvisionWithAccountId.
        boolean autoProvision = type != (SessionDataManager.UsernameType.ACCOUNT_ID) || autoProvisionWithAccountId;

        return new ItvSession.LoginData(server, username, password, deviceId, type, true, autoProvision, subAccountsEnabled, false);
    }

    @Override
    public void onFocusChange(final View v, boolean hasFocus) {
        // hasFocus is ignored, so the helper runs on both gaining and losing focus for any of the
        // four edit fields. Other views never reach it.
        switch (v.getId()) {
            case R.id.login_server:
            case R.id.login_user:
            case R.id.login_pass:
            case R.id.login_device_name: {
                LoginUtils.showLoginBtnOnKeyboardOpen(scrollView, loginBtn);
                break;
            }
        }
    }
}
