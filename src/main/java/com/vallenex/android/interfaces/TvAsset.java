package com.vallenex.android.interfaces;

/**
 * A TV program with video details, episode data, and links to its season and its metadata.
 */
public interface TvAsset extends TvProgram, VideoDetails, Episodic {

    TvAssetUnit getTvAssetUnit();

    void setTvAssetUnit(TvAssetUnit unit);

    @Override
    default String getYear() {
        return getVideoDetailsUnit().getYear();
    }

    default CommonInfo getSeasonObject() {
        return getTvAssetUnit().getSeasonObject();
    }

    default CommonInfo getMetadataObject() {
        return getTvAssetUnit().getMetadataObject();
    }
}
