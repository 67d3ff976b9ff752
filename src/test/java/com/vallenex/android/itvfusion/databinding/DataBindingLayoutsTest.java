/*
 * Inflates three layouts through the data-binding runtime under the app's material theme. For each
 * one it checks that the binding is the generated Impl class and that its fields are the same view
 * instances found by id in the inflated tree. A shared helper runs the same identity checks on the
 * button-row binding that all three layouts include, so the include wiring is checked in one
 * place. The inflater is rebuilt before each test, so no view tree is shared between tests.
 */
package com.vallenex.android.itvfusion.databinding;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;

import androidx.databinding.DataBindingUtil;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.itvfusion.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The profile screens' data-binding layouts, as the build processes them, bind to their binding
 * classes: each binding holds the views of its layout and the binding of the included button row.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ItvFusionApp.class)
public class DataBindingLayoutsTest {

    /**
     * Built anew in setUp, so each test inflates with the themed context.
     */
    private LayoutInflater inflater;

    @Before
    public void setUp() {
        // Wrapping the application context in the theme gives inflated views the theme's
        // attributes, which material components read while they are built.
        inflater = LayoutInflater.from(new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                R.style.CustomMaterialComponentTheme));
    }

    @Test
    public void fragmentUsernameBindsItsViewsAndTheButtonRow() {
        // With no parent and attachToRoot false, getRoot() is the layout's own top view, and
        // findViewById searches only this tree.
        FragmentUsernameBinding binding = DataBindingUtil.inflate(inflater, R.layout.fragment_username, null, false);

        // Confirms that the runtime returned the generated Impl class for this layout.
        assertTrue(binding instanceof FragmentUsernameBindingImpl);
        assertSame(binding.getRoot().findViewById(R.id.tv_title), binding.tvTitle);
        assertSame(binding.getRoot().findViewById(R.id.et_username), binding.etUsername);
        // The bound text field must be the one the text input layout wraps, not merely some view
        // with the same id.
        assertSame(binding.etUsername, binding.tilUsername.getEditText());
        assertSame(binding.getRoot().findViewById(R.id.avatar), binding.avatar);
        // Nesting is checked as well: the avatar must sit directly in the avatar row.
        assertSame(binding.avatar.getParent(), binding.llAvatar);
        // The view found by the include's id must be the included binding's root, which shows the
        // include was bound as a child binding.
        assertButtonRow(binding.includeButtons, binding.getRoot().findViewById(R.id.include_buttons));
    }

    @Test
    public void fragmentChooseAvatarBindsTheGridAndTheButtonRow() {
        FragmentChooseAvatarBinding binding = DataBindingUtil.inflate(inflater, R.layout.fragment_choose_avatar, null, false);

        assertTrue(binding instanceof FragmentChooseAvatarBindingImpl);
        assertSame(binding.getRoot().findViewById(R.id.gv_avatars), binding.gvAvatars);
        assertButtonRow(binding.includeButtons, binding.getRoot().findViewById(R.id.include_buttons));
    }

    @Test
    public void loginListAccountsBindsThroughItsOwnInflate() {
        // Uses the binding class's own static inflate, which chooses the layout itself, instead of
        // DataBindingUtil with a layout id.
        LoginListAccountsBinding binding = LoginListAccountsBinding.inflate(inflater);

        assertTrue(binding instanceof LoginListAccountsBindingImpl);
        assertSame(binding.getRoot().findViewById(R.id.list_accounts), binding.listAccounts);
        assertSame(binding.getRoot().findViewById(R.id.login_device_id), binding.loginDeviceId);
        assertSame(binding.getRoot().findViewById(R.id.login_itv_logo), binding.loginItvLogo);
        assertSame(binding.getRoot().findViewById(R.id.tv_choose_acc), binding.tvChooseAcc);
        assertButtonRow(binding.includeButtons, binding.getRoot().findViewById(R.id.include_buttons));
    }

    /**
     * includedRoot is typed Object so the View from findViewById passes without a cast; assertSame
     * compares identity only.
     */
    private static void assertButtonRow(SwitchUserButtonsBinding buttons, Object includedRoot) {
        assertTrue(buttons instanceof SwitchUserButtonsBindingImpl);
        assertSame(includedRoot, buttons.getRoot());
        assertSame(buttons.getRoot().findViewById(R.id.ll_button1), buttons.llButton1);
        // The icon and the first label are searched under their own row, so a view with the same
        // id elsewhere cannot satisfy the check.
        assertSame(buttons.llButton1.findViewById(R.id.icon), buttons.icon);
        assertSame(buttons.llButton1.findViewById(R.id.tv_button1), buttons.tvButton1);
        assertSame(buttons.getRoot().findViewById(R.id.button2), buttons.button2);
        assertSame(buttons.getRoot().findViewById(R.id.ll_button3), buttons.llButton3);
        assertSame(buttons.llButton3.findViewById(R.id.icon2), buttons.icon2);
        assertSame(buttons.getRoot().findViewById(R.id.switch_user_button_manage_profile), buttons.switchUserButtonManageProfile);
        assertSame(buttons.getRoot().findViewById(R.id.switch_user_button_manage_profile_icon), buttons.switchUserButtonManageProfileIcon);
        assertSame(buttons.getRoot().findViewById(R.id.switch_user_button_manage_profile_text), buttons.switchUserButtonManageProfileText);
    }
}
