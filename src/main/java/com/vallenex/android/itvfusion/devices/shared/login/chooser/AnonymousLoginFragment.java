/*
 * Shows the credentials form inside the main activity, passes the entered credentials on to the
 * next login, and ends the current session. On a non-Cognito login click, passLoginData stores
 * server, username, device and two flags in the preferences and the password in ItvSession, and
 * then the host logs out. UserPassAuthFragment later reads and clears those values. The host must
 * be a SharedMain: onCreateView collapses its flipper, onResume disables its action bar elements,
 * and onDestroy reverses both.
 */
package com.vallenex.android.itvfusion.devices.shared.login.chooser;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import com.google.android.material.textfield.TextInputLayout;
import com.vallenex.android.ItvSession;
import com.vallenex.android.LoginListener;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.SharedMain;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.fragments.SharedFragment;
import com.vallenex.android.itvfusion.devices.shared.login.CognitoAuthLoginFragment;
import com.vallenex.android.itvfusion.devices.shared.utils.AppUtils;
import com.vallenex.android.utils.LoginUtils;

import java.util.List;

public class AnonymousLoginFragment extends SharedFragment<Object> implements View.OnClickListener, LoginListener, View.OnFocusChangeListener {

    public static final String TAG = "AnonymousLoginFragment";

    private SharedPreferences.Editor editor;
    private AppCompatEditText serverEdit;
    private AppCompatEditText usernameEdit;
    private AppCompatEditText passwordEdit;
    private AppCompatEditText deviceEdit;
    private TextInputLayout serverInput;
    private TextInputLayout usernameInput;
    private TextInputLayout passwordInput;
    private TextInputLayout deviceInput;
    private SessionDataManager sessionDataManager;
    private String deviceIdValue;
    private int containerViewId;
    private ScrollView scrollView;
    private Button loginBtn;
    private Button forgotCredentials;
    private Button termsAndConditions;
    private SessionDataManager.UsernameType type;
    private TextView signUpText;
    private TextView forgotUsernamePasswordText;

    public AnonymousLoginFragment() {
    }

    public static AnonymousLoginFragment newInstance(SessionDataManager sessionDataManager, String deviceIdValue, int containerViewId) {
        AnonymousLoginFragment loginFragment = new AnonymousLoginFragment();
        loginFragment.sessionDataManager = sessionDataManager;
        loginFragment.deviceIdValue = deviceIdValue;
        loginFragment.containerViewId = containerViewId;
        return loginFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ((SharedMain) requireActivity()).expandFlipper(false);
        // The host's flipper has just been collapsed, and onDestroy expands it again. The theme is
        // set before inflation so the layout resolves its attributes from it.
        inflater.getContext().setTheme(R.style.CustomLoginActivityTheme);
        // Resolved from the default_username_type resource. CVA and ETI_TVID switch the username
        // keyboard to email input, and COGNITO hides the form and reroutes the login button.
        type = SessionDataManager.UsernameType.getByValue(getString(R.string.default_username_type));
        View view = inflater.inflate(R.layout.login_backoffice, container, false);

        View btnLogin = view.findViewById(R.id.login_button);
        btnLogin.setOnClickListener(this);
        view.findViewById(R.id.register_button).setOnClickListener(this);
        view.findViewById(R.id.browse_button).setOnClickListener(this);

        AppUtils.setDeviceId(getActivity(), (TextView) view.findViewById(R.id.login_device_id));

        TextView titleTv = view.findViewById(R.id.login_text_title);

        termsAndConditions = view.findViewById(R.id.termsConditions);
        forgotCredentials = view.findViewById(R.id.forgotCredentials);

        scrollView = view.findViewById(R.id.login_scrollview);

        serverEdit = view.findViewById(R.id.login_server);
        usernameEdit = view.findViewById(R.id.login_user);
        passwordEdit = view.findViewById(R.id.login_pass);
        deviceEdit = view.findViewById(R.id.login_device_name);

        serverInput = view.findViewById(R.id.server);
        usernameInput = view.findViewById(R.id.username);
        passwordInput = view.findViewById(R.id.password);
        deviceInput = view.findViewById(R.id.device);

        loginBtn = view.findViewById(R.id.login_button);

        final Bundle args = this.getArguments();
        // Without arguments the server field starts empty. A bundle that lacks server_url yields
        // null.
        final String serverUrl = (args != null) ? args.getString("server_url") : "";

        serverEdit.setOnFocusChangeListener(this);
        usernameEdit.setOnFocusChangeListener(this);
        passwordEdit.setOnFocusChangeListener(this);
        deviceEdit.setOnFocusChangeListener(this);

        forgotCredentials.setOnClickListener(this);
        termsAndConditions.setOnClickListener(this);

        // Only the device field is pre-filled. The username and password start empty, unlike in
        // UserPassAuthFragment.
        String deviceName = LoginUtils.getDeviceName(getActivity());

        serverEdit.setText(serverUrl);

        // Used by passLoginData, so it must exist before the login button can be clicked.
        editor = ItvSession.getInstance().getPreferences().edit();


        if (type == SessionDataManager.UsernameType.CVA || type == SessionDataManager.UsernameType.ETI_TVID) {
            usernameEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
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

        if (!TextUtils.isEmpty(getString(R.string.recover_credentials_link))) {
            forgotCredentials.setVisibility(View.VISIBLE);
        }

        if (!TextUtils.isEmpty(getString(R.string.terms_conditions_link))) {
            termsAndConditions.setVisibility(View.VISIBLE);
        }

        // Password input types give an EditText a monospace typeface, so resetting it to the
        // default makes the field match the others.
        passwordEdit.setTypeface(Typeface.DEFAULT);

        deviceEdit.setText(deviceName);

        String predefinedServer = getResources().getString(R.string.predefined_server);

        // A non-empty predefined_server resource overrides the server_url argument and hides the
        // field. The title becomes visible only if the layout gives it text.
        if (!predefinedServer.isEmpty()) {
            serverEdit.setText(predefinedServer);
            serverEdit.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(titleTv.getText())) {
                titleTv.setVisibility(View.VISIBLE);
            }
        }

        return view;
    }

