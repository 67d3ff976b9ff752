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

    /**
     * Has closed captions.
     */
    default boolean isCC() {
        return getVideoDetailsUnit().isCC();
    }

    default boolean hasTrailer() {
        return !getTrailer().isEmpty();
    }

    /**
     * The address of the trailer; empty when there is none.
     */
    default String getTrailer() {
        return getVideoDetailsUnit().getTrailerUri();
    }
}
