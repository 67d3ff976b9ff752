package com.vallenex.android.interfaces;

import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.remotescheduler.RecordingsDataManager_v3;
import com.vallenex.android.utils.async.Promise;

/**
 * A program on a TV channel's schedule. Times are milliseconds since the epoch.
 */
public interface TvProgram extends CommonInfo {

    TvProgramUnit getTvProgramUnit();

    void setTvProgramUnit(TvProgramUnit unit);

    long getStartDateTime();

    long getEndDateTime();

    /**
     * Length in seconds.
     */
    int getDuration();

    boolean isRepeat();

    boolean isEpisodic();

    String getSeasonUri();

    String getSeriesUri();

    String getOriginalAirDate();

    default String getYear() {
        return getTvProgramUnit().getYear();
    }

    default String getProgramId() {
        return getTvProgramUnit().getProgramId();
    }

    /**
     * The program's channel from the session's EPG, or null when there is no EPG or the channel
     * is not in it.
     */
    default String getScheduleType() {
        return getTvProgramUnit().getScheduleType();
    }

    default TvChannel getChannel() {
        EpgDataManager epg = ItvSession.getInstance().getEpg();
        return epg != null ? epg.getChannelWithId(getTvProgramUnit().getChannelId()) : null;
    }

    default boolean isCurrentlyRunning() {
        long now = System.currentTimeMillis();
        return now >= getStartDateTime() && now < getEndDateTime();
    }

    /**
     * When catch-up ends, or 0 when it does not.
     */
    default long getExpiresDateTime() {
        return getTvProgramUnit().getExpiresDateTime();
    }

    default boolean isExpired(long time) {
        long expires = getExpiresDateTime();
        return expires > 0 && time >= expires;
    }

    /**
     * True when the program allows catch-up and it has not expired at time.
     */
    default boolean isCatchupEnabled(long time) {
        return getTvProgramUnit().isCatchupEnabled() && !isExpired(time);
    }

    /**
     * True while the program runs, if it may be restarted from its beginning.
     */
    default boolean isRestartEnabled() {
        return getTvProgramUnit().isRestartEnabled() && isCurrentlyRunning();
    }

    /**
     * The recording task of this program on the account's recording server, or null when it has
     * none; fails when the session has no recordings.
     */
    default Promise<RecordingsDataManager_v3.RecordChunk> getFutureTaskPromise() {
        RecordingsDataManager_v3 recordings = ItvSession.getInstance().getRecordings_v3();
        if (recordings == null) {
            return Promise.forError(new IllegalStateException("No network recordings in this session"));
        }
        return recordings.promiseGetTask(this);
    }
}
