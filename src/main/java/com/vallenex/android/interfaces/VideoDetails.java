package com.vallenex.android.interfaces;

/**
 * A video with details: year, length, genre and credits.
 */
public interface VideoDetails extends CommonInfo, Genre, Credits {

    VideoDetailsUnit getVideoDetailsUnit();

    void setVideoDetailsUnit(VideoDetailsUnit unit);

    /**
     * Length in seconds.
     */
    int getDuration();

    default String getYear() {
        return getVideoDetailsUnit().getYear();
    }

    default boolean isHd() {
        return getVideoDetailsUnit().isHd();
    }
}
