package com.vallenex.android.interfaces;

/**
 * An item that shows a channel together with one of its programs (what is on now).
 */
public interface ChannelScheduleCarrier extends CommonInfo {

    TvChannel getChannel();

    /**
     * The program, or null when none is known.
     */
    TvProgram getSchedule();
}
