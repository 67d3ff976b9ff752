/*
 * Lets the user create a profile or rename one, depending on whether a selected user was passed
 * in. In create mode, an avatar row opens ChooseAvatarFragment on the back stack, and the picked
 * key comes back as a String event on the default EventBus. This fragment stays registered from
 * onStart until onDestroy so it can receive that event. A text watcher validates the name on every
 * edit and sets an error on the input layout, which the confirm buttons check. A successful server
 * call posts an EventBusRefreshAccounts event and pops the screen. Failures show an alert dialog.
 */
package com.vallenex.android.itvfusion.devices.shared.login.chooser;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;

import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.UserAccountFullInfo;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.databinding.FragmentUsernameBinding;
import com.vallenex.android.itvfusion.devices.shared.utils.AppUtils;
import com.vallenex.android.itvfusion.devices.shared.utils.BrandedProgressDialog;
import com.vallenex.android.throwables.EdgeCommError;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.LoginUtils;
import com.vallenex.android.utils.UIUtils;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.android.widget.TextDrawable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class UsernameFragment extends Fragment {

    private final String TAG = getClass().getSimpleName();
    /**
     * newInstance writes these argument keys and onCreate reads them.
     */
    private static final String ARG_PRIMARY_ACCOUNT = "primary";
    private static final String ARG_SELECTED_USER = "selectedUser";
    /**
     * This is the same hex code as ChooseAvatarFragment's CHECKED_CODE. It is drawn as the confirm
     * button's icon.
     */
    private final String CHECKED_CODE = "e906";
    /**
     * This key into LoginUtils.AVATARS is used when no avatar has been chosen yet.
     */
    private final String DEFAULT_AVATAR_KEY = "2";

    /**
     * In create mode, this object is filled with the new profile's fields and sent. Its PIN goes
     * along with the add request.
     */
    private UserAccountObject mPrimaryAccount;
    /**
     * Null selects create mode. Otherwise the screen renames this account.
     */
    private UserAccountObject mSelectedUser = null;
    private FragmentUsernameBinding binding;
    /**
     * Holds an avatar key, set by setDefaultAvatar or by the EventBus subscriber. The field
     * survives while the fragment sits on the back stack, so the view rebuilt on return shows the
     * picked key.
     */
    private String mSelectedAvatar = "";
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mPrimaryAccount = getArguments().getParcelable(ARG_PRIMARY_ACCOUNT);
            mSelectedUser = getArguments().getParcelable(ARG_SELECTED_USER);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The theme is applied to the inflater's context before inflation, so the layout's widgets
        // resolve their attributes from it.
        inflater.getContext().setTheme(R.style.CustomMaterialComponentTheme);
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_username, container, false);
        progressDialog = BrandedProgressDialog.newInstance(getContext());
        progressDialog.setMessage(getString(R.string.updating));

        // In create mode, the title, avatar row and Create button are set up. Otherwise the screen
        // is prefilled for renaming.
        if (mSelectedUser == null) {
            binding.tvTitle.setText(getString(R.string.profiles_lbl_add_page_title));
            initAvatar();
            initCreateUserButton();
        } else {
            binding.tvTitle.setText(getString(R.string.profiles_lbl_update_username_title));
            initEditUsernameButton();
        }

        initCancelButton();
        initUsernameEditTextListener();
        return binding.getRoot();
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs again when the screen returns from the back stack. The check avoids a
        // second register, which EventBus rejects.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering here rather than in onStop keeps the fragment listening while
        // ChooseAvatarFragment replaces it.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    @Subscribe
    public void updateAvatar(String avatar) {
        mSelectedAvatar = avatar;
    }

    public static UsernameFragment newInstance(UserAccountObject primaryAccount, UserAccountObject selectedUser) {
        UsernameFragment fragment = new UsernameFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_PRIMARY_ACCOUNT, primaryAccount);
        args.putParcelable(ARG_SELECTED_USER, selectedUser);
        fragment.setArguments(args);
        return fragment;
    }

    private void initCreateUserButton() {
        binding.includeButtons.icon.setImageDrawable(new TextDrawable(getContext(), String.valueOf(UIUtils.getCharFromHex(CHECKED_CODE)), R.color.black, R.color.black));
        binding.includeButtons.tvButton1.setAllCaps(true);
        binding.includeButtons.tvButton1.setText(getString(R.string.profiles_btn_create_user));

        binding.includeButtons.llButton1.setOnClickListener(v -> {
            String username = binding.etUsername.getText().toString();

            boolean hasErrors = username.isEmpty();
            if (hasErrors) {
                // With an empty name, the dialog shows the creation-failed title and the
                // empty-name message.
                showErrorDialog(R.string.error_username_empty);
            } else if (mPrimaryAccount == null || mSelectedAvatar.equals("") || binding.tilUsername.getError() != null) {
                return;
            } else {
                // This is the same object as mPrimaryAccount, not a copy, so its fields are set in
                // place. addAccount still reads the PIN from mPrimaryAccount.
                UserAccountObject account = mPrimaryAccount;

                account.setRequiresPin(false);
                account.setLoginRequired(false);
                account.setName(username);
                account.setUrlUserAvatar(mSelectedAvatar);

                addAccount(account);
            }
        });
    }

    private void fillUsernameFieldWithSelectedUsername() {
        // This does nothing in create mode.
        if (mSelectedUser != null) {
            binding.etUsername.setText(mSelectedUser.getName());
        }
    }

    private void initEditUsernameButton() {
        fillUsernameFieldWithSelectedUsername();
        binding.includeButtons.icon.setImageDrawable(new TextDrawable(getContext(), String.valueOf(UIUtils.getCharFromHex(CHECKED_CODE)), R.color.black, R.color.black));
        binding.includeButtons.tvButton1.setAllCaps(true);
        binding.includeButtons.tvButton1.setText(getString(R.string.generic_btn_done));

        binding.includeButtons.llButton1.setOnClickListener(v -> {
            String username = binding.etUsername.getText().toString();

            if (username.isEmpty()) {
                // Rename failures use the update-failed title instead of the creation title.
                showErrorDialog(R.string.profiles_msg_title_update_failed, R.string.error_username_empty);
            } else if (binding.tilUsername.getError() == null) {
                // The name is set on the selected user object before the request is sent.
                mSelectedUser.setName(username);
                updateAccount(mSelectedUser);
            }
        });
    }

    private void initCancelButton() {
        binding.includeButtons.button2.setText(getString(R.string.generic_btn_cancel));
        binding.includeButtons.button2.setOnClickListener(v -> getActivity().onBackPressed());
    }

    private void setDefaultAvatar() {
        mSelectedAvatar = DEFAULT_AVATAR_KEY;
        // AVATARS maps the key to a drawable resource id, which is loaded and shown directly.
        binding.avatar.setImageDrawable(ContextCompat.getDrawable(requireContext(), LoginUtils.AVATARS.get(DEFAULT_AVATAR_KEY)));
    }

    private void initAvatar() {
        // The key is empty on first open. After a pick in ChooseAvatarFragment, the rebuilt view
        // shows the received key through AppUtils.setAvatar.
        if (mSelectedAvatar.equals("")) {
            setDefaultAvatar();
        } else {
            AppUtils.setAvatar(binding.avatar, mSelectedAvatar);
        }

        binding.avatar.setOnClickListener(v -> {
            // A null user makes the picker post the key instead of saving it. Adding the
            // transaction to the back stack lets the picker's Done or Cancel back press return
            // here.
            ChooseAvatarFragment chooseAvatarFragment = ChooseAvatarFragment.newInstance(mSelectedAvatar, null);
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.login_flipper, chooseAvatarFragment, "chooseAvatarFragment")
                    .addToBackStack(null)
                    .commit();
        });

        binding.llAvatar.setVisibility(View.VISIBLE);
    }

    private void addAccount(UserAccountObject account) {
        progressDialog.show();
        // The primary account's PIN is passed along with the new account.
        ItvSession.getInstance().getEdgeManager().addAccountPromise(account, mPrimaryAccount.getPIN())
                .subscribe(new Promise.UICallback<UserAccountFullInfo>(getActivity()) {
                    @Override
                    protected void onArrival(UserAccountFullInfo result) {
                        progressDialog.dismiss();
                        // The screen pops first, then listeners get the server's account info
                        // tagged "create".
                        UsernameFragment.this.getActivity().onBackPressed();
                        EventBus.getDefault().post(new EventBusRefreshAccounts(result, "create"));
                    }

                    @Override
                    protected void onError(Exception ex) {
                        ItvLog.d(UsernameFragment.this.TAG, "error addAccount()", ex);
                        progressDialog.dismiss();
                        // Only an EdgeCommException gets a mapped message. Any other error passes
                        // 0, so showErrorDialog uses its default text.
                        int errorMessage = (ex instanceof EdgeCommException) ? EdgeCommError.getMessageForError(ex) : 0;
                        showErrorDialog(errorMessage);
                    }
                });
    }

    private void initUsernameEditTextListener() {
        binding.etUsername.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The whole current text is revalidated after every edit.
                validateUsername(binding.etUsername.getText().toString());
            }
        });
    }

    private void validateUsername(String username) {
        // Each character is tested alone. The first one that is not an ASCII letter or digit sets
        // the format error and stops the loop. Every valid character before it clears the error.
        // For "ab_c", a and b clear the error, "_" sets it, and c is never checked. "José" fails
        // at é.
        for (int i = 0; i < username.length(); i++) {
            if (!Character.toString(username.charAt(i)).matches("[a-zA-Z0-9]+")) {
                binding.tilUsername.setError(getString(R.string.profiles_msg_er_username_wrong_format));
                break;
            } else {
                binding.tilUsername.setError(null);
            }
        }
    }

    private void showErrorDialog(int message){
        // Single-argument calls come from the create flow, so they get the creation-failed title.
        showErrorDialog(R.string.profiles_msg_title_creation_failed, message);
    }

    private void showErrorDialog(int title, int message) {
        AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
        dialog.setTitle(title);

        // The title picks the fallback message used when no specific one is given.
        boolean titleIsCreation = title == R.string.profiles_msg_title_creation_failed;

        // 0 means no specific message. For example, a rename failing with a non-EdgeComm exception
        // passes the username-taken title and 0, so titleIsCreation is false and the
        // update-username text is shown.
        if (message > 0) {
            dialog.setMessage(getString(message));
        } else {
            dialog.setMessage(getString(titleIsCreation ? R.string.profiles_msg_descrp_creation_failed : R.string.profiles_msg_er_update_username));
        }

        // The neutral button only closes the dialog. No retry is offered.
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.generic_btn_dismiss), (dialog1, which) -> {
            dialog1.dismiss();
        });

        dialog.show();
    }

    private void updateAccount(UserAccountObject account) {
        progressDialog.show();
        ItvSession.getInstance().getUsers().updateAccount(ItvSession.getInstance().getSessionData(), account, true)
                .subscribe(new Promise.UICallback<UserAccountFullInfo>(getActivity()) {
                    @Override
                    protected void onArrival(UserAccountFullInfo result) {
                        progressDialog.dismiss();
                        EventBus.getDefault().post(new EventBusRefreshAccounts(result, "edit_username"));
                        UsernameFragment.this.getActivity().onBackPressed();
                    }

                    @Override
                    protected void onError(Exception ex) {
                        int message = (ex instanceof EdgeCommException) ? EdgeCommError.getMessageForError(ex) : 0;
                        // Every rename failure gets the username-taken title. The message is
                        // mapped only for an EdgeCommException, otherwise it falls back as
                        // described in showErrorDialog.
                        showErrorDialog(R.string.profiles_msg_title_username_taken, message);
                        progressDialog.dismiss();
                    }
                });
    }
}
