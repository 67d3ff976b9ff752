package com.vallenex.android.interfaces;

import android.os.Parcelable;

import com.vallenex.android.constants.ScheduleStatus;

public interface TvRecordingUnit extends Parcelable {

    /**
     * The recording's id on the recording server; it identifies the recording.
     */
    String getRecordingUri();

    String getRecScheduleId();

    String getSeriesId();

    String getAdditionalStatusInfo();

    long getStartDateTime();

    /**
     * Length in seconds.
     */
    int getDuration();

    long getEndDateTime();

    /**
     * Id of the EPG program the recording was made from.
     */
    String getUuid();

    /**
     * Null until the recording's resources were checked.
     */
    ScheduleStatus getStatus();

    void setStatus(ScheduleStatus status);
}
