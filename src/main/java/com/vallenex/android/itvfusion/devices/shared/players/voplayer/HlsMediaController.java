/*
 * Builds a bar of playback controls for an HlsPlayer, attaches it to the bottom of the player's
 * parent layout, and routes taps, seek-bar moves and audio or subtitle choices to that player. One
 * Handler runs three timed jobs: it hides the bar 5000 ms after the last interaction, refreshes
 * the seek bar and time labels every second while the bar is shown, and polls the playback
 * position every second to prefetch and then show binge data near the end credits. setHlsPlayer
 * must run before show, hide or any click, because nearly every path reads the player. Each layout
 * change goes through a one-shot pre-draw listener, which sets padding, button visibility and
 * icons for full or half screen.
 */
package com.vallenex.android.itvfusion.devices.shared.players.voplayer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.vod.BingeObject;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.players.MinervaPlayer;
import com.vallenex.android.itvfusion.devices.shared.players.MobilePlayer;
import com.vallenex.android.itvfusion.devices.shared.views.MediaStreamSelector;
import com.vallenex.android.playback.Track;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.UIUtils;
import com.vallenex.android.utils.async.Promise;

import java.util.concurrent.TimeUnit;

/**
 * Listens to its own view tree for pre-draw passes and to both stream selectors for choices and
 * dismissals. Playback state itself is read from the HlsPlayer each time it is needed.
 */
