package com.vallenex.itvfusion.tv.yourtv.tv;

import com.vallenex.android.interfaces.PlayMode;

/**
 * Told the way to play an item (live, from the start, catch-up) the user chose.
 */
public interface OnPlayModeSelectedListener {

    void onPlayModeSelected(PlayMode playMode);
}
