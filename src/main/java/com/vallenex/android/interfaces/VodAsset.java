package com.vallenex.android.interfaces;

/**
 * A video on demand. The defaults answer from its VodAssetUnit.
 */
public interface VodAsset extends VideoDetails {

    VodAssetUnit getVodAssetUnit();

    void setVodAssetUnit(VodAssetUnit unit);

    boolean isEpisodic();

    /**
     * The trailer, once fetched, to play from the details screen.
     */
    void setTrailerPlayable(Playable trailer);

    /**
     * The fetched trailer; null before it is fetched or when there is none.
     */
    Playable getTrailerPlayable();

    default boolean isDownloadAllowed() {
        return getVodAssetUnit().isDownloadAllowed();
    }

    default String getSeriesUri() {
        return getVodAssetUnit().getSeriesUri();
    }
}
