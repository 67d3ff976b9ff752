package com.vallenex.android.itvfusion.devices.shared.login;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.vallenex.android.LoginListener;
import com.vallenex.android.itvfusion.R;

/**
 * Base of the login forms shown in SharedLogin's login_flipper. While attached to a SharedLogin
 * the form is its login listener: the activity enables and disables it around a login and hands
 * it the accounts a login offers. A form with a view logs in by itself when started with
 * arguments that ask for it (shouldAutoLogin); a form without a view starts its login on its own.
 */
public abstract class AuthFragment extends Fragment implements LoginListener {

    protected boolean isTablet;
    protected boolean isTabletAutoLoginEnabled;
    protected boolean autoProvisionWithAccountId;
    protected boolean subAccountsEnabled;

    protected abstract void login();

    protected abstract boolean shouldAutoLogin(Bundle args);

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Resources resources = context.getResources();
        isTablet = resources.getBoolean(R.bool.tablet);
        isTabletAutoLoginEnabled = resources.getBoolean(R.bool.auto_login_tablet);
        autoProvisionWithAccountId = resources.getBoolean(R.bool.auto_provision_with_account_id);
        subAccountsEnabled = resources.getBoolean(R.bool.support_subaccounts);
        if (context instanceof SharedLogin) {
            ((SharedLogin) context).setLoginListener(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getView() != null && getArguments() != null && shouldAutoLogin(getArguments())) {
            login();
        }
    }

    @Override
    public void onDetach() {
        if (getActivity() instanceof SharedLogin) {
            ((SharedLogin) getActivity()).removeLoginListener(this);
        }
        super.onDetach();
    }

    /**
     * Enables or disables every view of the form.
     */
    @Override
    public void setEnabled(boolean enabled) {
        View view = getView();
        if (view instanceof ViewGroup) {
            setEnabled((ViewGroup) view, enabled);
        }
    }

    private void setEnabled(ViewGroup group, boolean enabled) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (enabled) {
                enableChild(child);
            } else {
                child.setEnabled(false);
            }
            if (child instanceof ViewGroup) {
                setEnabled((ViewGroup) child, enabled);
            }
        }
    }

    /**
     * Enables one view of the form again after a login.
     */
    protected void enableChild(View v) {
        v.setEnabled(true);
    }
}
