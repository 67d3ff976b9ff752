/*
 * A stand-in for the VisualOn OSMP SDK, which can't be had. Only the members the app calls exist.
 */
package com.visualon.OSMPUtils;

import android.content.Context;
import android.view.SurfaceView;

/**
 * The surface the player is given through setView.
 */
public class voSurfaceView extends SurfaceView {

    public voSurfaceView(Context context) {
        super(context);
    }
}
