package com.vallenex.android.interfaces;

/**
 * An episode of a series. The defaults answer from its EpisodicUnit.
 */
public interface Episodic {

    EpisodicUnit getEpisodicUnit();

    void setEpisodicUnit(EpisodicUnit unit);

    default String getEpisodeTitle() {
        return getEpisodicUnit().getEpisodeTitle();
    }

    default int getSeasonNumber() {
        return getEpisodicUnit().getSeasonNumber();
    }

    default int getEpisodeNumber() {
        return getEpisodicUnit().getEpisodeNumber();
    }
}
