package com.vallenex.itvfusion.tv.yourtv.home;

/**
 * A screen told which of the main (0) and secondary playback views is in front.
 */
public interface MainSecondaryPlaybackIndexListener {

    void onIndexViewChanged(int index);
}
