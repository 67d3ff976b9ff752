package com.vallenex.android.backoffice.vod;

import android.widget.ImageView;

import androidx.core.util.Pair;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.cachers.ImageRequest;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.Purchasable;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.ImagePromise;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.android.utils.async.SyncAdapter;

import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * The on-demand catalogue: assets, series with their seasons and episodes, trailers, and their
 * purchase.
 */
public class VodDataManager extends AbsDataManager {

    private static final String TAG = "VodDataManager";

    private final ItvEdgeManager mEdge;

    public VodDataManager(ItvEdgeManager edge) {
        mEdge = edge;
    }

    /**
     * The item in full, fetched from its address (blocking). The episodes of a series know their
     * series.
     */
    @Override
    public CommonInfo get(CommonInfo info) throws InstantiationException, EdgeCommException, IOException {
        CommonInfo full;
        try {
            full = (CommonInfo) SyncAdapter.valueOrCause(mEdge.promiseGetInfo(info));
        } catch (InstantiationException | EdgeCommException | IOException | RuntimeException e) {
            throw e;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Interrupted while getting " + info.getUri());
        } catch (Exception e) {
            throw new IOException("Can't get " + info.getUri(), e);
        }
        if (full instanceof ItvVodSeriesObject) {
            ItvVodSeriesObject series = (ItvVodSeriesObject) full;
            for (ItvVodSeasonObject season : series.getSeasonsList()) {
                for (ItvVodAssetObject episode : season.getEpisodeList()) {
                    episode.setSeries(series);
                }
            }
        }
        return full;
    }

    /**
     * Shows the asset's details picture, sized width x height, in view once it is loaded; the
     * view keeps what it shows when there is none.
     */
    public void putThumbnail(final ItvVodAssetObject asset, int width, int height, final ImageView view) {
        new ImagePromise(new ImageRequest.Builder(mEdge, width, height)
                .setCommonInfo(asset)
                .setImageUsage(ImageUsage.DETAILS)
                .setUseDefaultImage(false)).subscribe(new Promise.AbstractCallback<ImagePromise.Result>() {
            @Override
            protected void onArrival(final ImagePromise.Result result) {
                Promise.HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        view.setImageBitmap(result.bitmap);
                    }
                });
            }

            @Override
            protected void onError(Exception error) {
                ItvLog.w(TAG, "no picture for " + asset.getUri(), error);
            }
        });
    }

    /**
     * Buys (rents) the item; the promise gives the item as bought, both as details and as what
     * to play. The screen in front is told of the change.
     */
    public Promise<Pair<VideoDetails, Playable>> getPurchasePromise(final Purchasable item) {
        return mEdge.promisePurchase(item).also(new Promise.Result2Promise<ItvVodAssetObject, Pair<VideoDetails, Playable>>() {
            @Override
            public Promise<Pair<VideoDetails, Playable>> forResult(ItvVodAssetObject bought) {
                notifyDataUpdate(bought, null);
                return Promise.forValue(new Pair<VideoDetails, Playable>(bought, bought));
            }
        });
    }
}
