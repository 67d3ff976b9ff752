package com.vallenex.android.interfaces;

/**
 * A TV channel of the lineup.
 */
public interface TvChannel extends CommonInfo {

    /**
     * The id that programs name in their channelId.
     */
    int getChannelId();

    TvChannelUnit.ChannelType getChannelType();

    /**
     * The number shown to the user, e.g. "101".
     */
    String getChannelNumber();

    String getCallSign();

    /**
     * The channel of {@code item}: the item itself when it is a channel, the channel of a
     * program or of a channel-with-schedule; null otherwise.
     */
    static TvChannel getChannel(CommonInfo item) {
        if (item instanceof TvChannel) {
            return (TvChannel) item;
        } else if (item instanceof ChannelScheduleCarrier) {
            return ((ChannelScheduleCarrier) item).getChannel();
        } else if (item instanceof TvProgram) {
            return ((TvProgram) item).getChannel();
        }
        return null;
    }
}
