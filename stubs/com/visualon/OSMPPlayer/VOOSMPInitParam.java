/*
 * A stand-in for the VisualOn OSMP SDK, which can't be had. Only the members the app calls exist.
 */
package com.visualon.OSMPPlayer;

import android.content.Context;

/**
 * What init() needs: the context whose main thread receives the events, and the folder of the
 * native libraries (the stand-in has none to load, so the path is only kept).
 */
public class VOOSMPInitParam {

    private Context context;
    private String libraryPath;

    public void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void setLibraryPath(String libraryPath) {
        this.libraryPath = libraryPath;
    }
}
