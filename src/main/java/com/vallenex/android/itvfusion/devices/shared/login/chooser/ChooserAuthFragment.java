/*
 * Shows the accounts stored for the current customer on the login screen, lets the user pick one
 * to log in with, and lets them add, rename, re-avatar or delete accounts. onCreateView loads the
 * accounts from the session's UsersDataManager, or failing that from a JSON array in the
 * arguments, then reads the primary account's PIN and builds the RecyclerView. Row taps go to
 * onItemClick, and each row's more control opens a bottom sheet of actions. Protected actions pass
 * a PIN dialog, then requestAccounts fetches accounts with the chosen user's credentials before
 * this fragment is replaced by an editing fragment or the account is deleted. currentUser and the
 * accounts list are shared by all of these paths, and getLoginData needs currentUser to be set.
 */
package com.vallenex.android.itvfusion.devices.shared.login.chooser;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.util.Pair;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.vallenex.android.ItvSession;
import com.vallenex.android.LoginListener;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.backoffice.UsersDataManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.adapters.ListAccountsRecyclerAdapter;
import com.vallenex.android.itvfusion.devices.shared.login.BOAuthFragment;
import com.vallenex.android.itvfusion.devices.shared.login.SharedLogin;
import com.vallenex.android.itvfusion.devices.shared.utils.AppUtils;
import com.vallenex.android.itvfusion.devices.shared.utils.BrandedProgressDialog;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.LayoutUtils;
import com.vallenex.android.utils.UIUtils;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.android.widget.TextDrawable;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Acts as the LoginListener, so the base login flow hands account lists back through
 * onLoginResult. Also acts as the adapter's ItemClickListener, so row taps arrive in onItemClick.
 */
public class ChooserAuthFragment extends BOAuthFragment implements LoginListener,ListAccountsRecyclerAdapter.ItemClickListener {

    /**
     * Built from getClass(), so a subclass logs under its own simple name.
     */
    private final String TAG = getClass().getSimpleName();

    /**
     * These type strings choose the branch in showAlertDialog and requestAccounts.
     * refreshUsersList also switches on them as EventBusRefreshAccounts.type.
     */
    public static final String CREATE_ACCOUNT_TYPE = "create";
    public static final String EDIT_USERNAME_TYPE = "edit_username";
    public static final String CHANGE_AVATAR_TYPE = "change_avatar";
    public static final String DELETE_ACCOUNT_TYPE = "delete";
    public static final String LOGIN_TYPE = "login";
    /**
     * initRecyclerView hands this same instance to the adapter, so in-place add or remove followed
     * by notifyDataSetChanged updates what is shown. getAccounts replaces the instance, so the
     * adapter must be rebuilt afterwards, which onLoginResult does. Adapter positions index into
     * this list.
     */
    private List<UserAccountObject> accounts;
    private RecyclerView rvListAccounts;
    private View mRootView;
    /**
     * Its account id and password are the credentials getLoginData sends. It stays null until a
     * row is tapped, the last successful login is matched, or a request falls back to the primary
     * account.
     */
    private UserAccountObject currentUser;

    /**
     * Each hex string goes through UIUtils.getCharFromHex to make the single character that a
     * TextDrawable draws as a button or dialog icon.
     */
    private static final String DELETE_CODE = "e90c";
    private static final String EDIT_CODE = "e922";
    private static final String AVATAR_CODE = "e991";
    private static final String PLUS_CODE = "e99A";
    private static final String INFO_CODE = "e900";
    private static final String MANAGE_CODE = "e9e7";

