package com.vallenex.android.itvfusion.devices.phones;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.vallenex.android.ManagerHolder;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.SharedMain;
import com.vallenex.android.itvfusion.devices.shared.fragments.SharedDetailsInfo;
import com.vallenex.android.itvfusion.devices.shared.fragments.SharedFragment;
import com.vallenex.android.itvfusion.devices.shared.players.PlayerManager;
import com.vallenex.android.multiscreen.ItvScreenDevice;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Promise;

import java.util.List;

/**
 * The main screen on phones: held upright, the player plays full screen, and the remote control
 * of a set-top box is a screen of its own (from the drawer).
 */
public class MainActivity extends SharedMain implements SharedFragment.Host {

    private static final String TAG = "MainActivity";

    private final PlayerManager playerManager = new AbsPlayerManager() {
        @Override
        public boolean isHalfScreenSupported() {
            return MainActivity.this.isHalfScreenSupported();
        }
    };

    /** Phones play full screen only; tablets also beside the content. */
    protected boolean isHalfScreenSupported() {
        return false;
    }

    /** Phones are held upright; tablets turn as they like. */
    protected int getScreenOrientation() {
        return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        playerListener = new AbsPlayerListener() {};
        mLastRequestedOrientation = getScreenOrientation();
        setRequestedOrientation(mLastRequestedOrientation);
        super.onCreate(savedInstanceState);
        if (isInvalidAppState()) {
            return;
        }
        if (managers != null) {
            // The login's home is there already: the player and downloads are set up before
            // onResume builds the drawer from them.
            initializationComplete();
            return;
        }
        itvSession.home().subscribe(new Promise.UICallback<ManagerHolder>(this) {
            @Override
            protected void onArrival(ManagerHolder result) {
                initializationComplete();
            }

            @Override
            protected void onError(Exception error) {
                ItvLog.e(TAG, "No home to start from", error);
                release();
            }
        });
    }

    /**
     * Also hands the set-top boxes' commands to this screen's player (at start and on resume).
     */
    @Override
    protected void ensureStbManager() {
        super.ensureStbManager();
        if (StbManager.isInstantiated()) {
            try {
                StbManager.getInstance().setMseCommandListener(playerManager);
            } catch (InstantiationException ignored) {
            }
        }
    }

    @Override
    protected PlayerManager getPlayerManager() {
        return playerManager;
    }

    @Override
    public void showDetails(CommonInfo details, View view) {
        presentFragment(SharedFragment.newInstance(SharedDetailsInfo.class, details).setActionBarTitle(details.getTitle()), null);
    }

    /**
     * Lets the user choose the screen that plays: this one or a set-top box of the account.
     */
    @Override
    public void showMse() {
        final List<ItvScreenDevice> devices;
        try {
            devices = getMseDevices();
        } catch (InstantiationException e) {
            ItvLog.d(TAG, "No multiscreen");
            return;
        }
        CharSequence[] names = new CharSequence[devices.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = devices.get(i).getName();
        }
        new AlertDialog.Builder(getThemedContext())
                .setTitle(R.string.mse_choose_screen)
                .setSingleChoiceItems(names, devices.indexOf(getCompanionDevice()), (dialog, which) -> {
                    setCompanionDevice(devices.get(which));
                    dialog.dismiss();
                })
                .show();
    }

    @Override
    protected Context getThemedContext() {
        ActionBar actionBar = getSupportActionBar();
        return actionBar != null ? actionBar.getThemedContext() : this;
    }
}
