/*
 * Loads full details for one catalog item on a background thread and adds a trailer or a resume
 * position where they apply. The item's type picks the data manager that loads the details. A VOD
 * asset with a trailer then gets its trailer loaded through the edge manager. A recording that is
 * also playable gets its bookmark, but only when the edge API level is 4 or higher. Each of these
 * extra steps is skipped once the task is cancelled.
 */
package com.vallenex.android.itvfusion.devices.shared.utils;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.ParallelTask;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.TvRecording;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.interfaces.VodAsset;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;

import java.io.IOException;

/**
 * Async task for getting details of video object
 */
public class VideoDetailsTask extends ParallelTask<CommonInfo, Void, VideoDetails> {
    private static final String TAG = "VideoDetailsTask";
    private final ItvEdgeManager edgeManager;

    protected VideoDetailsTask(ItvEdgeManager edgeManager) {
        this.edgeManager = edgeManager;
    }

    @Override
    protected VideoDetails doInBackground(CommonInfo... commonObjs) {
        // Only the first argument is read; any further arguments are ignored.
        CommonInfo commonInfo = commonObjs[0];
        VideoDetails video = null;
        try {
            final AbsDataManager defaultDataManager = commonInfo.getType().getDefaultDataManager();
            video = (VideoDetails) defaultDataManager.get(commonInfo);
            // Cancellation is checked again after the blocking details call. The trailer is
            // attached only to VOD assets, because setTrailerPlayable exists only on that type.
            if (!isCancelled()
                    && null != video
                    && video.hasTrailer()
                    && video instanceof VodAsset) {
                final Playable trailer = (Playable) AbsDataManager.get(video.getTrailer(), edgeManager);
                ((VodAsset) video).setTrailerPlayable(trailer);
            }

            // The position is set through Playable and the bookmark is fetched for TvRecording, so
            // the loaded object must implement both interfaces.
            if (!isCancelled()
                    && ItvEdgeManager.getApiLevel() >= 4
                    && video instanceof TvRecording
                    && video instanceof Playable) {
                TvRecording tvRecording = (TvRecording) video;
                long bookmark = edgeManager.getRecordingsBookmark(tvRecording);
                ((Playable) video).setPosition(bookmark);
            }
        } catch (InstantiationException e) {
            // ignored
        } catch (EdgeCommException | IOException e) {
            ItvLog.e(TAG, "Can't get video details of " + commonInfo, e);
        }
        // When nothing was loaded, including after the ignored InstantiationException or a logged
        // communication failure, the task cancels itself before returning null.
        if (null == video) cancel(true);
        return video;
    }
}
