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
}
