package com.vallenex.android.backoffice.tv;

import com.vallenex.android.interfaces.TvChannel;

import java.util.ArrayList;
import java.util.List;

/**
 * The session's EPG: its channel lineup.
 */
public class EpgDataManager {

    private final List<TvChannel> mChannels;

    public EpgDataManager(final List<TvChannel> channels) {
        mChannels = new ArrayList<>(channels);
    }

    /**
     * The lineup's channel with the id, or null.
     */
    public TvChannel getChannelWithId(final int channelId) {
        for (TvChannel channel : mChannels) {
            if (channel.getChannelId() == channelId) {
                return channel;
            }
        }
        return null;
    }
}
