/*
 * Holds the ChannelType values that TvChannel.getChannelType answers with.
 */
package com.vallenex.android.interfaces;

public interface TvChannelUnit {

    enum ChannelType {
        REGULAR,
        PPV
    }
}
