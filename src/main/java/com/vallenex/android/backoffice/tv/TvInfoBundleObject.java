package com.vallenex.android.backoffice.tv;

import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.VideoDetails;

/**
 * What browsing a TV program gives: the program in full as the server has it now, its channel,
 * and the program as it was browsed.
 */
public class TvInfoBundleObject {

    private VideoDetails mAsset;
    private TvChannel mChannel;
    private TvProgram mProgram;

    public TvInfoBundleObject(VideoDetails asset, TvChannel channel, TvProgram program) {
        set(asset, channel, program);
    }

    public synchronized void set(VideoDetails asset, TvChannel channel, TvProgram program) {
        mAsset = asset;
        mChannel = channel;
        mProgram = program;
    }

    public synchronized VideoDetails getAsset() {
        return mAsset;
    }

    public synchronized TvChannel getChannel() {
        return mChannel;
    }

    public synchronized TvProgram getProgram() {
        return mProgram;
    }
}
