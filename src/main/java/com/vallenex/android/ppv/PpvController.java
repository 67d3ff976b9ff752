package com.vallenex.android.ppv;

/**
 * Pay-per-view state of the session: whether PPV channels and their content are offered.
 */
public class PpvController {

    private final boolean mPpvEnabled;

    public PpvController(final boolean ppvEnabled) {
        mPpvEnabled = ppvEnabled;
    }

    public boolean isPpvEnabled() {
        return mPpvEnabled;
    }
}
