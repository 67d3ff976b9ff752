package com.vallenex.android.interfaces;

import android.os.Parcelable;

public interface EpisodicUnit extends Parcelable {

    /**
     * Never null; "" when there is none.
     */
    String getEpisodeTitle();

    int getSeasonNumber();

    int getEpisodeNumber();
}
