package com.vallenex.android.interfaces;

/**
 * A video on demand. The defaults answer from its VodAssetUnit.
 */
public interface VodAsset extends VideoDetails {

    VodAssetUnit getVodAssetUnit();

    void setVodAssetUnit(VodAssetUnit unit);

    boolean isEpisodic();

    default boolean isDownloadAllowed() {
        return getVodAssetUnit().isDownloadAllowed();
    }

    default String getSeriesUri() {
        return getVodAssetUnit().getSeriesUri();
    }
}
