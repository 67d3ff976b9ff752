/*
 * Shows every key of LoginUtils.AVATARS in a grid with the incoming avatar preselected, and
 * returns the one picked when Done is pressed. How the choice goes back depends on whether a user
 * account was passed in. With an account, its avatar URL field is changed and saved through the
 * session's users service, and a refresh event is posted on success. Without one, the bare avatar
 * key is posted on the default EventBus and the screen pops itself. Cancel just goes back and
 * drops the pick.
 */
package com.vallenex.android.itvfusion.devices.shared.login.chooser;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;

import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.UserAccountFullInfo;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.databinding.FragmentChooseAvatarBinding;
import com.vallenex.android.itvfusion.devices.shared.adapters.AvatarsAdapter;
import com.vallenex.android.itvfusion.devices.shared.utils.AppUtils;
import com.vallenex.android.itvfusion.devices.shared.utils.BrandedProgressDialog;
import com.vallenex.android.utils.LoginUtils;
import com.vallenex.android.utils.UIUtils;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.android.widget.TextDrawable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ChooseAvatarFragment extends Fragment {

    /**
     * newInstance writes these keys and onCreate reads them, so both sides must use the same
     * strings.
     */
    private static final String ARG_SELECTED_AVATAR = "selectedAvatar";
    private static final String ARG_SELECTED_USER = "selectedUser";

    /**
     * UIUtils.getCharFromHex turns this hex code into a single character, which a TextDrawable
     * then draws as the Done button's icon.
     */
    protected static final String CHECKED_CODE = "e906";

    private FragmentChooseAvatarBinding binding;

    /**
     * onCreateView replaces this with the AVATARS keys. Grid positions index into this list, so it
     * must be the same list that is handed to the adapter.
     */
    private List<String> mListAvatars = Collections.emptyList();
    private AvatarsAdapter avatarsAdapter;
    /**
     * The empty string means no avatar is chosen.
     */
    private String mSelectedAvatar = "";
    /**
     * Null means there is no account to save. Done then hands the key back over EventBus instead
     * of calling the server.
     */
    private UserAccountObject mSelectedUser = null;
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are absent only when the fragment is built without newInstance. In that case
        // the field defaults above stay in place.
        if (getArguments() != null) {
            mSelectedAvatar = getArguments().getString(ARG_SELECTED_AVATAR);
            mSelectedUser = getArguments().getParcelable(ARG_SELECTED_USER);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_choose_avatar, container, false);
        // The grid order follows the map's key iteration order.
        mListAvatars = new ArrayList<>(LoginUtils.AVATARS.keySet());
        // updateAccount shows this dialog, so it must exist before Done can be clicked.
        progressDialog = BrandedProgressDialog.newInstance(getContext());
        progressDialog.setMessage(getString(R.string.updating));
        initAvatarsGridView();
        initDoneButton();
        initCancelButton();
        return binding.getRoot();
    }

    public static ChooseAvatarFragment newInstance(String avatar, UserAccountObject selectedUser) {
        ChooseAvatarFragment fragment = new ChooseAvatarFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SELECTED_AVATAR, avatar);
        args.putParcelable(ARG_SELECTED_USER, selectedUser);
        fragment.setArguments(args);
        return fragment;
    }

    private void initDoneButton() {
        binding.includeButtons.icon.setImageDrawable(new TextDrawable(getContext(), String.valueOf(UIUtils.getCharFromHex(CHECKED_CODE)), R.color.black, R.color.black));
        binding.includeButtons.tvButton1.setAllCaps(true);
        binding.includeButtons.tvButton1.setText(getString(R.string.generic_btn_done));

        binding.includeButtons.llButton1.setOnClickListener(v -> {
            // A click with no adapter or an empty selection is ignored, and the screen stays open.
            if (avatarsAdapter == null || avatarsAdapter.getSelectedAvatar().equals(""))
                return;

            mSelectedAvatar = avatarsAdapter.getSelectedAvatar();

            // With an account, only a changed avatar triggers a save. Picking the avatar the
            // account already has makes the click do nothing.
            if (mSelectedUser != null) {
                if (!mSelectedAvatar.equals(mSelectedUser.getUrlUserAvatar())) {
                    // The old value is kept before it is overwritten, so updateAccount's error
                    // path can restore it.
                    String previousAvatar = mSelectedUser.getUrlUserAvatar();
                    mSelectedUser.setUrlUserAvatar(mSelectedAvatar);
                    updateAccount(mSelectedUser, previousAvatar);
                }
            } else {
                // The key string itself is the event. UsernameFragment's String subscriber,
                // updateAvatar, stores it before this screen pops and that fragment's view is
                // rebuilt.
                EventBus.getDefault().post(mSelectedAvatar);
                getActivity().onBackPressed();
            }
        });
    }

    private void initCancelButton() {
        binding.includeButtons.button2.setText(getString(R.string.generic_btn_cancel));
        binding.includeButtons.button2.setOnClickListener(v -> getActivity().onBackPressed());
    }

    private void initAvatarsGridView() {
        // The adapter and the click handler share mListAvatars, so a clicked position maps
        // straight to a key.
        avatarsAdapter = new AvatarsAdapter(getContext(), mListAvatars);
        avatarsAdapter.setSelectedAvatar(mSelectedAvatar);
        binding.gvAvatars.setAdapter(avatarsAdapter);
        // 4 is the column count assumed by the height calculation below.
        setGridViewHeightBasedOnChildren(binding.gvAvatars, 4);
        binding.gvAvatars.setOnItemClickListener((parent, view, position, id) -> {
            // Only the adapter's highlight changes here. mSelectedAvatar is updated on Done, so
            // Cancel discards the pick.
            avatarsAdapter.setSelectedAvatar(mListAvatars.get(position));
            avatarsAdapter.notifyDataSetChanged();
        });
    }

    /**
     * Sets a fixed grid height of rows times (avatar size plus spacing3). Rows is size / columns
     * rounded up: 6 avatars in 4 columns give 2 rows, and 4 or fewer keep one row.
     */
    public void setGridViewHeightBasedOnChildren(GridView gridView, int columns) {
        ListAdapter listAdapter = gridView.getAdapter();
        if (listAdapter == null) {
            return;
        }

        int size = listAdapter.getCount();
        // Height of a single row: avatar size plus spacing
        int height = (int) getResources().getDimension(R.dimen.avatar_choose_width_height) + ((int) getResources().getDimension(R.dimen.spacing3));

        if (size > columns) {
            int rows = (size + columns - 1) / columns;
            height *= rows;
        }

        ViewGroup.LayoutParams params = gridView.getLayoutParams();
        params.height = height;
        gridView.setLayoutParams(params);
    }

    /**
     * On failure the account gets previousAvatar back, so Done tries the change again.
     */
    private void updateAccount(UserAccountObject account, String previousAvatar) {
        // The dialog stays up until one of the two callbacks dismisses it.
        progressDialog.show();
        ItvSession.getInstance().getUsers().updateAccount(ItvSession.getInstance().getSessionData(), account, true)
                .subscribe(new Promise.UICallback<UserAccountFullInfo>(getActivity()) {
                    @Override
                    protected void onArrival(UserAccountFullInfo result) {
                        progressDialog.dismiss();
                        // The server's returned account info is posted with the tag
                        // "change_avatar" before the screen pops.
                        EventBus.getDefault().post(new EventBusRefreshAccounts(result, "change_avatar"));
                        ChooseAvatarFragment.this.getActivity().onBackPressed();
                    }

                    @Override
                    protected void onError(Exception ex) {
                        account.setUrlUserAvatar(previousAvatar);
                        AppUtils.toastLongMessage(ChooseAvatarFragment.this.getActivity().findViewById(android.R.id.content), R.string.profiles_msg_er_update_avatar);
                        progressDialog.dismiss();
                    }
                });
    }
}