    private ProgressDialog progressDialog;
    /**
     * Copied from the NOT_POP_FROM_BACK_STACK argument in onCreateView, which then resets that
     * argument to false. It controls whether the last user is preselected and whether a single
     * account is logged in automatically.
     */
    private boolean isNotPopFromBackStack = false;
    /**
     * Read from a boolean resource. When it is true, tapping a row logs in at once, even for
     * accounts whose isLoginRequired() is true.
     */
    private boolean disableRequiresPin = false;
    /**
     * The primary account's PIN, filled by getMasterPin. Every PIN dialog accepts it in place of
     * the account's own PIN. Creating and deleting accept only this PIN, and deleteAccount also
     * sends it to the edge manager.
     */
    private String mMasterPin = "";
    /**
     * Set to true on every onStart and passed to ItvSession.requestAccounts.
     * shouldAutoLoginOrRefresh clears it after its own request, so later requests in the same
     * start cycle pass false.
     */
    private boolean mForceRequestAccounts;
    private ListAccountsRecyclerAdapter listAccountsRecyclerAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // The order matters here. Accounts must be loaded before getMasterPin looks up the primary
        // account, and before the recycler and the last-user match read the list.
        mRootView = inflater.inflate(R.layout.login_list_accounts, container, false);
        rvListAccounts = mRootView.findViewById(R.id.list_accounts);
        progressDialog = BrandedProgressDialog.newInstance(getContext());
        getAccounts();
        getMasterPin();
        UserAccountObject lastSuccessfulLoggedUser = null;
        // The argument holds a sub identifier. It is only resolved through UsersDataManager when
        // that manager reports its accounts are available; otherwise the adapter gets null.
        String sub = getArguments().getString("lastSuccessfulLogin", null);
        UsersDataManager usersDataManager = ItvSession.getInstance().getUsers();
        if (sub != null && usersDataManager.areAccountsAvailable()) {
            lastSuccessfulLoggedUser = usersDataManager.getCurrentAccount(sub);
        }
        initRecyclerView(lastSuccessfulLoggedUser);
        isNotPopFromBackStack = getArguments().getBoolean("NOT_POP_FROM_BACK_STACK", false);
        // Only a fresh navigation preselects the last logged user as currentUser. Returning from
        // the back stack keeps whatever currentUser the fragment already held.
        if( isNotPopFromBackStack )
        {
            setLastLoggedUser(lastSuccessfulLoggedUser);
        }
        disableRequiresPin = getResources().getBoolean(R.bool.disable_requires_pin_on_sub_account_selection);
        // Resetting the argument means the view rebuilt on return from an editing fragment sees
        // false. That stops preselection and single-account auto login from running again.
        getArguments().putBoolean("NOT_POP_FROM_BACK_STACK", false); //set back the value to the default one

        initLogOutButton();
        initAddUserButton();
        initLearnMoreButton();
        initEditProfileButton();

        TextView tv = mRootView.findViewById(R.id.login_device_id);
        AppUtils.setDeviceId(getActivity(), tv);

