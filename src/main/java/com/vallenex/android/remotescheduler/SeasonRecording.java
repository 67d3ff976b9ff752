package com.vallenex.android.remotescheduler;

import com.vallenex.android.ManagerHolder;
import com.vallenex.android.interfaces.DetailsPromised;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.utils.async.Promise;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The recordings of one season of a series. Its details are those of its latest recording as the
 * recording server has them; the promise keeps them until its result is forgotten.
 */
public class SeasonRecording implements DetailsPromised {

    private final int mSeasonNumber;
    private final List<RecAsset> mEpisodes;
    private Promise<VideoDetails> mDetailsPromise;

    /**
     * @param episodes the season's recordings, the latest first; not empty
     */
    public SeasonRecording(int seasonNumber, List<RecAsset> episodes) {
        mSeasonNumber = seasonNumber;
        mEpisodes = new ArrayList<>(episodes);
    }

    public int getSeasonNumber() {
        return mSeasonNumber;
    }

    @Override
    public synchronized Promise<VideoDetails> getDetailsPromise(final ManagerHolder holder) {
        if (mDetailsPromise == null) {
            final String id = mEpisodes.get(0).getUri();
            mDetailsPromise = holder.edge.getNetwork().makePromise(new Callable<Promise<VideoDetails>>() {
                @Override
                public Promise<VideoDetails> call() throws Exception {
                    return Promise.<VideoDetails>forValue(holder.edge.getRecording(id));
                }
            });
        }
        return mDetailsPromise;
    }
}
