package com.vallenex.android.interfaces;

import java.text.DateFormat;
import java.util.Date;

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

    /**
     * When catch-up of the programme ends, as a short date and time; empty when it does not.
     */
    default String getExpiresDateTimeString() {
        long expires = getExpiresDateTime();
        return expires > 0 ? DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(expires)) : "";
    }
}
