package com.vallenex.android.itvfusion.devices.shared.players.voplayer;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.vod.BingeObject;
import com.vallenex.android.backoffice.vod.ItvVodAssetObject;
import com.vallenex.android.cachers.ImageManager;
import com.vallenex.android.cachers.ImageRequest;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.players.PlayerListener;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.ImagePromise;
import com.vallenex.android.utils.async.Promise;

import java.util.concurrent.TimeUnit;

/**
 * The next-episode panel shown over the end credits. Unless the user is idle it counts down the
 * time left in the episode and then plays the next one through the listener, as a chained
 * playback; "Play now" does so at once.
 */
public class BingeController {

    private static final String TAG = "BingeController";

    private static final long TICK_MS = 1000;

    private final ConstraintLayout mView;
    private final ImageManager mImageManager;
    private final SessionDataManager mSessionData;
    private final TextView mTitle;
    private final TextView mCountdown;
    private final ImageView mImage;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private HlsPlayer mPlayer;
    private PlayerListener mListener;
    private ItvVodAssetObject mNext;
    private ImagePromise mImagePromise;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            int remaining = getRemainingSeconds();
            // The episode's own end stops the player, so the next one starts in its last second.
            if (remaining <= 1) {
                playNext();
            } else {
                mCountdown.setText(mView.getContext().getString(R.string.binge_starts_in, remaining));
                mHandler.postDelayed(this, TICK_MS);
            }
        }
    };

    public BingeController(ConstraintLayout view, ImageManager imageManager, SessionDataManager sessionData) {
        mView = view;
        mImageManager = imageManager;
        mSessionData = sessionData;
        mTitle = view.findViewById(R.id.binge_title);
        mCountdown = view.findViewById(R.id.binge_countdown);
        mImage = view.findViewById(R.id.binge_image);
        view.findViewById(R.id.binge_play).setOnClickListener(v -> playNext());
        view.findViewById(R.id.binge_close).setOnClickListener(v -> hide(true));
    }

    public void setPlayer(HlsPlayer player, PlayerListener listener) {
        mPlayer = player;
        mListener = listener;
    }

    public boolean isShown() {
        return mView.getVisibility() == View.VISIBLE;
    }

    /**
     * Shows the episode after playable; remainingSec is the time left in playable. An idle user
     * gets no countdown, so nothing plays without them.
     */
    public void showBinge(BingeObject bingeObject, Playable playable, int remainingSec, boolean idle) {
        if (bingeObject == null || bingeObject.next == null) {
            return;
        }
        ItvLog.d(TAG, "next after " + playable.getTitle() + ": " + bingeObject.next.getTitle() + ", " + remainingSec + " s left");
        mNext = bingeObject.next;
        mTitle.setText(mNext.getTitle());
        loadImage();
        mHandler.removeCallbacks(mTick);
        if (idle) {
            mCountdown.setVisibility(View.GONE);
        } else {
            mCountdown.setVisibility(View.VISIBLE);
            mCountdown.setText(mView.getContext().getString(R.string.binge_starts_in, remainingSec));
            mHandler.postDelayed(mTick, TICK_MS);
        }
        mView.setVisibility(View.VISIBLE);
        mView.bringToFront();
    }

    /**
     * Hides the panel and stops its countdown. Returns whether it was shown.
     */
    public boolean hide(boolean animate) {
        mHandler.removeCallbacks(mTick);
        if (mImagePromise != null) {
            mImagePromise.unsubscribe(mView.getContext());
            mImagePromise = null;
        }
        if (!isShown()) {
            return false;
        }
        if (animate) {
            mView.startAnimation(AnimationUtils.loadAnimation(mView.getContext(), android.R.anim.fade_out));
        }
        mView.setVisibility(View.GONE);
        return true;
    }

    /**
     * Seconds left in the episode playing, from the player; the countdown holds while it pauses.
     */
    private int getRemainingSeconds() {
        return (int) (TimeUnit.MILLISECONDS.toSeconds(mPlayer.getDuration()) - mPlayer.getPosition());
    }

    /**
     * Not user-initiated (resetTrickPlayBar false), so the player counts it toward the idle limit.
     */
    private void playNext() {
        ItvVodAssetObject next = mNext;
        hide(false);
        if (next != null && mListener != null) {
            mListener.startPlayback(next, 0, false, false);
        }
    }

    private void loadImage() {
        int width = mImage.getLayoutParams().width;
        int height = mImage.getLayoutParams().height;
        mImage.setImageDrawable(mImageManager.getDefaultDrawable(mNext, null, false, width, height));
        mImagePromise = new ImagePromise(new ImageRequest.Builder(mSessionData.getEdgeManager(), width, height)
                .setCommonInfo(mNext)
                .setUseDefaultImage(true));
        mImagePromise.subscribe(new Promise.UICallback<ImagePromise.Result>((Activity) mView.getContext()) {
            @Override
            protected void onArrival(ImagePromise.Result result) {
                if (result.bitmap != null) {
                    mImage.setImageBitmap(result.bitmap);
                }
            }

            @Override
            protected void onError(Exception error) {
                ItvLog.w(TAG, "No image for the next episode", error);
            }
        });
    }
}
