package com.vallenex.android.interfaces;

import android.os.Parcelable;

public interface TvProgramUnit extends Parcelable {

    int getChannelId();

    long getStartDateTime();

    long getEndDateTime();

    int getDuration();

    boolean isCatchupEnabled();

    boolean isRestartEnabled();

    long getExpiresDateTime();

    boolean isRepeat();

    boolean isEpisodic();

    String getSeasonUri();

    String getSeriesUri();

    String getOriginalAirDate();

    String getYear();

    String getProgramId();

    /**
     * The kind of showing the server names, such as a premiere or a live show; "" when unknown.
     */
    String getScheduleType();
}