    @Override
    public void onResume() {
        // Disables the host's three action bar elements and shows its back arrow each time the
        // fragment resumes. onDestroy restores both.
        super.onResume();
        ((SharedMain) requireActivity()).setActionBarElementsEnabled(false, false, false);
        ((SharedMain) requireActivity()).backArrowVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        // Reverses onCreateView and onResume: it expands the flipper, re-enables the action bar
        // elements and hides the back arrow. requireActivity throws if the fragment is no longer
        // attached.
        super.onDestroy();
        ((SharedMain) requireActivity()).expandFlipper(true);
        ((SharedMain) requireActivity()).setActionBarElementsEnabled(true, true, true);
        ((SharedMain) requireActivity()).backArrowVisibility(View.GONE);
    }

    @Override
    public ItvSession.LoginData getLoginData() {
        // Credentials never leave through this method. They go through passLoginData and the
        // host's logout instead.
        return null;
    }

    @Override
    protected View getTitleView(ViewGroup container) {
        return null;
    }

    @Override
    protected View getContentView(ViewGroup container) {
        return null;
    }

    @Override
    public ItvFragmentType getType() {
        return null;
    }

    @Override
    public void setEnabled(boolean enabled) {

    }

    /**
     * No login runs from this fragment, so there are no results to handle.
     */
    @Override
    public void onLoginResult(List<UserAccountObject> accountList) {

    }

    /**
     * Stores the entered credentials so that the next login runs automatically with them. The
     * password is handed on in memory, not in the preferences.
     */
    public void passLoginData() {


        String server = serverEdit.getText().toString();
        String usernameStr = usernameEdit.getText().toString();
        String password = passwordEdit.getText().toString();
        String deviceId = deviceEdit.getText().toString();

        // skip_anonymous and auto_login are both set to true. UserPassAuthFragment starts a login
        // from onCreateView when it sees auto_login, then reads these _from_anon keys in
        // getLoginData and removes them.
        editor.putBoolean("skip_anonymous", true);
        editor.putBoolean("auto_login", true);
        editor.putString("server_from_anon", server);
        editor.putString("username_from_anon", usernameStr);
        // The password goes to ItvSession instead of the preferences. UserPassAuthFragment gets it
        // back through takePasswordFromAnon.
        ItvSession.getInstance().setPasswordFromAnon(password);
        editor.putString("device_from_anon", deviceId);
        editor.apply();

    }

    @Override
    public void onClick(View v) {

        // Register, recover credentials and terms open their URL string resources externally.
        // Login and browse leave this form.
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
                    // Unlike UserPassAuthFragment, the Cognito fragment replaces
                    // main_fragment_holder and is added to the back stack, so Back returns to this
                    // form.
                    CognitoAuthLoginFragment fragment = new CognitoAuthLoginFragment();
                    requireActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.main_fragment_holder, fragment)
                            .addToBackStack("CognitoAuthLoginFragment")
                            .commit();
                } else {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    // The credentials are stored before logout ends the session, so they are
                    // already in the preferences and ItvSession for the next login.
                    passLoginData();
                    ((SharedMain) requireActivity()).logout();
                }
                break;
            // Stores nothing and asks the host to refresh its UI with refreshUi(false).
            case R.id.browse_button:
                ((SharedMain) getActivity()).refreshUi(false);
                break;

        }

    }

    @Override
    public void onFocusChange(final View v, boolean hasFocus) {
        // hasFocus is ignored, so the helper runs on both gaining and losing focus for any of the
        // four edit fields.
        switch (v.getId()) {
            case R.id.login_server:
            case R.id.login_user:
            case R.id.login_pass:
            case R.id.login_device_name:
                LoginUtils.showLoginBtnOnKeyboardOpen(scrollView, loginBtn);
                break;
        }
    }
}