        // All setup above still runs, but when the session data marks an anonymous login the
        // fragment returns no view and nothing is shown.
        return ((SharedLogin) getActivity()).session.getSessionData() != null && ((SharedLogin) getActivity()).session.getSessionData().isAnonymousLogin() ? null : mRootView;
    }

    @Override
    public void onStart() {
        // Each start forces the next account request. The auto-login check only runs when the
        // activity intent carries startedFromInitializer.
        mForceRequestAccounts = true;
        if (getActivity().getIntent().getBooleanExtra("startedFromInitializer", false)) {
            shouldAutoLoginOrRefresh(isNotPopFromBackStack);
        }
        super.onStart();
        // onStart runs on every return to the foreground, so registration is guarded. EventBus
        // rejects registering the same subscriber twice.
        if(!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        // Unregistering in onDestroy rather than onStop keeps events arriving while another
        // fragment replaces this one with a back-stack entry, because such a replace stops the
        // fragment without destroying it.
        if(EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onItemClick(View view, final int position) {
        // The position comes from the adapter, which was built on this same list.
        currentUser = accounts.get(position);
        // Accounts that require login get a PIN dialog checked against their own PIN or the master
        // PIN, and LOGIN_TYPE logs in on success. Other accounts, or any account when
        // disableRequiresPin is set, log in straight away.
        if (currentUser.isLoginRequired() && !disableRequiresPin) {
            showAlertDialog(getContext(), LOGIN_TYPE, -1, R.string.generic_lbl_pin_required, -1, R.string.generic_btn_ok,
                    R.string.account_chooser_pin_hint, currentUser.getPIN());
        } else {
            login(false, true);
        }
    }

    /**
     * Ignored until both the list and the adapter exist. For avatar and username events only a
     * message is shown before the redraw. Events of any type, including unknown ones, end in
     * notifyDataSetChanged.
     */
    @Subscribe
    public void refreshUsersList(EventBusRefreshAccounts eventBusRefreshAccounts) {
        if (accounts != null && listAccountsRecyclerAdapter != null) {

            switch (eventBusRefreshAccounts.type) {
                case CHANGE_AVATAR_TYPE:
                    AppUtils.toastLongMessage(getActivity().findViewById(android.R.id.content), R.string.profiles_msg_cf_update_avatar);
                    break;
                case EDIT_USERNAME_TYPE:
                    AppUtils.toastLongMessage(getActivity().findViewById(android.R.id.content), R.string.profiles_msg_cf_update_username);
                    break;
                case CREATE_ACCOUNT_TYPE:
                    // The new account goes into both the local list and the session's
                    // UsersDataManager. The add button is then re-evaluated because it hides once
                    // six accounts exist.
                    accounts.add(eventBusRefreshAccounts.userAccountFullInfo);
                    ItvSession.getInstance().getUsers().addAccount(eventBusRefreshAccounts.userAccountFullInfo);
                    initAddUserButton();
                    AppUtils.toastLongMessage(getActivity().findViewById(android.R.id.content), R.string.profiles_msg_cf_user_created);
                    break;
            }
            listAccountsRecyclerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * alreadyProceeded receives isNotPopFromBackStack. On a tablet without tablet auto login,
     * after a fresh navigation with a preselected user, the account list is refreshed first with
     * that user's credentials. loginSingleUser then runs whether the request succeeds or fails. In
     * every other case loginSingleUser runs at once.
     */
    private void shouldAutoLoginOrRefresh(boolean alreadyProceeded) {
        if (currentUser != null && alreadyProceeded && isTablet && !isTabletAutoLoginEnabled && getActivity().getIntent().getBooleanExtra("startedFromInitializer", false)) {
            ItvSession.getInstance().requestAccounts(getLoginData(), mForceRequestAccounts).subscribe(new Promise.UICallback<Pair<ItvSession.LoginData, List<UserAccountObject>>>(this) {
                @Override
                protected void onArrival(Pair<ItvSession.LoginData, List<UserAccountObject>> result) {
                    onLoginResult(result.second);
                    loginSingleUser();
                }

                @Override
                protected void onError(Exception error) {
                    loginSingleUser();
                }
            });
            // Cleared as soon as the request is subscribed, so only this first request of the
            // start cycle is forced.
            mForceRequestAccounts = false;
        } else {
            loginSingleUser();
        }
    }


    /**
     * Logs in automatically only when there is exactly one account, the navigation is fresh, and
     * the base auto login will not fire. For example, with one account, NOT_POP_FROM_BACK_STACK
     * true and auto_login false, that account becomes currentUser and login(false, true) runs,
     * unless the session's home is already finished.
     */
    private void loginSingleUser() {
        if (accounts != null && accounts.size() == 1 && isNotPopFromBackStack && !shouldAutoLogin(getArguments())) {
            currentUser = accounts.get(0);
            final ItvSession session = ItvSession.getInstance();
            if (!session.home().isFinished()) {
                login(false, true);
            }
        }
    }

    /**
     * Matches by equals and stops at the first hit. currentUser is left unchanged when the user is
     * null, the list is missing, or nothing matches.
     */
    private void setLastLoggedUser(UserAccountObject lastSuccessfulUser) {
        if (lastSuccessfulUser == null || accounts == null) {
            return;
        }
        for (int i = 0; i < accounts.size(); i++) {
            if (accounts.get(i).equals(lastSuccessfulUser)) {
                currentUser = accounts.get(i);
                break;
            }
        }
    }

    private void getAccounts() {
        // Copying into a new ArrayList lets this fragment add and remove entries without editing
        // the manager's own collection directly.
        accounts = new ArrayList<>(ItvSession.getInstance().getUsers().getAccounts());
        if( accounts.size() == 0 )
        {
            try {
                // The fallback is used only when the session holds no accounts. On a JSONException
                // the error is logged and accounts stays the empty list from above.
                String usrL = getArguments().getString("user_accounts", null);
                accounts = UserAccountObject.parseFromJSONArray(new JSONArray(usrL), true);
            } catch (JSONException e) {
                ItvLog.e(TAG, e.toString());
            }
        }
    }

    @Override
    public void onLoginResult(List<UserAccountObject> result) {
        getAccounts();
        // The list shown and the list read on clicks stay the same one.
        if (listAccountsRecyclerAdapter != null) {
            initRecyclerView(currentUser);
        }
    }

    @Override
    protected void enableChild(View v) {
        v.setEnabled(true);
    }

    @Override
    public ItvSession.LoginData getLoginData() {
        // Stored preferences from a SharedLogin activity take precedence. The fragment arguments
        // are used only when there are none.
        FragmentActivity fragmentActivity = getActivity();
        Bundle data;

        if (fragmentActivity instanceof SharedLogin) {
            data = ((SharedLogin) fragmentActivity).readStoredPrefs();
        } else {
            data = null;
        }

        if( data == null )
        {
            data = getArguments();
        }
        // The account id and password come from currentUser, so it must be non-null before this is
        // called. The username is typed as ACCOUNT_ID.
        return new ItvSession.LoginData(
                data.getString("server_url"),
                currentUser.getAccountId(), currentUser.getPassword(),
                data.getString("device_name"),
                SessionDataManager.UsernameType.ACCOUNT_ID,
                data.getBoolean("remember_me"),
                autoProvisionWithAccountId,
                subAccountsEnabled,
                false);
    }

    @Override
    protected boolean shouldAutoLogin(Bundle arguments) {
        // On a tablet, auto_login is overridden by auto_login_chooser_tablet, which defaults to
        // isTabletAutoLoginEnabled. For example, auto_login true with no tablet argument and the
        // flag false gives false. The result is true only when a user is also selected.
        boolean shouldAutoLogin = arguments.getBoolean("auto_login");
        if (shouldAutoLogin && isTablet) {
            shouldAutoLogin = arguments.getBoolean("auto_login_chooser_tablet", isTabletAutoLoginEnabled);
        }
        return currentUser != null && shouldAutoLogin;
    }

    @Override
    protected void login(boolean forceLogin, boolean skipWelcome) {
        // Clears auto_login so that coming back to this screen does not log in again on its own.
        // The base login starts first, then the activity's account-selection promise is resolved
        // with currentUser.
        getArguments().putBoolean("auto_login", false);
        super.login(forceLogin, skipWelcome);
        ((SharedLogin) getActivity()).getSelectAccountPromise().resolve(Promise.forValue(currentUser));
    }

    /**
     * A title, subtitle or button of -1 means that text is not set. position is -1 for actions
     * that are not tied to a row. correctPin is the expected PIN, and the master PIN is accepted
     * as well.
     */
    private void showAlertDialog(final Context context, final String type, final int position, @StringRes int title,
                                 @StringRes int subtitle, @StringRes int resultButton, final int resultHint,
                                 final String correctPin) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(title);

        final LinearLayout linearLayout = new LinearLayout(context);
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        linearLayout.setPadding(LayoutUtils.dpToPixels(25), LayoutUtils.dpToPixels(15),
                LayoutUtils.dpToPixels(25), LayoutUtils.dpToPixels(15));
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(layoutParams);

        if (subtitle > -1) {
            final AppCompatTextView textView = new AppCompatTextView(context);

            textView.setText(subtitle);

            textView.setPadding(0, 0, 0, LayoutUtils.dpToPixels(15));
            linearLayout.addView(textView);
        }

        final AppCompatEditText input = new AppCompatEditText(context);

        input.setHint(resultHint);
        // The password variation masks the typed characters.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input.setBackgroundDrawable(AppCompatResources.getDrawable(context, R.drawable.dialog_edit_text_background_gray60));
        input.setPadding(LayoutUtils.dpToPixels(15), LayoutUtils.dpToPixels(15),
                LayoutUtils.dpToPixels(15), LayoutUtils.dpToPixels(15));
        linearLayout.addView(input);

        builder.setView(linearLayout);

        // The positive button gets its real listener in the show listener below. A listener set
        // through the builder would dismiss the dialog on every click, even after a wrong PIN.
        builder.setPositiveButton(R.string.generic_btn_ok, null);

        builder.setNegativeButton(R.string.generic_btn_cancel, null);

        final AlertDialog alertDialog = builder.create();

        // Asks for the soft keyboard to stay visible whenever the PIN field gains focus.
        input.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });

        input.requestFocus();

        alertDialog.setOnShowListener(dialogInterface -> {
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(resultButton);
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view-> {
                // For example, with an account PIN of 1234 and a master PIN of 9999, either value
                // passes. For create and delete both comparisons use the master PIN.
                boolean isCorrect = input.getEditableText().toString().equals(correctPin) || input.getEditableText().toString().equals(mMasterPin);
                if(isCorrect)
                {
                    alertDialog.dismiss();
                    // Deleting goes through checkLoggedAccountAndDelete, which may switch
                    // currentUser first. Editing and creating need a fresh account request before
                    // their fragment opens.
                    switch (type)
                    {
                        case CREATE_ACCOUNT_TYPE:
                        case CHANGE_AVATAR_TYPE:
                        case EDIT_USERNAME_TYPE:
                            requestAccounts(position, type);
                            break;
                        case DELETE_ACCOUNT_TYPE:
                            checkLoggedAccountAndDelete(position, DELETE_ACCOUNT_TYPE);
                            break;
                        case LOGIN_TYPE:
                            login(false, true);
                            break;
                    }
                } else {
                    // A wrong PIN keeps the dialog open, shows the wrong-PIN title and hint, and
                    // clears the field for another try.
                    alertDialog.setTitle(R.string.generic_lbl_wrong_pin);
                    input.setHint(R.string.account_chooser_incorrect_pin_hint);
                    input.setText("");
                }
            });
            input.requestFocus();
        });

        // Restores the default hint and clears the text, whether the dialog closes by success or
        // by cancel.
        alertDialog.setOnDismissListener(dialogInterface -> {
            input.setHint(R.string.account_chooser_pin_hint);
            input.setText("");
        });

        alertDialog.show();

        // The background is applied to the dialog's window after show().
        Drawable drawable = AppCompatResources.getDrawable(context, R.drawable.dialog_background);

        alertDialog.getWindow().setBackgroundDrawable(drawable);
    }

    /**
     * Builds the action sheet for the account at position. Each action dismisses the sheet after
     * starting its own dialog or request.
     */
    private void showBottomSheetDialog(int position){
        final BottomSheetDialog dialog = new BottomSheetDialog(getContext());
        dialog. setContentView(R.layout.login_list_accounts_bottom_sheet_dialog);
        dialog.getBehavior().setPeekHeight(1000);

        ConstraintLayout rl = dialog.findViewById(R.id.login_list_accounts_item);

        // Sets the avatar margins from spacing dimensions when the avatar view has margin layout
        // params.
        ViewGroup.MarginLayoutParams buttonLayoutParams = (ViewGroup.MarginLayoutParams) dialog.findViewById(R.id.avatar).getLayoutParams();
        if (buttonLayoutParams != null){
            buttonLayoutParams.setMargins((int) getResources().getDimension(R.dimen.spacing5),
                    (int) getResources().getDimension(R.dimen.spacing3),  (int) getResources().getDimension(R.dimen.spacing5), (int) getResources().getDimension(R.dimen.spacing3));
        }

        ImageView iconAvatar = rl.findViewById(R.id.avatar);

        AppUtils.setAvatar(iconAvatar, accounts.get(position).getUrlUserAvatar());

        TextView name = rl.findViewById(R.id.name);
        name.setText(accounts.get(position).getName());

        ImageView editIcon = dialog.findViewById(R.id.iv_edit);
        Drawable drawableEdit =new TextDrawable(
                getContext(),
                String.valueOf(UIUtils.getCharFromHex(EDIT_CODE)),
                android.R.color.white,
                android.R.color.white);
        editIcon.setImageDrawable(drawableEdit);

        ImageView changeAvatarIcon = dialog.findViewById(R.id.iv_change_avatar);
        Drawable drawableAvatar =new TextDrawable(
                getContext(),
                String.valueOf(UIUtils.getCharFromHex(AVATAR_CODE)),
                android.R.color.white,
                android.R.color.white);
        changeAvatarIcon.setImageDrawable(drawableAvatar);

        dialog. findViewById(R.id.ll_edit_user).setOnClickListener(view->
        {
            // Renaming skips the PIN only for a non-primary account that does not require login.
            // Otherwise a PIN dialog checks that account's PIN or the master PIN.
            if( !accounts.get(position).isPrimaryAcc() && !accounts.get(position).isLoginRequired() )
            {
                requestAccounts(position, EDIT_USERNAME_TYPE);
            } else {
                showAlertDialog(getContext(), EDIT_USERNAME_TYPE, position, R.string.generic_lbl_pin_required, -1, R.string.generic_btn_ok,
                        R.string.account_chooser_pin_hint, accounts.get(position).getPIN());
            }
            dialog.dismiss();
        });

        dialog. findViewById(R.id.ll_change_avatar).setOnClickListener(view ->
        {
            if( !accounts.get(position).isPrimaryAcc() && !accounts.get(position).isLoginRequired() )
            {
                requestAccounts(position, CHANGE_AVATAR_TYPE);
            } else {
                showAlertDialog(getContext(), CHANGE_AVATAR_TYPE, position, R.string.generic_lbl_pin_required, -1, R.string.generic_btn_ok,
                        R.string.account_chooser_pin_hint, accounts.get(position).getPIN());
            }

            dialog.dismiss();
        });

        // if not primary add delete button and its click listener
        if( !accounts.get(position).isPrimaryAcc() ) {
            LinearLayoutCompat ll = dialog.findViewById(R.id.ll_delete_user);
            ImageView trashIcon = dialog.findViewById(R.id.iv_remove_user);
            Drawable drawableDelete =new TextDrawable(
                    getContext(),
                    String.valueOf(UIUtils.getCharFromHex(DELETE_CODE)),
                    android.R.color.white,
                    android.R.color.white);
            trashIcon.setImageDrawable(drawableDelete);
            ll.setOnClickListener(view->
            {
                showAlertDialog(getContext(), DELETE_ACCOUNT_TYPE, position, R.string.profiles_opt_delete_user, R.string.enter_master_pin, R.string.dl_menu_entry_delete, R.string.pin, mMasterPin);

                dialog.dismiss();
            });
            ll.setVisibility(View.VISIBLE);
        }

        dialog.show();
    }

    private void initLogOutButton() {
        ((TextView) mRootView.findViewById(R.id.button2)).setText(getString(R.string.login_btn_log_out));

        mRootView.findViewById(R.id.button2).setOnClickListener(view -> {
            if (getActivity() instanceof SharedLogin) {
                ((SharedLogin) getActivity()).onLogout();
            }
        });
    }

    /**
     * Hidden when the list is missing or already holds six or more accounts. For example, five
     * accounts show the button, and after a create event brings the count to six, the next call
     * hides it. Creating always requires the master PIN.
     */
    private void initAddUserButton() {
        if (accounts == null || accounts.size() >= 6) {
            mRootView.findViewById(R.id.ll_button1).setVisibility(View.GONE);
        } else {
            ((TextView) mRootView.findViewById(R.id.tv_button1)).setText(R.string.profiles_btn_add_user);

            Drawable drawable =new TextDrawable(
                    getContext(),
                    String.valueOf(UIUtils.getCharFromHex(PLUS_CODE)),
                    R.color.black,
                    R.color.black);
            ((ImageView) mRootView.findViewById(R.id.icon)).setImageDrawable(drawable);

            mRootView.findViewById(R.id.ll_button1).setOnClickListener(view ->  showAlertDialog(getContext(), CREATE_ACCOUNT_TYPE, -1, R.string.profiles_btn_create_user, R.string.enter_master_pin, R.string.generic_btn_done,  R.string.pin, mMasterPin));

            mRootView.findViewById(R.id.ll_button1).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only sets the icon. No click handling is attached here.
     */
    private void initLearnMoreButton() {
        Drawable drawable =new TextDrawable(
                getContext(),
                String.valueOf(UIUtils.getCharFromHex(INFO_CODE)),
                R.color.gray_40,
                R.color.gray_40);
        ((ImageView) mRootView.findViewById(R.id.icon2)).setImageDrawable(drawable);
    }

    private void initEditProfileButton() {
        // The manage-profile button is shown only when the feature flag is on and the URL string
        // is non-empty. Otherwise the view keeps the visibility it has in the layout.
        if (!getResources().getBoolean(R.bool.enable_profile_management) ||
                TextUtils.isEmpty(getString(R.string.profile_management_url))) {
            return;
        }

        final View editProfileButton = mRootView.findViewById(R.id.switch_user_button_manage_profile);
        editProfileButton.setVisibility(View.VISIBLE);

        final Drawable drawable = new TextDrawable(
                getContext(),
                String.valueOf(UIUtils.getCharFromHex(MANAGE_CODE)),
                R.color.switch_user_button_manage_profile_text_color,
                R.color.switch_user_button_manage_profile_text_color);
        ((ImageView) mRootView.findViewById(R.id.switch_user_button_manage_profile_icon)).setImageDrawable(drawable);

        editProfileButton.setOnClickListener(view -> requestProfileManagementUrl());
    }

    private void initRecyclerView(UserAccountObject currentUser) {
        // Creates a new adapter on every call, bound to the current accounts instance and marked
        // with the given user.
        listAccountsRecyclerAdapter = new ListAccountsRecyclerAdapter(getActivity(), accounts, currentUser);
        rvListAccounts.setLayoutManager(new LinearLayoutManager(getActivity()));
        listAccountsRecyclerAdapter.setClickListener(ChooserAuthFragment.this);
        listAccountsRecyclerAdapter.setMoreClickListener(view -> {
            // The adapter stores each row's position as an Integer tag on the more view, and that
            // tag selects the sheet's account.
            int pos = (Integer) view.getTag();
            showBottomSheetDialog(pos);
        });
        rvListAccounts.setAdapter(listAccountsRecyclerAdapter);
    }

    /**
     * When no edge manager exists, nothing beyond showing the progress dialog happens. On success,
     * the account is removed from the session's users by the returned id.
     */
    private void deleteAccount(final int position) {
        progressDialog.setMessage(getString(R.string.updating));
        progressDialog.show();

        ItvEdgeManager manager = ItvSession.getInstance().getEdgeManager();
        if( manager != null )
        {
            manager.removeAccountPromise(accounts.get(position).getAccountId(), ItvSession.getInstance().getSessionData().getCustomerId(), mMasterPin).subscribe(new Promise.UICallback<String>(this) {
                @Override
                protected void onArrival(String deletedAccountId) {
                    ItvSession.getInstance().getUsers().removeAccount(deletedAccountId);
                    // The local list entry is removed only when the returned id matches the
                    // account still at position. The image cache is cleared and the session shut
                    // down, and the add button is re-evaluated because the count dropped.
                    if (deletedAccountId.equals(accounts.get(position).getAccountId())) {
                        accounts.remove(accounts.get(position));
                        listAccountsRecyclerAdapter.notifyDataSetChanged();

                        ItvSession.getInstance().getImageManager().clearHardCache();
                        ItvSession.getInstance().shutdown();
                        initAddUserButton();
                        AppUtils.toastLongMessage(getActivity().findViewById(android.R.id.content), R.string.profiles_msg_cf_user_removed);
                    }
                    progressDialog.dismiss();
                }

                @Override
                protected void onError(Exception error) {
                    ItvLog.d(TAG, "error deleteAccount()", error);
                    progressDialog.dismiss();
                    AppUtils.toastLongMessage(getActivity().findViewById(android.R.id.content), R.string.profiles_msg_er_remove_account);
                }
            });
        }
    }

    private void checkLoggedAccountAndDelete(final int position, String type) {
        // The self check runs first and has side effects. Deleting the current user, or having no
        // edge manager, routes through requestAccounts, which signs in before deleting. Otherwise
        // the existing manager deletes directly.
        if (isDeleteItselfAccount(position) || ItvSession.getInstance().getEdgeManager() == null) {
            requestAccounts(position, type);
        } else {
            deleteAccount(position);
        }
    }

    /**
     * When the account at position is currentUser, currentUser switches to the primary account.
     * The image cache is cleared and the session shut down before the caller requests accounts
     * again.
     */
    private boolean isDeleteItselfAccount(final int position) {
        // When the selected user is the one being deleted, fall back to the primary account
        if (currentUser != null && accounts.get(position).getAccountId().equals(currentUser.getAccountId())) {
            currentUser = AppUtils.getPrimaryAccount(accounts);
            ItvSession.getInstance().getImageManager().clearHardCache();
            ItvSession.getInstance().shutdown();
            return true;
        }
        return false;
    }

    private void requestAccounts(final int position, String type) {
        // Without a selected user, log in with the primary account
        if (currentUser == null && accounts != null){
            currentUser = AppUtils.getPrimaryAccount(accounts);
        }

        progressDialog.show();
        progressDialog.setMessage(getString(R.string.ccl_loading));

        // Each fragment replaces this one in R.id.login_flipper with a back-stack entry. Back
        // returns here, where onCreateView sees NOT_POP_FROM_BACK_STACK as false.
        ItvSession.getInstance().requestAccounts(getLoginData(), mForceRequestAccounts).subscribe(new Promise.UICallback<Pair<ItvSession.LoginData, List<UserAccountObject>>>(this) {
            @Override
            protected void onArrival(Pair<ItvSession.LoginData, List<UserAccountObject>> result) {
                UsernameFragment fragment;
                switch (type) {
                    case EDIT_USERNAME_TYPE:
                        // Editing passes the primary account together with the account being
                        // edited. Creating passes null as the second account.
                        fragment = UsernameFragment.newInstance(AppUtils.getPrimaryAccount(accounts), accounts.get(position));
                        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.login_flipper, fragment, "editUserNameFragment").addToBackStack(null).commit();
                        break;
                    case CREATE_ACCOUNT_TYPE:
                        fragment = UsernameFragment.newInstance(AppUtils.getPrimaryAccount(accounts), null);
                        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.login_flipper, fragment, "createAccountFragment").addToBackStack(null).commit();
                        break;
                    case DELETE_ACCOUNT_TYPE:
                        deleteAccount(position);
                        break;
                    case CHANGE_AVATAR_TYPE:
                        ChooseAvatarFragment chooseAvatarFragment = ChooseAvatarFragment.newInstance(accounts.get(position).getUrlUserAvatar(), accounts.get(position));
                        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.login_flipper, chooseAvatarFragment, "chooseAvatarFragment").addToBackStack(null).commit();
                        break;
                }
                progressDialog.dismiss();
            }

            @Override
            protected void onError(Exception error) {
                ItvLog.d(TAG, "error requestAccounts()", error);
                progressDialog.dismiss();
                // The message is chosen by type and shown after the progress dialog closes.
                int errorMessage = 0;
                switch (type) {
                    case EDIT_USERNAME_TYPE:
                        errorMessage = R.string.profiles_msg_er_update_username;
                        break;
                    case CREATE_ACCOUNT_TYPE:
                        errorMessage = R.string.profiles_msg_descrp_creation_failed;
                        break;
                    case DELETE_ACCOUNT_TYPE:
                        errorMessage = R.string.profiles_msg_er_remove_account;
                        break;
                    case CHANGE_AVATAR_TYPE:
                        errorMessage = R.string.profiles_msg_er_update_avatar;
                        break;
                }
                AppUtils.toastLongMessage(getActivity().findViewById(android.R.id.content), errorMessage);
            }
        });
    }

    private void getMasterPin() {
        // Needs accounts to be loaded first. If no primary account is found, the previous master
        // PIN value is kept.
        UserAccountObject userAccountObject = AppUtils.getPrimaryAccount(accounts);
        if (userAccountObject != null) {
            mMasterPin = userAccountObject.getPIN();
        }
    }

    private void requestProfileManagementUrl() {
        // When the session-id flag is on, an existing authorization value is used. Otherwise one
        // is fetched first. With the flag off, the plain URL is opened.
        if (getResources().getBoolean(R.bool.profile_management_use_session_id)) {
            String session = getSessionId();

            if (!TextUtils.isEmpty(session)) {
                loadProfileManagementUrl(session);
            } else {
                requestSessionToken();
            }
        } else {
            loadProfileManagementUrl(null);
        }
    }

    private void requestSessionToken() {
        // Without a selected user, log in with the primary account to get a session token
        if (currentUser == null && accounts != null) {
            currentUser = AppUtils.getPrimaryAccount(accounts);
        }

        progressDialog.setMessage(getString(R.string.ccl_loading));
        progressDialog.show();
        // The page opens either way. Success reads the authorization value from the refreshed
        // session, and failure opens the URL without it.
        ItvSession.getInstance().requestAccounts(getLoginData(), mForceRequestAccounts).subscribe(new Promise.UICallback<Pair<ItvSession.LoginData, List<UserAccountObject>>>(this) {
            @Override
            protected void onArrival(Pair<ItvSession.LoginData, List<UserAccountObject>> result) {
                progressDialog.dismiss();
                String session = getSessionId();
                loadProfileManagementUrl(session);
            }

            @Override
            protected void onError(Exception error) {
                ItvLog.d(TAG, "error requestSessionToken()", error);
                progressDialog.dismiss();
                loadProfileManagementUrl(null);
            }
        });
    }

    private void loadProfileManagementUrl(String session) {
        String url = getString(R.string.profile_management_url);

        // The session value is appended directly after the configured URL, with no separator
        // added. An empty or null value leaves the URL as configured.
        if (!TextUtils.isEmpty(session)) {
            url = getString(R.string.profile_management_url) + session;
        }

        ItvLog.d(TAG, "Edit profile on url: %s", getString(R.string.profile_management_url));

        AppUtils.goToExternalUrl(requireActivity(), url, getContext());
    }

    private String getSessionId() {
        // Returns the Authorization entry of the session result's authorization header. Returns an
        // empty string when there is no edge manager or no session result.
        ItvEdgeManager manager = ItvSession.getInstance().getEdgeManager();
        if (manager == null || manager.getSessionResult() == null) {
            return "";
        }

        return manager.getSessionResult().getAuthorizationHeader().get("Authorization");
    }

    /**
     * Extends the material bottom sheet only to size its window, using bottom_sheet_dialog_width
     * as the width and full height, once the dialog is created.
     */
    public static class BottomSheetDialog extends com.google.android.material.bottomsheet.BottomSheetDialog {

        public BottomSheetDialog(Context context) {
            super(context);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            getWindow().setLayout((int) getContext().getResources().getDimension(R.dimen.bottom_sheet_dialog_width), WindowManager.LayoutParams.MATCH_PARENT);
        }
    }
}
