package com.vallenex.android.interfaces;

import android.os.Parcelable;

public interface VodAssetUnit extends Parcelable {

    /**
     * True when the asset belongs to a series.
     */
    boolean isEpisodic();

    boolean isDownloadAllowed();

    String getSeriesUri();
}