public class HlsMediaController implements ViewTreeObserver.OnPreDrawListener,
        ViewTreeObserver.OnGlobalLayoutListener,
        MediaStreamSelector.OnItemSelectionChangedListener,
        PopupWindow.OnDismissListener, MobilePlayer.MediaController {

    private static final String TAG = "HlsMediaController";

    /**
     * Track type codes passed to addStreams. SUBTITLES and CLOSED_CAPTIONING both fill the
     * subtitles selector, and AUDIO fills the audio selector.
     */
    static final int SUBTITLES = 0;
    private static final int CLOSED_CAPTIONING = 1;
    static final int AUDIO = 2;
    private static final long REQUEST_TIMEOUT_SEC = 60L;
    /**
     * Static, so the value is shared by every controller in the process. It starts as true.
     */
    private static boolean playbackToFront = true;
    private final LinearLayout mHlsMediaController;
    private HlsPlayer mHlsPlayer;
    private boolean shown;

    private RelativeLayout parentView;
    private int videoDuration;
    /**
     * True while the user drags the thumb. During a drag, progress changes only update the time
     * label, and the seek to the final position is sent on release.
     */
    private boolean seekBarLocked;

    private LinearLayout seekBarRow;
    private final ImageView pauseResumeButton;
    private final ImageView stopButton;
    private final ImageView ffButton;
    private final ImageView fullscreenButton;
    private final ImageView audioButton;
    private final ImageView subtitlesButton;
    private final SeekBar seekBar;
    private final ImageView infoButton;
    /**
     * Pixel sizes from resources. They size both selector popups and place them above the bar.
     */
    private final int selectorWidth;
    private final int selectorHeight;
    private MediaStreamSelector audioSelector;
    private MediaStreamSelector subtitlesSelector;
    private OnVisibilityChangeListener visibilityListener = null;
    /**
     * Set only when the prefetch starts. While it is null, showBinge does nothing.
     */
    private @Nullable Promise<BingeObject> mBingeDataPromise;
    /**
     * Limits the prefetch to once per item. resetControls clears it for the next item.
     */
    private boolean isBingePrefetchStarted;

    private final boolean isBingeEnabled;
    private final boolean isTablet;

    /**
     * One listener serves every button and dispatches on the view's tag string. The tags set in
     * the constructor and in syncPauseResumeButton must match these literals exactly.
     */
    private final View.OnClickListener controllerOnClickListener = new View.OnClickListener() {

        // Can throw InstantiationException through restoreSize. onClick catches it.
        private void stop() throws InstantiationException {
            mHlsPlayer.stop(false);
            pauseResumeButton.setTag("resume");
            pauseResumeButton.setImageResource(R.drawable.player_control_play);
            // The user's stop leaves full screen, as Back does, after the listener has heard it.
            if (mHlsPlayer.getPlayerManager() != null && mHlsPlayer.getPlayerManager().isFullScreen()) {
                restoreSize();
            }
        }

        public void onClick(View v) {
            ItvLog.d(TAG, "clicked button " + v.getTag());
            try {
                // Pause and resume first close any open selector, so that no popup is left over
                // the bar after the state changes.
                if (v.getTag().equals("pause")) {
                    hideStreamSelection();
                    pause();
                } else if (v.getTag().equals("resume")) {
                    hideStreamSelection();
                    resume();
                } else if (v.getTag().equals("stop")) {
                    stop();
                } else if (v.getTag().equals("ff")) {
                    mHlsPlayer.ff();
                } else if (v.getTag().equals("rew")) {
                    mHlsPlayer.rew();
                } else if (v.getTag().equals("fullscreen")) {
                    // Without a player manager, the fullscreen tap does nothing and returns before
                    // the auto-hide timer is restarted.
                    if (mHlsPlayer.getPlayerManager() == null) return;
                    // Where half screen is supported, the button toggles between the two sizes.
                    // Otherwise it behaves like stop.
                    if (mHlsPlayer.getPlayerManager().isHalfScreenSupported()) {
                        mHlsPlayer.goFullScreen(!mHlsPlayer.getPlayerManager().isFullScreen());
                    } else {
                        // TODO: Do we still need stop button on a controller?
                        stop();
                    }
                } else if (v.getTag().equals("subtitles")) {
                    // Opening a selector refreshes its stream list from the player and pauses
                    // playback for the overlay. A tap while the selector is already open closes it
                    // and falls through to restart auto-hide.
                    if (subtitlesSelector != null) {
                        if (!subtitlesSelector.isDisplayed()) {
                            hideStreamSelection();
                            mHlsPlayer.setSubtitleStreamsInController();

                            mHlsPlayer.pauseOnOverlayViewShown();
                            // The popup's left edge is half a selector width left of the bar's
                            // right edge, and its top is one selector height above the bar's top.
                            // For example, with the right edge at 1920 and a width of 400, x is
                            // 1720.
                            subtitlesSelector.showAtLocation(v,
                                    Gravity.NO_GRAVITY,
                                    mHlsMediaController.getRight() - selectorWidth / 2,
                                    (int) mHlsMediaController.getY() - selectorHeight);
                            // The pending hide is dropped and the method returns without
                            // rescheduling it, so the bar stays up while the popup is open. A
                            // choice in the selector or its close button starts the timer again.
                            controllerHandler.removeMessages(ControllerHandler.HIDE);
                            return;
                        } else {
                            hideStreamSelection();
                        }
                    }
                } else if (v.getTag().equals("audio")) {
                    if (audioSelector != null) {
                        if (!audioSelector.isDisplayed()) {
                            hideStreamSelection();
                            mHlsPlayer.setAudioStreamsInController();

                            mHlsPlayer.pauseOnOverlayViewShown();
                            audioSelector.showAtLocation(v,
                                    Gravity.NO_GRAVITY,
                                    mHlsMediaController.getRight() - selectorWidth / 2,
                                    (int) mHlsMediaController.getY() - selectorHeight);
                            controllerHandler.removeMessages(ControllerHandler.HIDE);
                            return;
                        } else {
                            hideStreamSelection();
                        }
                    }
                }
                else if (v.getTag().equals("info")) {
                    mHlsPlayer.showMseScroller();
                }
                // Every other tap path lands here and restarts the 5-second auto-hide.
                controllerHandler.removeMessages(ControllerHandler.HIDE);
                controllerHandler.sendEmptyMessageDelayed(ControllerHandler.HIDE, 5000);
            } catch (InstantiationException e) {
                ItvLog.w(TAG, e.toString());
            }
        }
    };

    private final SeekBar.OnSeekBarChangeListener controllerSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        // Changes that come from the user while no drag is in progress (such as key presses) seek
        // at once. Changes made during a drag, and those made by updateSeekBar's setProgress, only
        // refresh the current-time label.
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && !seekBarLocked) {
                mHlsPlayer.goTo(progress);
                controllerHandler.removeMessages(ControllerHandler.HIDE);
                controllerHandler.sendEmptyMessageDelayed(ControllerHandler.HIDE, 5000);
            } else {
                updateTimeDisplay();
            }
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
            seekBarLocked = true;
            // Clears every pending message, HIDE, UPDATE_SEEKBAR and RUN_BINGE alike. The bar
            // therefore stays up and the periodic update cannot move the thumb under the finger.
            controllerHandler.removeCallbacksAndMessages(null);
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
            seekBarLocked = false;
            // Seeks to wherever the thumb was released. Values passed during the drag were not
            // sent.
            mHlsPlayer.goTo(HlsMediaController.this.seekBar.getProgress());
            controllerHandler.removeMessages(ControllerHandler.HIDE);
            controllerHandler.sendEmptyMessageDelayed(ControllerHandler.HIDE, 5000);
            controllerHandler.removeMessages(ControllerHandler.UPDATE_SEEKBAR);
            // Restarts the per-second refresh loop at once. RUN_BINGE is not sent here.
            controllerHandler.sendEmptyMessage(ControllerHandler.UPDATE_SEEKBAR);
        }

    };

    /**
     * The no-argument Handler constructor binds to the Looper of the thread that builds the
     * controller.
     */
    private final Handler controllerHandler = new ControllerHandler();

    private class ControllerHandler extends Handler {
        static final int HIDE = 0;
        static final int UPDATE_SEEKBAR = 1;
        static final int RUN_BINGE = 2;

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HIDE:
                    // Hides only while the player is active and not paused. A paused bar stays up
                    // until something else hides it.
                    if (mHlsPlayer.isActive() && !mHlsPlayer.isPaused()) {
                        hide();
                    }
                    break;
                case UPDATE_SEEKBAR:
                    // The duration is read again on every tick, so the seek bar's maximum always
                    // follows the current getDuration value.
                    getVideoDuration();
                    updateSeekBar();
                    // Re-posts itself every 1000 ms until hide, stopTimeUpdate or a drag start
                    // removes it.
                    sendEmptyMessageDelayed(UPDATE_SEEKBAR, 1000);
                    break;
                case RUN_BINGE:
                    ItvLog.d(TAG, "Received message with ID = " + RUN_BINGE);
                    removeMessages(RUN_BINGE);// prevents potential extra calls to isEndCreditsReached()
                    Playable playable = mHlsPlayer.getPlaybackCopy();

                    // The prefetch starts once, when the position passes 60 s before the end
                    // credits begin.
                    if(isBingeEnabled && !isBingePrefetchStarted && isPrefetchBingeReached(playable)) {
                        isBingePrefetchStarted = true;
                        prefetchBingeData();
                    }

                    // Once the end credits are reached, nothing is re-posted, so polling stops
                    // after showing the binge view and marking the item watched. Until then, the
                    // check runs again every second.
                    if (isEndCreditsReached(playable)) {
                        showBinge();
                        setIsWatched(playable);
                    } else {
                        sendEmptyMessageDelayed(RUN_BINGE, 1000);
                    }
                    break;
            }
        }
    }

    public HlsMediaController(Context context) {
        // The R.bool.tablet resource decides whether the info button is ever shown.
        isTablet = context.getResources().getBoolean(R.bool.tablet);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent. Its layout params come from addView in setHlsPlayer.
        mHlsMediaController = (LinearLayout) inflater.inflate(R.layout.hls_media_controls, null);
        mHlsMediaController.setId(R.id.player_controls);

        seekBarRow = (LinearLayout) mHlsMediaController.findViewById(R.id.seek_bar_row);
        pauseResumeButton = (ImageView) mHlsMediaController.findViewById(R.id.hls_controls_pause_resume);
        stopButton = (ImageView) mHlsMediaController.findViewById(R.id.hls_controls_stop);
        ImageView rewButton = (ImageView) mHlsMediaController.findViewById(R.id.hls_controls_rew);
        // Rewind and fast-forward are hidden, yet both still receive the click listener below.
        rewButton.setVisibility(View.GONE);
        ffButton = (ImageView) mHlsMediaController.findViewById(R.id.hls_controls_ff);
        ffButton.setVisibility(View.GONE);
        fullscreenButton = (ImageView) mHlsMediaController.findViewById(R.id.hls_controls_fullscreen);
        audioButton = (ImageView) mHlsMediaController.findViewById(R.id.hls_controls_audio);
        subtitlesButton = (ImageView) mHlsMediaController.findViewById(R.id.hls_controls_subtitles);
        seekBar = (SeekBar) mHlsMediaController.findViewById(R.id.hls_controls_seek);
        infoButton = (ImageView) mHlsMediaController.findViewById(R.id.hls_controls_info);

        mHlsMediaController.setOnClickListener(controllerOnClickListener);
        pauseResumeButton.setOnClickListener(controllerOnClickListener);
        // Initial tag only. show and onPreDraw sync the tag and icon with the player's real state.
        pauseResumeButton.setTag("pause");

        selectorWidth = context.getResources().getDimensionPixelSize(R.dimen.stream_selector_width);
        selectorHeight = context.getResources().getDimensionPixelSize(R.dimen.stream_selector_height);

        // The layout may lack the audio or subtitles button. A selector exists only when its
        // button does, and later code checks the button or the selector before using it.
        if (audioButton != null) {
            audioButton.setOnClickListener(controllerOnClickListener);
            audioSelector = new MediaStreamSelector(context, false);
            audioSelector.setWidth(selectorWidth);
            audioSelector.setHeight(selectorHeight);
            audioSelector.setOnDismissListener(this);
            audioSelector.setOnItemSelectionChangedListener(this);
        }

        if (subtitlesButton != null) {
            subtitlesButton.setOnClickListener(controllerOnClickListener);
            subtitlesSelector = new MediaStreamSelector(context, false);
            subtitlesSelector.setWidth(selectorWidth);
            subtitlesSelector.setHeight(selectorHeight);
            subtitlesSelector.setOnDismissListener(this);
            subtitlesSelector.setOnItemSelectionChangedListener(this);
        }

        stopButton.setOnClickListener(controllerOnClickListener);
        rewButton.setOnClickListener(controllerOnClickListener);
        ffButton.setOnClickListener(controllerOnClickListener);
        fullscreenButton.setOnClickListener(controllerOnClickListener);
        seekBar.setOnSeekBarChangeListener(controllerSeekBarChangeListener);
        infoButton.setOnClickListener(controllerOnClickListener);

        isBingeEnabled = ItvSession.getInstance().getSessionData().isBingeEnabled();
        infoButton.setVisibility(isTablet ? View.GONE : View.VISIBLE);
    }

    /**
     * Adds the bar to the player's parent while invisible, then pins it to the bottom. Calling
     * this resets seekBarLocked, so a drag left over from another player cannot block seeking.
     */
    void setHlsPlayer(HlsPlayer hlsPlayer) {
        seekBarLocked = false;
        mHlsPlayer = hlsPlayer;
        parentView = hlsPlayer.getParent();
        mHlsMediaController.setVisibility(View.INVISIBLE);
        parentView.addView(mHlsMediaController, new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        // The cast holds because addView into a RelativeLayout converts foreign params through
        // generateLayoutParams.
        RelativeLayout.LayoutParams relative = (RelativeLayout.LayoutParams) mHlsMediaController.getLayoutParams();
        relative.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        mHlsMediaController.setLayoutParams(relative);

        // Hands the bar's view to the player once it is placed in the layout.
        hlsPlayer.onControllerSet(mHlsMediaController);
    }

    boolean isShown() {
        return shown;
    }

    /**
     * Registers the pre-draw listener. onPreDraw removes it only after the padding matches the
     * target.
     */
    void invalidate() {
        mHlsMediaController.getViewTreeObserver().addOnPreDrawListener(this);
    }

    void show() {
        invalidate();

        // The pause or resume icon is synced before the bar becomes visible.
        syncPauseResumeButton();

        mHlsMediaController.setVisibility(View.VISIBLE);
        mHlsMediaController.bringToFront();
        parentView.bringChildToFront(mHlsMediaController);
        parentView.requestLayout();
        // Reads the duration first, so the seek bar's maximum is set before the first progress
        // update.
        getVideoDuration();

        // The status bar is shown in either mode. hide removes it only in full screen.
        if (mHlsPlayer.getPlayerManager() != null)
            mHlsPlayer.getPlayerManager().showStatusBar();

        // Replaces any pending hide with a fresh 5-second one, and starts the refresh loop at
        // once.
        controllerHandler.removeMessages(ControllerHandler.HIDE);
        controllerHandler.sendEmptyMessage(ControllerHandler.UPDATE_SEEKBAR);
        controllerHandler.sendEmptyMessageDelayed(ControllerHandler.HIDE, 5000);

        // shown is set before the listener is told, so the listener sees VISIBLE and isShown
        // agrees with it.
        shown = true;
        notifyVisibilityListener();
    }

    void continueShowing() {
        controllerHandler.removeMessages(ControllerHandler.HIDE);
        controllerHandler.sendEmptyMessageDelayed(ControllerHandler.HIDE, 5000);
    }

    /**
     * Each selector's listener is detached while tracks are added, so adding them and preselecting
     * selectedIndex report nothing back to the player. Track types other than the three constants
     * are ignored.
     */
    void addStreams(boolean defaultStream, int nameResId, int trackType, int selectedIndex, HlsPlayer.Track... tracks) {

        switch (trackType) {
            case SUBTITLES:
            case CLOSED_CAPTIONING:
                if (subtitlesButton != null) {
                    subtitlesButton.setEnabled(true);
                    subtitlesSelector.setOnItemSelectionChangedListener(null);
                    subtitlesSelector.add(trackType, !defaultStream, nameResId, trackType, selectedIndex, toTracks(tracks));
                    subtitlesSelector.setOnItemSelectionChangedListener(this);
                }
                break;
            case AUDIO:
                if (audioButton != null) {
                    audioButton.setEnabled(true);
                    audioSelector.setOnItemSelectionChangedListener(null);
                    audioSelector.add(trackType, !defaultStream, nameResId, trackType, selectedIndex, toTracks(tracks));
                    audioSelector.setOnItemSelectionChangedListener(this);
                }
                break;
        }
    }

    /**
     * Prepares the bar for a new item. Both stream buttons stay disabled until addStreams fills
     * them again. The seek row, time labels and pause icon are restored, and a new binge prefetch
     * is allowed.
     */
    void resetControls() {
        if (subtitlesButton != null) {
            subtitlesButton.setEnabled(false);
            subtitlesSelector.dismiss();
            subtitlesSelector.clearAll();
        }

        if (audioButton != null) {
            audioButton.setEnabled(false);
            audioSelector.dismiss();
            audioSelector.clearAll();
        }

        setSeekBarRowVisibility(View.VISIBLE);

        pauseResumeButton.setImageResource(R.drawable.player_control_pause);
        pauseResumeButton.setTag("pause");

        View view = mHlsMediaController.findViewById(R.id.hls_controls_current_time);
        view.setVisibility(View.VISIBLE);
        view = mHlsMediaController.findViewById(R.id.hls_controls_duration);
        view.setVisibility(View.VISIBLE);
        isBingePrefetchStarted = false;
    }

    void hideStreamSelection(){
        if(audioSelector != null){
            audioSelector.dismiss();
        }
        if(subtitlesSelector != null){
            subtitlesSelector.dismiss();
        }
    }

    /**
     * Stops the hide and refresh loops but leaves RUN_BINGE posted, so end-credit tracking
     * continues while the bar is hidden.
     */
    void hide() {
        controllerHandler.removeMessages(ControllerHandler.HIDE);
        controllerHandler.removeMessages(ControllerHandler.UPDATE_SEEKBAR);
        hideStreamSelection();

        // Uses GONE here, while setHlsPlayer starts the bar as INVISIBLE.
        mHlsMediaController.setVisibility(View.GONE);


        if (mHlsPlayer.getPlayerManager() != null && mHlsPlayer.getPlayerManager().isFullScreen()) {
            mHlsPlayer.getPlayerManager().hideStatusBar();
        }

        shown = false;
        notifyVisibilityListener();
    }

    /**
     * The pre-draw listener is registered before the size changes, so the next frame applies
     * full-screen padding and buttons.
     */
    void goFullScreen() throws InstantiationException {
        invalidate();
        if (mHlsPlayer.getPlayerManager() == null) return;

        mHlsPlayer.getPlayerManager().goFullScreen();
    }

    /**
     * Returns true when the padding already equals the target, and false after changing it. The
     * target is the system UI insets in full screen and zero otherwise. Example: insets of
     * (0,0,0,48) over zero padding get applied and return false; the next pass finds them equal
     * and returns true.
     */
    private boolean adjustPadding(boolean isFullscreen){
        boolean isPaddingSet = true;

        View currentView = mHlsMediaController;
        Activity currentActivity = (Activity)currentView.getContext();
        Rect insets;
        if(isFullscreen){
            insets = UIUtils.getSystemUiInsets(currentActivity.getWindow());
        }
        else {
            insets = new Rect(0,0,0,0);
        }

        Rect padding = new Rect(currentView.getPaddingLeft(), currentView.getPaddingTop(),
                currentView.getPaddingRight(), currentView.getPaddingBottom());

        if(!padding.equals(insets)){
            currentView.setPadding(insets.left, insets.top, insets.right, insets.bottom);
            isPaddingSet = false;
        }

        return isPaddingSet;
    }

    /**
     * After shrinking, HIDE is sent at once rather than after 5 s, so a playing bar disappears
     * immediately.
     */
    void restoreSize() throws InstantiationException {
        invalidate();
        if (mHlsPlayer.getPlayerManager() == null) return;

        mHlsPlayer.getPlayerManager().restoreSize();

        controllerHandler.removeMessages(ControllerHandler.HIDE);
        controllerHandler.sendEmptyMessage(ControllerHandler.HIDE);
    }

    /**
     * Goes through the normal click path, including the fullscreen logic and the auto-hide
     * restart.
     */
    public void switchSize() {
        fullscreenButton.performClick();
    }

    public void pause() {
        mHlsPlayer.pause();
        pauseResumeButton.setTag("resume");
        pauseResumeButton.setImageResource(R.drawable.player_control_play);
    }

    public void resume() {
        mHlsPlayer.start();
        pauseResumeButton.setTag("pause");
        pauseResumeButton.setImageResource(R.drawable.player_control_pause);
    }

    void setOnVisibilityChangeListener(OnVisibilityChangeListener listener) {
        this.visibilityListener = listener;
    }

    /**
     * The duration is in milliseconds and becomes the seek bar's maximum, so progress is measured
     * in milliseconds too.
     */
    private void getVideoDuration() {
        videoDuration = mHlsPlayer.getDuration();
        ((TextView) mHlsMediaController.findViewById(R.id.hls_controls_duration)).setText(formatTime(videoDuration));
        seekBar.setMax(videoDuration);
    }

    private void updateSeekBar() {
        // The position is scaled from seconds to match the millisecond maximum. For example, 90
        // becomes 90000.
        int position = mHlsPlayer.getPosition() * 1000;
        ((TextView) mHlsMediaController.findViewById(R.id.hls_controls_current_time)).setText(formatTime(position));
        seekBar.setProgress(position);
    }

    private void updateTimeDisplay() {
        int progress = seekBar.getProgress();
        ((TextView) mHlsMediaController.findViewById(R.id.hls_controls_current_time)).setText(formatTime(progress));
    }

    /**
     * Worked example for video on demand: 3725000 ms gives 3725 s, which is 1 h, 2 min and 5 s, so
     * "01:02:05". Hours are not wrapped. In LIVE mode, a position of 30000 with a duration of
     * 120000 gives -90000, so "-00:01:30", and the duration label always reads "00:00:00".
     */
    private String formatTime(int ms) {

        // live doesn't start from zero, it's more probable that it rolling some timeframe => negating it's lenght
        if (mHlsPlayer.getMode() == MinervaPlayer.PlayMode.LIVE) {
            ms -= videoDuration;
        }

        String time = "";

        if (ms >= 0) {
            time += "";
        } else {
            time += "-";
            ms = -ms;
        }

        int seconds = ms / 1000;
        int sec = (seconds % 60) % 60;
        int min = seconds / 60;
        min %= 60;
        int hour = seconds / 60 / 60;
        time += String.format("%02d:%02d:%02d", hour, min, sec);
        return time;
    }

    /**
     * Stops only the refresh loop. The auto-hide and binge polling keep running.
     */
    void stopTimeUpdate() {
        controllerHandler.removeMessages(ControllerHandler.UPDATE_SEEKBAR);
    }

    /**
     * Restarts the loop only while the bar is shown, removing any pending tick so that only one
     * loop runs.
     */
    public void resumeTimeUpdate() {
        if(isShown()){
            controllerHandler.removeMessages(ControllerHandler.UPDATE_SEEKBAR);
            controllerHandler.sendEmptyMessage(ControllerHandler.UPDATE_SEEKBAR);
        }
    }

    /**
     * Marks the item once. With no player manager, the item is left unmarked.
     */
    private void setIsWatched(Playable playable) {
        if (!playable.isWatched() && mHlsPlayer.getPlayerManager() != null) {
            playable.setIsWatched(true);
            mHlsPlayer.getPlayerManager().setWatched(playable, mHlsPlayer.getPosition(), true);
        }
    }

    /**
     * Does nothing unless the prefetch has already stored a promise. The player is checked again
     * on arrival, and a failure is only logged.
     */
    private void showBinge() {
        if(mBingeDataPromise != null) {
            mBingeDataPromise.subscribe(new Promise.UICallback<BingeObject>(mHlsPlayer.getActivity()) {
                @Override
                protected void onArrival(BingeObject bingeObject) {
                    if(mHlsPlayer != null) {
                        mHlsPlayer.showBingeView(bingeObject);
                    }
                }

                @Override
                protected void onError(Exception ex) {
                    ItvLog.w(TAG, "Failed to fetch binge", ex);
                }
            });
        }
    }

    /**
     * The player's promise is stored for showBinge and poked right away, before the end credits
     * begin.
     */
    private void prefetchBingeData() {
        mBingeDataPromise = mHlsPlayer.getBingePromise();
        if(mBingeDataPromise != null) {
            mBingeDataPromise.poke();
        }
    }

    /*
     ** Returns true, if it is time to start fetching binge data
     */
    private boolean isPrefetchBingeReached(Playable playable) {

        // All values here are in seconds. Example: a duration of 3000000 ms is 3000 s; with 120 s
        // of credits the limit is 2880, so the prefetch starts after 2820 and the binge view shows
        // after 2880.
        final long bingeStartExtraTime = 60;

        return getStreamLength() > 0 &&
                mHlsPlayer.getPosition() > getEndCreditsLimit(playable) - bingeStartExtraTime;
    }

    /**
     * Runs only for items with a positive end-credits duration. Any pending poll is removed first,
     * so repeated calls keep a single loop.
     */
    public void startWatchedStatusTracking() {
        Playable playable = mHlsPlayer.getPlaybackCopy();
        if(playable != null && playable.getEndCreditsDuration() > 0 && controllerHandler != null) {
            stopWatchedStatusTracking();
            ItvLog.d(TAG, "startWatchedStatusTracking()");
            controllerHandler.sendEmptyMessage(ControllerHandler.RUN_BINGE);
        }
    }

    public void stopWatchedStatusTracking() {
        if(controllerHandler != null) {
            controllerHandler.removeMessages(ControllerHandler.RUN_BINGE);
            ItvLog.d(TAG, "stopWatchedStatusTracking()");
        }
    }

    private boolean isEndCreditsReached(Playable playable) {
        // A length of zero, meaning an unknown or sub-second duration, blocks both the prefetch
        // and the end-credits checks.
        return getStreamLength() > 0 && mHlsPlayer.getPosition() > getEndCreditsLimit(playable);
    }

    private long getEndCreditsLimit(Playable playable) {
        return getStreamLength() - playable.getEndCreditsDuration();
    }

    private long getStreamLength() {
        // Truncates the millisecond duration to whole seconds, so 59999 ms becomes 59.
        return TimeUnit.MILLISECONDS.toSeconds(mHlsPlayer.getDuration());
    }

    /**
     * Both returns cancel the current drawing pass. While the padding is still changing, the
     * listener stays registered so the next pass checks again. Once the padding matches, it
     * unregisters and applies the mode's buttons and icons.
     */
    @Override
    public boolean onPreDraw() {
        // A layout pass closes any open selector, since its position was worked out from the old
        // bar geometry.
        hideStreamSelection();
        fullscreenButton.setVisibility(View.VISIBLE);

        boolean isFullscreen = mHlsPlayer.getPlayerManager() != null && mHlsPlayer.getPlayerManager().isFullScreen();

        if(!adjustPadding(isFullscreen)) {
            return false;
        }

        mHlsMediaController.getViewTreeObserver().removeOnPreDrawListener(this);

        // Visibility changes only when both stream buttons exist. Half screen hides audio,
        // subtitles and info. Full screen reloads both stream lists before showing them.
        if (audioButton != null && subtitlesButton != null) {
            if (!isFullscreen) {
                audioButton.setVisibility(View.GONE);
                subtitlesButton.setVisibility(View.GONE);
                infoButton.setVisibility(View.GONE);
            } else {
                mHlsPlayer.setSubtitleStreamsInController();
                mHlsPlayer.setAudioStreamsInController();

                audioButton.setVisibility(View.VISIBLE);
                subtitlesButton.setVisibility(View.VISIBLE);
                infoButton.setVisibility(isTablet ? View.GONE : View.VISIBLE);
            }
        }

        if (isFullscreen) {
            fullscreenButton.setImageResource(R.drawable.player_control_shrink);
        } else {
            fullscreenButton.setImageResource(R.drawable.player_control_expand);
        }

        if (pauseResumeButton != null) {
            syncPauseResumeButton();
        }

        // Reports the bar's visibility after every pass that completes.
        notifyVisibilityListener();
        return false;
    }

    @Override
    public void onGlobalLayout() {

    }


    private void notifyVisibilityListener() {
        if(visibilityListener != null) {
            visibilityListener.onVisibilityChange(mHlsMediaController.getVisibility());
        }
    }

    public interface OnVisibilityChangeListener {
        void onVisibilityChange(int visibility);
    }

    /**
     * The tag written here decides what the next tap on the button does, so the tag and the icon
     * always change together.
     */
    private void syncPauseResumeButton() {
        if (pauseResumeButton != null) {
            if (mHlsPlayer.isPaused()) {
                pauseResumeButton.setTag("resume");
                pauseResumeButton.setImageResource(R.drawable.player_control_play);
            } else {
                pauseResumeButton.setTag("pause");
                pauseResumeButton.setImageResource(R.drawable.player_control_pause);
            }
        }
    }

    /**
     * Rebuilds the player's track from language, name and priority. Only SUBTITLES and AUDIO
     * choices reach the player; a CLOSED_CAPTIONING choice is only logged. Auto-hide is then
     * re-armed.
     */
    @Override
    public void onItemSelectionChanged(int trackType, Track mediaTrack) {
        HlsPlayer.Track track = new HlsPlayer.Track(mediaTrack.getLangCode(), mediaTrack.getName(), mediaTrack.getPriority());
        ItvLog.d(TAG, "onItemSelectionChanged " + trackType + ":" + (track != null ? track.toString() : null));
        switch (trackType) {
            case SUBTITLES:
                mHlsPlayer.setSubtitlesStream(track);
                break;

            case AUDIO:
                mHlsPlayer.setAudioStream(track);
                break;
        }
        controllerHandler.sendEmptyMessageDelayed(ControllerHandler.HIDE, 5000);
    }

    /**
     * The selector's own close button. The auto-hide that opening the selector cancelled starts
     * again, as a choice in it does.
     */
    @Override
    public void onClose() {
        onDismiss();
        controllerHandler.removeMessages(ControllerHandler.HIDE);
        controllerHandler.sendEmptyMessageDelayed(ControllerHandler.HIDE, 5000);
    }

    /**
     * Undoes pauseOnOverlayViewShown. Both selectors register this method as their dismiss
     * listener.
     */
    @Override
    public void onDismiss() {
        if(mHlsPlayer != null) {
            mHlsPlayer.resumeOnOverlayViewHidden();
        }
    }

    public  void setSeekBarRowVisibility(int visibility){
        seekBarRow.setVisibility(visibility);
    }

    /**
     * The selector's tracks; index is the place in the player's list, the one it selects by.
     */
    private Track[] toTracks(HlsPlayer.Track... tracks) {
        // Copies each track's language, name and priority, and adds its position in the array.
        Track[] mediaTracks = new Track[tracks.length];
        for (int i = 0; i < tracks.length; i++) {
            mediaTracks[i] = new Track(mHlsMediaController.getContext(), tracks[i].getLangCode(), tracks[i].getName(),
                    tracks[i].getPriority(), i);
        }
        return mediaTracks;
    }

    /**
     * Keeps the stream selectors clear of a display cutout.
     */
    void updateCutoutSpacing(int left, int top, int right, int bottom) {
        if (audioSelector != null) {
            audioSelector.updateCutoutSpacing(left, top, right, bottom);
        }
        if (subtitlesSelector != null) {
            subtitlesSelector.updateCutoutSpacing(left, top, right, bottom);
        }
    }

    /**
     * The bar has no record button; it is shown, with the item's current state.
     */
    @Override
    public void showRecordBtn() {
        show();
    }

    /**
     * Whether playback is in front, not covered by a panel over the player.
     */
    public static boolean isPlaybackToFront() {
        return playbackToFront;
    }

    /**
     * Static, so one call changes the value that every controller reports.
     */
    static void setPlaybackToFront(boolean toFront) {
        playbackToFront = toFront;
    }
}
