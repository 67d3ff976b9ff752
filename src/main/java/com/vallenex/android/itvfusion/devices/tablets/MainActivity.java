package com.vallenex.android.itvfusion.devices.tablets;

import android.content.pm.ActivityInfo;
import android.view.View;

import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.views.RemoteControlView;

/**
 * The main screen on tablets: the phone's, but the player has an embedded size beside the
 * content, and the remote control of a set-top box opens over the screen.
 */
public class MainActivity extends com.vallenex.android.itvfusion.devices.phones.MainActivity {

    @Override
    protected boolean isHalfScreenSupported() {
        return true;
    }

    @Override
    protected int getScreenOrientation() {
        return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    }

    /** Opens the remote control of the companion set-top box over the screen. */
    public void showRemoteController() {
        RemoteControlView remote = findViewById(R.id.main_remote_controller);
        remote.setDevice(getCompanionDevice());
        remote.setVisibility(View.VISIBLE);
    }

    public void hideRemoteController() {
        View remote = findViewById(R.id.main_remote_controller);
        if (remote != null) {
            remote.setVisibility(View.GONE);
        }
    }
}
