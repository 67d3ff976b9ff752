package com.vallenex.android.itvfusion.devices.shared.interfaces;

import com.vallenex.android.interfaces.VideoDetails;

/**
 * The details panel the player shows over the video: emptied when playback changes, filled when
 * the playing item's details arrive.
 */
public interface DetailsOverlay {
    void clear();

    void onDetailsUpdated(VideoDetails details);
}
