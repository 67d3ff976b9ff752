package com.vallenex.android.itvfusion.devices.shared.cast;

import android.content.Context;

import androidx.mediarouter.app.MediaRouteActionProvider;

/**
 * The Cast button's provider. Once a Cast application is connected the button stays shown, even
 * when no route is found any more, so that the session can be ended from it.
 */
public class MediaRouteActionProviderConnectable extends MediaRouteActionProvider {

    private boolean connected;

    public MediaRouteActionProviderConnectable(Context context) {
        super(context);
    }

    public void onApplicationConnected() {
        connected = true;
        refreshVisibility();
    }

    @Override
    public boolean isVisible() {
        return connected || super.isVisible();
    }
}
