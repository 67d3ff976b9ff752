package com.vallenex.android.backoffice.tv;

import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.utils.async.Promise;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * A named channel list of the lineup (e.g. "Sports"); the all-channels list holds every channel.
 */
public class ChannelListObject {

    private final String mName;
    private final boolean mAllChannels;
    private final List<Integer> mChannelIds;
    private final Promise<TvChannel[]> mChannels;

    ChannelListObject(final EpgDataManager epg, String name, boolean allChannels, List<Integer> channelIds) {
        mName = name;
        mAllChannels = allChannels;
        mChannelIds = new ArrayList<>(channelIds);
        mChannels = epg.getEdge().getNetwork().makePromise(new Callable<Promise<TvChannel[]>>() {
            @Override
            public Promise<TvChannel[]> call() throws Exception {
                return Promise.forValue(epg.getChannels(mChannelIds));
            }
        });
    }

    public String getName() {
        return mName;
    }

    public boolean isAllChannels() {
        return mAllChannels;
    }

    List<Integer> getChannelIds() {
        return mChannelIds;
    }

    /**
     * The list's channels in list order; the lineup is loaded first if it is not yet.
     */
    public Promise<TvChannel[]> getChannels() {
        return mChannels;
    }

    /**
     * The list a channel stripe shows: the one named like the stripe's title; null when there is
     * no stripe or no such list.
     */
    public static ChannelListObject findChannelListByStripe(Stripe stripe, List<ChannelListObject> channelLists) {
        if (stripe == null) {
            return null;
        }
        for (ChannelListObject list : channelLists) {
            if (list.mName.equalsIgnoreCase(stripe.getTitle())) {
                return list;
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ChannelListObject)) {
            return false;
        }
        ChannelListObject list = (ChannelListObject) other;
        return mName.equals(list.mName) && mAllChannels == list.mAllChannels && mChannelIds.equals(list.mChannelIds);
    }

    @Override
    public int hashCode() {
        return mName.hashCode() * 31 + mChannelIds.hashCode();
    }

    @Override
    public String toString() {
        return "ChannelListObject{" + mName + " " + mChannelIds + "}";
    }
}
