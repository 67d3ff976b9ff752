package com.vallenex.android.interfaces;

import android.content.Context;

import com.vallenex.android.utils.UIUtils;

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

    /**
     * Season and episode as the screens show them, e.g. "S1 E3".
     */
    default String getSeasonEpisodeString(Context context) {
        return UIUtils.getSeasonEpisodeString(context, getSeasonNumber(), getEpisodeNumber());
    }
}
