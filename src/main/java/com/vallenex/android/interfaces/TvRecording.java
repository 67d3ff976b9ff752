/*
 * A recorded program: getUuid and the status getter and setter pass through to its
 * TvRecordingUnit, while scheduling, the source program and the expiry text are left to
 * implementing classes.
 */
package com.vallenex.android.interfaces;

import com.vallenex.android.constants.ScheduleStatus;
import com.vallenex.android.constants.Task;

/**
 * A recorded TV program.
 */
public interface TvRecording extends TvAsset {

    TvRecordingUnit getTvRecordingUnit();

    void setTvRecordingUnit(TvRecordingUnit unit);

    /**
     * Takes the program the recording was made from.
     */
    void setSchedule(TvProgram program);

    Task isScheduled();

    boolean isTask();

    void scheduleForRecording(Task task);

    /**
     * Redeclared without a body, so this type drops TvAsset's date-formatting default and each
     * implementing class must supply its own.
     */
    String getExpiresDateTimeString();

    default String getUuid() {
        return getTvRecordingUnit().getUuid();
    }

    default ScheduleStatus getStatus() {
        return getTvRecordingUnit().getStatus();
    }

    default void setStatus(ScheduleStatus status) {
        getTvRecordingUnit().setStatus(status);
    }
}
