/*
 * Plays streamed video, covering on-demand assets, live channels, catch-up, restarted and recorded
 * programmes and trailers, through the SDK's VOCommonPlayer inside an Android view tree built by
 * the constructor. A new item goes through setItvObject and initItvObject, which pick the URL,
 * play mode and start position and then create a fresh surface. The surface callback posts a
 * runnable that creates or re-creates the SDK player, configures it and opens the URL
 * asynchronously. From there the SDK event listener drives everything else: start, the first seek,
 * the buffering spinner, track menus, errors and end of content. The results go to the
 * PlayerListener and to PlayerManager bookmarks, while a static TrackingHandler counts play time
 * and estimates the bookmark position in 5-second ticks. The later methods serve the main screen's
 * MobilePlayer calls for messages, picture-in-picture, full screen and orientation.
 */
package com.vallenex.android.itvfusion.devices.shared.players.voplayer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvPlayableObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ParentalControlManager;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.TrackingDataManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.vod.BingeObject;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableCopy;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.CasIdProvider;
import com.vallenex.android.itvfusion.devices.shared.SharedMain;
import com.vallenex.android.itvfusion.devices.shared.cast.ui.ThemedMediaRouteDialogFactory;
import com.vallenex.android.itvfusion.devices.shared.handlers.DetailsHandler;
import com.vallenex.android.itvfusion.devices.shared.players.MinervaPlayer;
import com.vallenex.android.itvfusion.devices.shared.players.MobilePlayer;
import com.vallenex.android.itvfusion.devices.shared.players.OnPlayerGestureListener;
import com.vallenex.android.itvfusion.devices.shared.players.PlayerGestureListener;
import com.vallenex.android.itvfusion.devices.shared.players.PlayerListener;
import com.vallenex.android.itvfusion.devices.shared.players.PlayerManager;
import com.vallenex.android.itvfusion.devices.shared.views.MseScroller;
import com.vallenex.android.multiscreen.ItvScreenDevice;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.offline.OfflineAssetObject;
import com.vallenex.android.playback.PlayerContentDownloader;
import com.vallenex.android.utils.CommonFunc;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.LayoutUtils;
import com.vallenex.android.utils.async.Promise;
import com.visualon.OSMPPlayer.VOCommonPlayer;
import com.visualon.OSMPPlayer.VOCommonPlayerAssetSelection.VOOSMPAssetIndex;
import com.visualon.OSMPPlayer.VOCommonPlayerAssetSelection.VOOSMPAssetProperty;
import com.visualon.OSMPPlayer.VOCommonPlayerListener;
import com.visualon.OSMPPlayer.VOCommonPlayerListener.VO_OSMP_CB_EVENT_ID;
import com.visualon.OSMPPlayer.VOCommonPlayerListener.VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT;
import com.visualon.OSMPPlayer.VOCommonPlayerListener.VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT;
import com.visualon.OSMPPlayer.VOCommonPlayerListener.VO_OSMP_SRC_ADAPTIVE_STREAMING_WARNING_EVENT;
import com.visualon.OSMPPlayer.VOOSMPInitParam;
import com.visualon.OSMPPlayer.VOOSMPOpenParam;
import com.visualon.OSMPPlayer.VOOSMPType;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_DECODER_TYPE;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_MODULE_TYPE;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_PLAYER_ENGINE;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_RETURN_CODE;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_SRC_FLAG;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_SRC_FORMAT;
import com.visualon.OSMPPlayer.VOOSMPVerificationInfo;
import com.visualon.OSMPPlayerImpl.VOCommonPlayerImpl;
import com.visualon.OSMPUtils.voSurfaceView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class HlsPlayer extends MinervaPlayer implements MobilePlayer {

    private static final String TAG = "HlsPlayer";
    /**
     * Trick-play step in milliseconds for ff and rew. The position (in seconds) is turned into
     * milliseconds, moved by 30000 and clamped to the range 0 to getDuration().
     */
    private static final int TRICKPLAY_INTERVAL = 30000;

    /**
     * Preference key remembering whether the last subtitle choice was a CC track. It is read once
     * in the constructor and written by saveCCEnabled. When true, enablePreferredTextTrack turns
     * subtitles on for the next item that has a CC track.
     */
    private static final String CC_ENABLED_KEY = "HlsPlayer.CC_ENABLED";

    private final SharedPreferences mPrefs;

    private final SessionDataManager sessionDataManager;

    private Context mContext;
    private ItvPlayableObject currentlyPlayingObject;

    private PlayerManager mPlayerManager;

    private ProgressBar mBufferingView;

    private final ItvEdgeManager mEdgeManager;
    private final ParentalControlManager mParentalManager;

    private View curtain;

    private PlayerListener mListener;

    private RelativeLayout mParent;
    private final RelativeLayout relativeParent;
    private final RelativeLayout playerParent;

    private ViewGroup mDetails;
    private DetailsHandler mDetailsHandler;
    private final boolean mIsTablet;

    private BingeController mBingeController;

    private final MseScroller mMseScroller;

    private Toolbar mToolbar;

    private RelativeLayout exitButtonLayout;

    private final GestureDetector mGestureDetector;

    private final HlsMediaController mController;

    private TrackingDataManager.TrackingInfoProvider mProvider;

    /**
     * Set by the render-start event and cleared by stopVideo. Until it is set, the touch listener
     * returns false, so taps neither toggle the bar nor hide the binge view.
     */
    private boolean mIsRenderStarted;
    /**
     * This flag and the next track audio and video buffering separately. The spinner is hidden
     * only when both have been cleared by their stop-buffer events.
     */
    private boolean mAudioBufferStart;
    private boolean mVideoBufferStart;

    /**
     * When this resource flag is true, onError does not switch to the software decoder on its own
     * after the 99990 code. The error goes to the listener like any other.
     */
    private final boolean enableDecoderPreferenceSetting;
    private final boolean mSetPreagreedLicense;

    /**
     * Static, so each HlsPlayer constructed replaces the handler that every instance uses.
     * Handler() binds to the looper of the thread running the constructor, and all ticks and
     * posted seeks run there.
     */
    private static TrackingHandler mTrackingHandler;
    /**
     * Counts items played back to back without user activity. stopVideo adds one on a chained stop
     * when an autoplay episode limit is set, setUserActive resets it to 0, and isUserIdle compares
     * it with the limit.
     */
    private int consecutiveContentCount;
    /**
     * Wall-clock milliseconds of the last setUserActive call, 0 until then. With a time limit set
     * and no call yet, isUserIdle is true at once.
     */
    private long lastUserActivityTime;

    /**
     * Limits the binge view to one attempt per item. setItvObject resets it, and showBingeView
     * sets it even when it then decides not to show the view.
     */
    private boolean isBingeAlreadyShown;

    /**
     * Player error codes that, once reported through onError, make the next surfaceCreated run
     * destroy the SDK player and build a new one instead of reusing it.
     */
    private static final Set<Integer> ERRORS_REQUIRING_RECREATE_ON_PLAYER = new HashSet<>();

    static {
        ERRORS_REQUIRING_RECREATE_ON_PLAYER.add(47);
        ERRORS_REQUIRING_RECREATE_ON_PLAYER.add(35);
    }

    /**
     * A selectable audio or subtitle track keyed by its language code. Tracks are compared by that
     * code only, so indexOf on a freshly built track array finds the matching SDK index.
     */
    public static class Track {
        private final String langCode;
        private final String languageName;
        @StringRes
        private int nameResId;
        private byte priority;

        public Track(String langCode, @StringRes int nameResId, byte priority) {
            this.langCode = langCode;
            // Codes starting with lowercase "cc" are shown as they are. Any other code goes
            // through Locale, so in an English default locale "fr" becomes "French".
            if (langCode.startsWith("cc")) {
                languageName = langCode;
            } else {
                languageName = new Locale(langCode).getDisplayName();
            }
            // The track lists use -1 for tracks coming from the SDK and R.string.off for the
            // leading "off" entry of the subtitle list.
            this.nameResId = nameResId;
            this.priority = priority;
        }

        public String getLangCode() {
            return langCode;
        }

        public
        @StringRes
        int getName() {
            return nameResId;
        }

        public void setName(@StringRes int name) {
            this.nameResId = name;
        }

        public byte getPriority() {
            return priority;
        }

        public void setPriority(byte priority) {
            this.priority = priority;
        }

        /**
         * Equality ignores the name, the priority and case: a track "EN" equals a track "en".
         */
        @Override
        public boolean equals(Object o) {
            if (getClass() != o.getClass()) {
                return false;
            }

            return langCode.equalsIgnoreCase(((Track) o).getLangCode());
        }

        public String getLanguageName() {
            return languageName;
        }
    }

    /**
     * Runs two self-renewing 5-second ticks. MSG_PLAY_TIME adds 5 seconds of play time to the
     * provider on each tick. MSG_TRACK_POSITION advances the estimated bookmark by 5. Each message
     * reschedules itself until removeMessages cancels it.
     */
    private static class TrackingHandler extends Handler {

        static final int MSG_PLAY_TIME = 0;
        static final int MSG_TRACK_POSITION = 1;

        /**
         * TICK_PERIOD is derived from this value: 5 seconds gives a 5000 ms delay between ticks.
         */
        static final int TICK_SECONDS = 5;
        static final int TICK_PERIOD = TICK_SECONDS * 1000;

        private final TrackingDataManager.TrackingInfoProvider mProvider;

        // Last known playback position in seconds, advanced by TICK_SECONDS on every position tick.
        private int bookmarkPosition = 0;

        private TrackingHandler(TrackingDataManager.TrackingInfoProvider provider) {
            this.mProvider = provider;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PLAY_TIME:
                    // Play time is counted in whole ticks, so a session that is stopped 23 s after
                    // the first schedule has had ticks at 5, 10, 15 and 20 s and adds 20 seconds.
                    mProvider.addPlayTime(TICK_SECONDS);
                    sendEmptyMessageDelayed(MSG_PLAY_TIME, TICK_PERIOD);
                    break;
                case MSG_TRACK_POSITION:
                    // The position is estimated rather than read from the player.
                    // startBookmarkTracking seeds it from getPosition, for example 120, and each
                    // tick adds 5, giving 125, 130 and so on, until the next reseed.
                    setBookmarkPosition(bookmarkPosition + TICK_SECONDS);
                    sendEmptyMessageDelayed(MSG_TRACK_POSITION, TICK_PERIOD);
            }
        }

        public int getBookmarkPosition() {
            return bookmarkPosition;
        }

        public void setBookmarkPosition(int bookmarkPosition) {
            ItvLog.v(TAG, "bookmark position updated to:  " + bookmarkPosition);
            this.bookmarkPosition = bookmarkPosition;
        }
    }

    /**
     * Builds the view tree, the binge view, the multiscreen scroller, the cast button, touch
     * handling, the media controller and tracking. It also loads the DRM native library when
     * present. No SDK player is created here; that waits for the first surface.
     */
    public HlsPlayer(Context context, RelativeLayout parent) {
        this.mContext = context;

        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        sessionDataManager = ItvSession.getInstance().getSessionData();
        mEdgeManager = sessionDataManager.getEdgeManager();
        mParentalManager = ItvSession.getInstance().getParental();
        enableDecoderPreferenceSetting = context.getResources().getBoolean(R.bool.enable_decoder_preference_setting);
        mSetPreagreedLicense = context.getResources().getBoolean(R.bool.visualon_set_preagreed_license);

        // Read once per player instance. After that, saveCCEnabled keeps this field and the stored
        // preference in step.
        isCcEnabledSharedPreferences = mPrefs.getBoolean(CC_ENABLED_KEY, false);

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with attachToRoot false and added below with centred MATCH_PARENT parameters.
        // playerParent inside it later receives the video surface.
        relativeParent = ((RelativeLayout) inflater.inflate(R.layout.von_player, parent, false));
        playerParent = ((RelativeLayout) relativeParent.findViewById(R.id.von_player_parent));
        mParent = parent;
        mIsTablet = context.getResources().getBoolean(R.bool.tablet);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        parent.addView(relativeParent, layoutParams);

        mMseScroller = (MseScroller) relativeParent.findViewById(R.id.mse_bar);

        // The binge view is always added, hidden and aligned to the bottom. Only with binge
        // enabled does it get a controller; otherwise it stays GONE and mBingeController remains
        // null, which every binge call checks.
        final ConstraintLayout view = (ConstraintLayout) LayoutInflater.from(context).inflate(
                R.layout.player_binge_view, parent, false);

        final RelativeLayout.LayoutParams parameters = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        parameters.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        view.setLayoutParams(parameters);
        view.setVisibility(View.GONE);
        parent.addView(view);
        if (sessionDataManager.isBingeEnabled()) {
            mBingeController = new BingeController(view,
                    ItvSession.getInstance().getImageManager(), sessionDataManager);
        }

        // The scroller may be missing from the layout. When present it is enabled only with
        // multiscreen, and its exit button shares onClickListener, which hides the scroller.
        if (mMseScroller != null) {
            mMseScroller.setEnabled(sessionDataManager.hasMultiScreen());
            mMseScroller.setPlayer(this);
            mMseScroller.setExitButtonOnClickListener(onClickListener);
        }

        // The toolbar is looked up only with cast integration. A null mToolbar also means
        // onControllerSet adds no exit-button bar on phones and places the details overlay below
        // the scroller bar instead.
        if (sessionDataManager.hasCastIntegration()) {
            mToolbar = (Toolbar) relativeParent.findViewById(R.id.player_action_bar);
            if (mToolbar != null)
                addCastButton();
        }

        mGestureDetector = new GestureDetector(mContext, new PlayerGestureListener(mGestureListener));

        relativeParent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!mIsRenderStarted) {
                    return false;
                }

                // The binge view is hidden first. When that consumes the touch, the gesture
                // detector never sees the event, so one tap cannot both close the binge view and
                // toggle the controller.
                boolean consumed = mBingeController != null && mBingeController.hide(true);
                consumed = consumed || mGestureDetector.onTouchEvent(event);

                return consumed;
            }
        });

        mController = new HlsMediaController(context);
        mController.setHlsPlayer(this);
        // Copies the cap.xml asset. setupParameters later hands getUserPath()/cap.xml to the SDK
        // as the device capability file and only logs a failure there.
        CommonFunc.copyFile(mContext, "cap.xml", "cap.xml");

        try {
            // The provider is created for every player. TrackingDataManager is set up once for the
            // app, and only when device tracking is on.
            mProvider = new TrackingDataManager.TrackingInfoProvider(sessionDataManager.getDeviceId());
            if (!TrackingDataManager.isInstantiated() && sessionDataManager.hasDeviceTracking()) {
                TrackingDataManager.instantiate(mContext, mProvider,
                        sessionDataManager, mEdgeManager, sessionDataManager.hasStreamManagement());
            }
        } catch (InstantiationException e) {
            ItvLog.e(TAG, "Failed to instantiate TrackingDataManager", e);
        }
        // The tracking handler, shared as a static field, is replaced here with one that reports
        // to this player's provider.
        mTrackingHandler = new TrackingHandler(mProvider);

        String casLibName = CasIdProvider.getDRMLibrarySOName();
        // System.loadLibrary takes the bare name, so the file checked is lib<name>.so in the
        // native library directory. Loading is skipped when that file does not exist, and only a
        // log line records it.
        String casLibPath = CommonFunc.getUserNativeLibPath(mContext) + "/lib" + casLibName + ".so";

        if (new File(casLibPath).exists()) {
            ItvLog.d(TAG, "Before loadLibrary, lib" + casLibName);
            System.loadLibrary(casLibName);
            ItvLog.d(TAG, "After loadLibrary, lib" + casLibName);
        } else {
            ItvLog.d(TAG, "File " + casLibPath + " does not exist. Can't loadLibrary.");
        }

        initBufferingView();
    }

    /**
     * For the three adaptive-streaming event IDs, the parameter is turned into its enum constant
     * and formatted as "NAME(param)". Any other ID gives the plain decimal string, so a param of 7
     * returns "7".
     */
    private static String paramToString(VO_OSMP_CB_EVENT_ID id, int param) {
        Object arg = String.valueOf(param);
        switch (id) {
            case VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_ERROR:
                arg = VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT.valueOf(param);
                break;
            case VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_WARNING:
                arg = VO_OSMP_SRC_ADAPTIVE_STREAMING_WARNING_EVENT.valueOf(param);
                break;
            case VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_INFO:
                arg = VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT.valueOf(param);
                break;
            default:
                break;
        }
        return (arg instanceof Enum<?>) ? String.format("%s(%d)", arg, param) : (String) arg;
    }

    /**
     * Runs when the first frame renders. When isInPausedState carries a pause over from
     * stopForGoingInBackground via restoreSavedPlaybackData, it pauses through the controller,
     * shows the bar and clears the flag, so this happens only once.
     */
    public void pauseOnRender() {
        if (isInPausedState) {
            mController.pause();
            showController();
            isInPausedState = false;
        }
    }

    void showBingeView(final BingeObject bingeObject) {
        if (isBingeAlreadyShown || mBingeController == null) {
            return;
        }
        // The flag is set before the full-screen check. An item whose binge prompt came while the
        // player was not full screen never shows it later, even in full screen.
        isBingeAlreadyShown = true;
        if (isPlayerFullscreen() && !mBingeController.isShown()) {
            hideController();
            mBingeController.showBinge(bingeObject, getPlaybackCopy(), getRemainingTime(), isUserIdle());
        }
    }

    /**
     * Mixes units on purpose: the duration in milliseconds is converted to seconds, then the
     * position in seconds is subtracted. A duration of 3,600,000 ms at position 3,540 gives 60.
     */
    private int getRemainingTime() {
        return (int) (TimeUnit.MILLISECONDS.toSeconds(getDuration()) - getPosition());
    }

    private boolean isPlayerFullscreen() {
        return mPlayerManager != null && mPlayerManager.isFullScreen();
    }

    /**
     * Builds the details overlay. Repeated calls first detach the previous overlay so they do not
     * stack. Tablets put it in the outer parent above the controls, following the controller's
     * visibility. Phones put it inside the player, following the multiscreen scroller, under an
     * optional exit-button bar.
     */
    @Override
    public void onControllerSet(final View controller) {
        int width = mContext.getResources().getDimensionPixelSize(R.dimen.details_overlay_width);
        int height = mContext.getResources().getDimensionPixelSize(R.dimen.details_overlay_height);
        // A dimension resource of 0 means the overlay fills the parent in that direction.
        if (width == 0)
            width = RelativeLayout.LayoutParams.MATCH_PARENT;
        if (height == 0)
            height = RelativeLayout.LayoutParams.MATCH_PARENT;

        if (mDetails != null) {
            ViewGroup parent = (ViewGroup) mDetails.getParent();
            if (parent != null) {
                parent.removeView(mDetails);
            }
        }

        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
        if (mIsTablet) {
            layoutParams.addRule(RelativeLayout.ABOVE, R.id.player_controls);
            mController.setOnVisibilityChangeListener(new HlsMediaController.OnVisibilityChangeListener() {
                @Override
                public void onVisibilityChange(int visibility) {
                    // Outside full screen, the overlay is forced GONE whatever the controller
                    // does.
                    if (!isPlayerFullscreen())
                        visibility = View.GONE;
                    if (mDetails != null)
                        mDetails.setVisibility(visibility);
                }
            });

            mDetails = (ViewGroup) LayoutInflater.from(controller.getContext()).inflate(R.layout.details_overlay, mParent, false);
            mDetails.setVisibility(View.GONE);
            mParent.addView(mDetails, layoutParams);

            NestedScrollView scrollView = (NestedScrollView) mDetails.findViewById(R.id.scroll_description);
            NestedScrollView.OnScrollChangeListener mScrollListener = new NestedScrollView.OnScrollChangeListener() {
                @Override
                public void onScrollChange(NestedScrollView nestedScrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    // Any scroll in the description restarts the controller's showing period, so
                    // the bar and the overlay that follows it stay up while the user reads.
                    mController.continueShowing();
                }
            };

            scrollView.setOnScrollChangeListener(mScrollListener);
        } else {
            mMseScroller.setOnVisibilityChangeListener(new HlsMediaController.OnVisibilityChangeListener() {
                @Override
                public void onVisibilityChange(int visibility) {
                    if (!isPlayerFullscreen()) {
                        visibility = View.GONE;
                    } else if (mPlayerManager != null) {
                        // On phones, each visibility change in full screen hides the status bar
                        // again before the details slide in or out.
                        mPlayerManager.hideStatusBar();
                    }
                    showOrHideDetails(visibility);
                }
            });

            // The exit-button bar exists only when the toolbar does. It starts hidden and is shown
            // by showMseScroller and showOrHideDetails.
            if (mToolbar != null) {
                exitButtonLayout = (RelativeLayout) LayoutInflater.from(mContext)
                        .inflate(R.layout.exit_button, relativeParent, false);
                exitButtonLayout.setBackgroundColor(mContext.getResources()
                        .getColor(R.color.fullscreen_info_bar_bg_color));
                exitButtonLayout.setVisibility(View.GONE);
                ImageView exitButton = (ImageView) exitButtonLayout.findViewById(R.id.exit_button);
                exitButton.setOnClickListener(onClickListener);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) exitButtonLayout.getLayoutParams();
                if (Build.VERSION.SDK_INT < 19) {
                    int padding = (int) mContext.getResources().getDimension(R.dimen.full_screen_info_bar_padding);
                    exitButtonLayout.setPadding(0, padding, 0, 0);
                }
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                relativeParent.addView(exitButtonLayout, lp);
            }

            mDetails = (ViewGroup) LayoutInflater.from(controller.getContext())
                    .inflate(R.layout.details_overlay, relativeParent, false);
            mDetails.setBackgroundColor(mContext.getResources().getColor(R.color.fullscreen_info_bar_bg_color));
            mDetails.setVisibility(View.GONE);
            // exitButtonLayout was created just above under the same mToolbar condition, so the
            // overlay hangs below that bar. Without a toolbar it hangs below the scroller bar.
            if (mToolbar != null) {
                layoutParams.addRule(RelativeLayout.BELOW, exitButtonLayout.getId());
            } else {
                layoutParams.addRule(RelativeLayout.BELOW, R.id.mse_bar);
            }
            relativeParent.addView(mDetails, layoutParams);
        }
        // Both branches leave mDetails set, so the handler always finds the details_holder frame
        // that setDetailsObject fills.
        mDetailsHandler = new DetailsHandler(mContext, (FrameLayout) mDetails.findViewById(R.id.details_holder), ItvSession.getInstance());
        mDetailsHandler.setDetailsOverlay(mDetails);
    }

    /**
     * Slides the overlay and the exit bar in from the right or out to the right. Showing pauses
     * seekable playback when something is active. Hiding resumes it unless it was already paused
     * before the overlay came up.
     */
    private void showOrHideDetails(int visibility) {
        if (mDetails != null) {
            int animationResId;
            if (visibility == View.VISIBLE) {
                mDetails.getParent().bringChildToFront(mDetails);
                animationResId = R.anim.fragment_enter_from_right;
                if (isActive()) {
                    pauseOnOverlayViewShown();
                }
            } else {
                animationResId = R.anim.fragment_exit_to_right;
                resumeOnOverlayViewHidden();
            }

            Animation anim = AnimationUtils.loadAnimation(mDetails.getContext(), animationResId);
            mDetails.startAnimation(anim);
            mDetails.setVisibility(visibility);
            if (exitButtonLayout != null) {
                exitButtonLayout.startAnimation(anim);
                exitButtonLayout.setVisibility(visibility);
            }
        }
    }

    @Override
    public ViewGroup getDetailsOverlay() {
        return mDetails;
    }

    /**
     * Runs on the UI thread after the surface callback posts it, and only when an item was
     * requested. It also handles the one-off case where the old SDK player must be destroyed. It
     * then starts the open and clears the request so a later surface event does nothing.
     */
    private final Runnable surfaceCreated = new Runnable() {
        @Override
        public void run() {
            if (playableRequested != null) {
                currentlyPlayingObject = new ItvPlayableObject(playableRequested);
                currentlyPlayingObject.startPlayback();
                sessionDataManager.getInfoProvider().setCurrentlyPlaying(currentlyPlayingObject);
                mController.invalidate();
                // Example: the user has just enabled the software decoder while the last playback
                // used hardware. The values differ (true versus false), so the old player is
                // destroyed, the new choice is recorded and initPlayer builds a fresh one.
                if (isLastErrorRequiringRecreationOfPlayer || lastPlaybackUsedSWDecoder != ItvSession.getInstance().isSoftwareDecoderEnabled()) {
                    isLastErrorRequiringRecreationOfPlayer = false;
                    destroyPlayer();
                    lastPlaybackUsedSWDecoder = ItvSession.getInstance().isSoftwareDecoderEnabled();
                }
                // stopVideo closes the player but keeps the object, so between items the same
                // instance is reused. Only a first run or destroyPlayer leads to initPlayer.
                if (m_sdkPlayer == null)
                    initPlayer();
                setPlayerView(m_svMain);
                playVideo(m_strVideoPath);
                // Clearing both fields ends the requested state that isActive reports and makes a
                // repeated posting of this runnable a no-op.
                mStartRequested = false;
                playableRequested = null;
            }
        }
    };

    /**
     * Creates a fresh video surface for each new item; initItvObject catches the exception thrown
     * when one already exists. Play starts from the holder's surfaceCreated callback, so
     * mSurfaceCreated is reset here to let that callback post the runnable.
     */
    private void setupSurface() throws IllegalStateException {
        if (m_svMain != null) {
            throw new IllegalStateException("surface already created");
        }
        mSurfaceCreated = false;
        m_svMain = new voSurfaceView(mContext);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        // Index 0 puts the surface under the buffering spinner, curtain and overlays already in
        // playerParent.
        playerParent.addView(m_svMain, 0, layoutParams);
        m_svMain.setTag("SURFACE");

        m_shMain = m_svMain.getHolder();
        m_shMain.addCallback(m_cbSurfaceHolder);
        m_shMain.setFormat(PixelFormat.RGBA_8888);
    }

    /**
     * Called from uninitPlayer on every stop. It detaches the surface and its callback and fills
     * the player area with the info-bar colour until a new surface arrives.
     */
    private void uninitSurface() throws IllegalStateException {
        if (m_svMain == null) {
            throw new IllegalStateException("surface not present");
        }

        playerParent.removeView(m_svMain);

        m_shMain.removeCallback(m_cbSurfaceHolder);
        relativeParent.setBackgroundColor(mContext.getResources().getColor(R.color.fullscreen_info_bar_bg_color));
        relativeParent.postInvalidate();
        m_svMain = null;
        m_shMain = null;
    }

    /**
     * Opens the URL asynchronously; playback actually starts in the open-finished event. Software
     * decoders are the default. Hardware is chosen only when the software decoder is not enabled:
     * on API 16 and up the video decoder is auto-selected and audio uses MediaCodec, while older
     * devices get IOMX video with software audio.
     */
    private void playVideo(String strPath) {
        VO_OSMP_SRC_FORMAT nSrcType = VO_OSMP_SRC_FORMAT.VO_OSMP_SRC_AUTO_DETECT;
        VO_OSMP_SRC_FLAG nFlag = VO_OSMP_SRC_FLAG.VO_OSMP_FLAG_SRC_OPEN_ASYNC;
        VOOSMPOpenParam openParam = new VOOSMPOpenParam();
        int videoDecoderType = VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_VIDEO_SW.getValue();
        int audioDecoderType = VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_AUDIO_SW.getValue();

        if (!ItvSession.getInstance().isSoftwareDecoderEnabled()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                videoDecoderType = VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_VIDEO_HARDWARE_AUTO_SELECTED.getValue();
                audioDecoderType = VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_AUDIO_MEDIACODEC.getValue();
            } else {
                videoDecoderType = VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_VIDEO_IOMX.getValue();
            }
        }

        // Video and audio decoder types are combined by bitwise OR into one mask for the open
        // parameters.
        openParam.setDecoderType(videoDecoderType | audioDecoderType);
        mController.resetControls();

        // Must follow the surfaceCreated runnable's assignment of currentlyPlayingObject, whose
        // default resource decides whether the CAS server string is sent.
        if (CasIdProvider.shouldInitDRMOnStart() && ItvEdgeManager.CAS_SERVER != null) {
            initDRM(currentlyPlayingObject.getDefaultPlayableResource().isEncrypted());
        }

        // A synchronous failure here goes to onError with the return code and a player error code
        // of -1. That stops playback and reports to the listener.
        VO_OSMP_RETURN_CODE nRet = m_sdkPlayer.open(strPath, nFlag, nSrcType, openParam);
        ItvLog.d(TAG, nRet.name());
        if (nRet == VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
            ItvLog.d(TAG, "MediaPlayer is Opened.");
        } else {
            onError(nRet.getValue(), 0, -1);
        }
    }

    /**
     * m_sdkPlayer is assigned before init. If init fails, the object stays in place, onError runs
     * and setupParameters is skipped.
     */
    private void initPlayer() {
        Log.i("SamplePlayer", "Called initPlayer()");

        m_sdkPlayer = new VOCommonPlayerImpl();
        mStartRequested = false;

        String strApkPath = CommonFunc.getUserNativeLibPath(mContext) + "/";
        ItvLog.d(TAG, "APK path:" + strApkPath);

        VO_OSMP_PLAYER_ENGINE nEngineType = VO_OSMP_PLAYER_ENGINE.VO_OSMP_VOME2_PLAYER;
        Log.i("SamplePlayer", "Creating init object");
        VOOSMPInitParam initParam = new VOOSMPInitParam();
        initParam.setContext(mContext.getApplicationContext());
        initParam.setLibraryPath(strApkPath);
        Log.i("SamplePlayer", "Calling init() on player");
        VO_OSMP_RETURN_CODE nRet = m_sdkPlayer.init(nEngineType, initParam);
        Log.i(TAG, String.format("init() completed with code (name: %s) (value: %d)", nRet.name(), nRet.getValue()));
        if (nRet == VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
            ItvLog.d(TAG, "MediaPlayer is initialized.");
            setupParameters();
        } else {
            Log.i(TAG, "Error on init() " + nRet.getValue());
            onError(nRet.getValue(), 0, -1);
        }

    }

    /**
     * An unencrypted resource still sends verification info, just with an empty string instead of
     * the CAS server.
     */
    public void initDRM(boolean encrypted) {
        final VOOSMPVerificationInfo verificationInfo = new VOOSMPVerificationInfo();
        verificationInfo.setDataFlag(1);
        verificationInfo.setVerificationString(encrypted ? ItvEdgeManager.CAS_SERVER : "");
        m_sdkPlayer.setDRMVerificationInfo(verificationInfo);
    }

    /**
     * Configures the SDK in a fixed order: the event listener, the capability file, the DRM
     * library and path, the license, then buffering times and languages. A failed listener, DRM or
     * license step returns early and skips everything after it; only the capability-file failure
     * is tolerated.
     */
    private void setupParameters() {
        ItvLog.i(TAG, "setting up parameters");

        int screenWidth = LayoutUtils.getMetrics().widthPixels;
        int screenHeight = LayoutUtils.getMetrics().heightPixels;

        VOOSMPType.VO_OSMP_RETURN_CODE ret = m_sdkPlayer.setOnEventListener(m_listenerEvent);
        if (ret != VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
            ItvLog.e(TAG, "setOnEventListener() failed with code " + ret);
            return;
        }
        String strPath = CommonFunc.getUserPath(mContext) + "/cap.xml";
        ret = m_sdkPlayer.setDeviceCapabilityByFile(strPath);
        // A missing or bad capability file is only logged, and setup continues.
        if (ret != VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
            ItvLog.e(TAG, "Ignoring setDeviceCapabilityByFile() failed with code " + ret);
        }

        // The DRM library and API names come from CasIdProvider; a failure here stops the rest of
        // the setup.
        ret = m_sdkPlayer.setDRMLibrary(CasIdProvider.getDRMLibraryName(), CasIdProvider.getDRMLibraryAPIName());
        if (ret != VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
            ItvLog.e(TAG, String.format(Locale.US, "setDRMLibrary(%s, %s) failed with code %s",
                    CasIdProvider.getDRMLibraryName(), CasIdProvider.getDRMLibraryAPIName(), ret));
            return;
        }

        ret = m_sdkPlayer.setDRMFilePath(CommonFunc.getUserPath(mContext));
        if (ret != VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
            ItvLog.e(TAG, String.format(Locale.US, "setDRMFilePath(%s) failed with code %s",
                    CommonFunc.getUserPath(mContext), ret));
            return;
        }

        InputStream is = null;
        // One read fills at most 32 KB of the license asset. The whole array is passed to
        // setLicenseContent below; the count read is only logged.
        byte[] buffer = new byte[32 * 1024];
        try {
            is = mContext.getAssets().open("voVidDec.dat");
            int readed = is.read(buffer);
            ItvLog.d(TAG, "license file size: " + readed);
        } catch (IOException e) {
            ItvLog.d(TAG, "Error reading voVidDec.dat file", e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    ItvLog.d(TAG, "Error closing voVidDec.dat file", e);
                }
            }
        }

        ret = m_sdkPlayer.setLicenseContent(buffer);
        if (ret != VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
            ItvLog.e(TAG, "setLicenseContent() failed with code " + ret);
            return;
        }
        // With the resource flag set, the pre-agreed license is the concatenation of keys read
        // from two raw resources via getLicenseKey, either of which may contribute an empty
        // string.
        if (mSetPreagreedLicense) {
            String preAgreedLicense = getLicenseKey(R.drawable.mse_pull_64_64) +
                    getLicenseKey(R.drawable.mse_pull_32_32);
            ret = m_sdkPlayer.setPreAgreedLicense(preAgreedLicense);
            if (ret != VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
                ItvLog.e(TAG, String.format(Locale.US, "setPreAgreedLicense() failed with code %s", ret));
                return;
            }
        }
        // Each buffering time is applied only when its integer resource is above 0, so a value of
        // 0 leaves the SDK's own setting in place.
        int initialTime = mContext.getResources().getInteger(R.integer.initial_buffering);
        if (initialTime > 0) {
            m_sdkPlayer.setInitialBufferingTime(initialTime);
        }
        int playbackTime = mContext.getResources().getInteger(R.integer.playback_buffering);
        if (playbackTime > 0) {
            m_sdkPlayer.setPlaybackBufferingTime(playbackTime);
        }
        int maxTime = mContext.getResources().getInteger(R.integer.max_buffering);
        if (maxTime > 0) {
            m_sdkPlayer.setMaxBufferingTime(maxTime);
        }

        // Preferred audio and subtitle languages from the session are handed over only when the
        // session has them, that is, when they are not null.
        String[] preferredAudio = sessionDataManager.getPreferredAudio();
        String[] preferredSubtitles = sessionDataManager.getPreferredSubtitles();
        if (preferredAudio != null) {
            m_sdkPlayer.setPreferredAudioLanguage(preferredAudio);
        }
        if (preferredSubtitles != null) {
            m_sdkPlayer.setPreferredSubtitleLanguage(preferredSubtitles);
        }
    }

    /**
     * Returns current player version
     */
    @Nullable
    public String getPlayerVersion() {
        // Null before the first surface has created the SDK player, and after destroyPlayer.
        if (m_sdkPlayer == null)
            return null;
        return m_sdkPlayer.getVersion(VO_OSMP_MODULE_TYPE.VO_OSMP_MODULE_TYPE_SDK);
    }

    /**
     * Returns current Drm version
     */
    @Nullable
    public String getDrmVersion() {
        if (m_sdkPlayer == null)
            return null;
        return m_sdkPlayer.getVersion(VO_OSMP_MODULE_TYPE.VO_OSMP_MODULE_TYPE_DRM_VENDOR_A);
    }

    private void setPlayerView(SurfaceView view) {
        if (m_sdkPlayer != null) {
            m_sdkPlayer.setView(view);
        }
    }

    /**
     * Stops the video first, notifying PlayerManager, then chooses a path. The 99990 code, with
     * hardware decoding active and no user decoder setting, switches to the software decoder and
     * replays the same item. Any other error, with a listener set, is recorded and reported with a
     * snapshot of the item.
     */
    public void onError(int what, int extra, int ve_player_error_code) {
        ItvLog.e(TAG, "Error message, what is " + what + " extra is " + extra);
        stopVideo(false, true);

        // 99990 is the code the event listener substitutes for one particular SDK event, so that
        // event alone can trigger the decoder fallback.
        if (ve_player_error_code == 99990 && !ItvSession.getInstance().isSoftwareDecoderEnabled()
                && !enableDecoderPreferenceSetting) {
            ItvSession.getInstance().setSoftwareDecoderEnabled(true, true);
            initItvObject(getPlaybackCopy());
        } else if (mListener != null) {
            // Read by the next surfaceCreated run to decide on re-creating the player. The code
            // itself feeds hasPlaybackErrorCode and getPlayerErrorCodeMessage.
            isLastErrorRequiringRecreationOfPlayer = ERRORS_REQUIRING_RECREATE_ON_PLAYER.contains(ve_player_error_code);
            mPlaybackErrorCode = ve_player_error_code;
            mListener.onError(pullPlayable(), mMode, ve_player_error_code);
        }
    }

    /**
     * Stops and closes the SDK player but does not destroy it. reuseStream keeps the tracking
     * stream open for chained playback. stopPlayer true tells PlayerManager that playback is
     * ending. false marks a chained stop, which counts toward the autoplay episode limit when one
     * is set, that is, not -1.
     */
    private void stopVideo(boolean reuseStream, boolean stopPlayer) {
        m_bPaused = false;
        mIsRenderStarted = false;

        stopBookmarkTracking();

        if (m_sdkPlayer != null) {
            try {
                if (mBingeController != null) {
                    mBingeController.hide(false);
                }
                // stopPlayer comes from the bufferingMessages argument of stop(...). setItvObject
                // passes its showBuffer flag here, so setItvObject(object, false) counts as
                // consecutive content.
                if (stopPlayer) {
                    mPlayerManager.onStoppingPlayback();
                } else if (sessionDataManager.getBingeAutoplayEpisodesCount() != -1) {
                    consecutiveContentCount++;
                }
                // Any exception in this block is logged and the remaining steps of the block are
                // skipped.
                m_sdkPlayer.stop();
                m_sdkPlayer.close();
                uninitPlayer();
                if (!reuseStream)
                    TrackingDataManager.getInstance().releaseStream();
            } catch (Exception e) {
                ItvLog.e(TAG, "Error stopping video", e);
            }
            ItvLog.d(TAG, "MediaPlayer stopped.");
        }
    }

    /**
     * Resets per-item subtitle state so the next item applies the preferences again. Subtitles are
     * enabled and then disabled, ending with the SDK and isSubsEnabled both off. It also clears
     * the session's currently-playing entry and removes the surface, logging when there is none.
     */
    private void uninitPlayer() {
        if (m_sdkPlayer != null) {
            isPrefLanguageSelectionPassed = false;
            setSubsEnabled(true);
            setSubsEnabled(false);
            isSubsEnabled = false;
            sessionDataManager.getInfoProvider().setCurrentlyPlaying(null);
            try {
                uninitSurface();
            } catch (IllegalStateException e) {
                ItvLog.w(TAG, e.toString());
            }
            ItvLog.d(TAG, "MediaPlayer released.");
        }
    }

    @Override
    public void setFullScreenManager(PlayerManager manager) {
        mPlayerManager = manager;
    }

    @Override
    public void setPlayerListener(PlayerListener listener) {
        mListener = listener;
        if (mBingeController != null) {
            mBingeController.setPlayer(this, listener);
        }
    }

    /**
     * Shows the view and, with an SDK player, starts it and restarts bookmark and watched tracking
     * and the bar. The listener hears onStartPlayback whenever an item is current, even without an
     * SDK player.
     */
    @Override
    public void resume() {
        show();
        if (m_sdkPlayer != null) {
            m_sdkPlayer.start();
            relativeParent.setKeepScreenOn(true);
            m_bPaused = false;

            startBookmarkTracking();
            mController.startWatchedStatusTracking();
            showController();
        }

        ItvPlayableObject playable = pullPlayable();
        if (playable != null) {
            mListener.onStartPlayback(playable, mMode);
        }
    }

    /**
     * Returns a snapshot of the current item with its live position, or null when nothing is
     * playing. stopPlayback is called on the copy only, so the playing object keeps its state.
     */
    @Override
    @Nullable
    public ItvPlayableObject pullPlayable() {
        if (currentlyPlayingObject != null) {
            ItvPlayableObject copy = new ItvPlayableObject(currentlyPlayingObject);
            // A copy built at a reported position of 0 with a bookmark estimate of 125 ends up at
            // 125 through the fallback below.
            copy.setPosition(getPosition());

            // Fall back to the tracked bookmark position while the player still reports zero.
            if (copy.getPosition() == 0 && mTrackingHandler.getBookmarkPosition() > 0) {
                copy.setPosition(mTrackingHandler.getBookmarkPosition());
            }
            copy.stopPlayback();
            return copy;
        }
        return null;
    }

    @Override
    public boolean setItvObject(Playable object) {
        return setItvObject(object, true);
    }

    /**
     * The base class decides whether the object is accepted. On acceptance, an item still playing
     * is stopped first, keeping resources open as a chained stop, before the new one is prepared.
     * showBuffer is passed on as the stop's bufferingMessages flag.
     */
    @Override
    public boolean setItvObject(Playable object, boolean showBuffer) {
        boolean isSet = super.setItvObject(object, showBuffer);
        if (!isSet) {
            return false;
        }
        // Reset here so each new item may show its binge prompt once.
        isBingeAlreadyShown = false;
        ItvPlayableObject playable = pullPlayable();
        if (mListener != null && playable != null) {
            stop(playable, null, false, true, showBuffer, false);
        }
        return initItvObject(object);
    }

    /**
     * Derives the URL, the start position in seconds and the play mode from the item, then
     * requests a new surface. The SDK work happens later in the surfaceCreated runnable. It
     * returns true in every case, including when the resource or URL is null.
     */
    private boolean initItvObject(Playable playable) {
        PlayableResource resource = playable.getDefaultPlayableResource();

        // A missing default resource leaves a null URL, which is still opened later.
        m_strVideoPath = resource != null ? resource.getPlaybackUrl() : null;
        m_bPaused = false;

        ItvLog.p(TAG, m_strVideoPath);
        ItvLog.d(TAG, new StringBuilder().append("setItvObject() content is encrypted ")
                .append(resource != null ? resource.isEncrypted() : "resource is null").toString());
        hideMseScroller();
        // The sign of m_nInitPos steers the first seek: positive seeks when the open finishes,
        // negative waits for the first frame, and 0 starts wherever the stream starts.
        m_nInitPos = playable.getPosition();
        switch (playable.getType()) {
            case ASSET:
                mMode = PlayMode.VOD;
                break;
            case TV_SCHEDULE:
                TvProgram program = (TvProgram) playable;
                if (program.isCurrentlyRunning()) {
                    long currentTime = System.currentTimeMillis();
                    long startTime = program.getStartDateTime();
                    // The cast applies to the negated difference before the integer division. A
                    // programme that started 600,500 ms ago gives -600500 / 1000 = -600, added to
                    // the item's position.
                    m_nInitPos += (int) -(currentTime - startTime) / 1000;
                    mMode = PlayMode.RESTART_TV;
                    break;
                }
                // A programme no longer running is catch-up; with a start position of 0, the
                // open-finished event seeks explicitly to 0.
                mMode = PlayMode.CUTV;
                break;
            case TV_CHANNEL:
                mMode = PlayMode.LIVE;
                break;
            case SINGLE_RECORDING:
            case RECORDING:
                program = (TvProgram) playable;
                // Recordings of a running programme get the same negative offset as a restarted
                // programme but keep the RECORDING mode.
                if (program.isCurrentlyRunning()) {
                    long currentTime = System.currentTimeMillis();
                    long startTime = program.getStartDateTime();
                    m_nInitPos += (int) -(currentTime - startTime) / 1000;
                }
                mMode = PlayMode.RECORDING;
                break;
            case TRAILER:
                mMode = PlayMode.TRAILER;
                break;
            // Other types leave mMode as it was for the previous item.
            default:
                break;
        }
        ItvLog.d(TAG, "Starting " + m_strVideoPath + " from " + m_nInitPos);
        show();
        playableRequested = playable;
        // Marks the player active before any SDK player or surface exists, so isActive is true
        // from here until the surfaceCreated runnable clears it.
        mStartRequested = true;
        try {
            setupSurface();
        } catch (IllegalStateException e) {
            ItvLog.w(TAG, e.toString());
        }

        return true;
    }

    /**
     * For programmes, it returns wall-clock time: a programme starting at S with position 90 gives
     * S + 90,000. Channels, whether by class or by type, give the current time, and anything else
     * gives the plain position in milliseconds.
     */
    public long getCurrentPlaybackTimeMillis() {
        Playable playable = getPlaybackCopy();
        if (playable instanceof TvProgram) {
            return ((TvProgram) playable).getStartDateTime() + getPosition() * 1000L;
        } else if (playable instanceof TvChannel) {
            return System.currentTimeMillis();
        } else if (playable != null && playable.getType() == ItvObjectType.TV_CHANNEL) {
            return System.currentTimeMillis();
        }

        return getPosition() * 1000L;
    }

    public void stopForGoingInBackground() {
      boolean wasPaused = isPaused();
      stop(false);
      // stop(...) clears isInPausedState, so the pause state captured before the stop is written
      // back afterwards for restoreSavedPlaybackData to pick up.
      isInPausedState = wasPaused;
    }

    @Override
    public void stop(boolean userInitiated) {
        stop(pullPlayable(), getPlaybackCopy(), userInitiated, false, true, false);
      }

    /**
     * False whenever there is no SDK player, whatever m_bPaused holds.
     */
    @Override
    public boolean isPaused() {
        return m_sdkPlayer != null && m_bPaused;
    }

    /**
     * There is no surface between stops and the next initItvObject; setBookmark uses this to skip
     * zero positions.
     */
    private boolean isStopped() {
        return m_svMain == null;
    }

    /**
     * Live playback is never paused for an overlay. For seekable playback it remembers whether the
     * user had already paused, so resumeOnOverlayViewHidden does not unpause a user pause.
     */
    public void pauseOnOverlayViewShown() {
        if (isSeekable()) {
            isInPausedState = isPaused();
            mController.pause();
        }
    }

    /**
     * Resumes only when the overlay caused the pause. The flag is cleared either way, so the next
     * overlay starts fresh.
     */
    public void resumeOnOverlayViewHidden() {
        if (!isInPausedState) {
            mController.resume();
        }
        isInPausedState = false;
    }

    /**
     * Repeated calls do nothing once paused. The bookmark is saved and the listener notified
     * before the SDK pauses. m_bPaused is set only when CasIdProvider.isPlayerPlaying reports
     * playing and the SDK pause returns no error, so a failed pause leaves the player counted as
     * playing.
     */
    @Override
    public void pause() {
        if (m_bPaused)
            return;

        mController.stopWatchedStatusTracking();
        ItvPlayableObject playable = pullPlayable();
        // Bookmark and onPause are skipped without a listener, and the screen is then kept on.
        if (playable != null && currentlyPlayingObject != null) {
            if (mListener != null) {
                setBookmark(playable, currentlyPlayingObject);
                relativeParent.setKeepScreenOn(false);
                mListener.onPause(playable, mMode);
            }
        }

        if (m_sdkPlayer != null) {
            if (CasIdProvider.isPlayerPlaying(m_sdkPlayer)) {
                VO_OSMP_RETURN_CODE nRet = m_sdkPlayer.pause();
                if (nRet == VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
                    m_bPaused = true;
                }
            }
        }

        stopBookmarkTracking();
    }

    @Override
    public void hide() {
        relativeParent.setVisibility(View.GONE);
    }

    @Override
    public void hideController() {
        mController.hide();
        hideMseScroller();
    }

    @Override
    public void showController() {
        if (mBingeController != null && mBingeController.isShown() || mController.isShown()) {
            mController.resumeTimeUpdate();
        } else {
            mController.show();
            hideMseScroller();
        }
    }

    @Override
    public void start() {
        resume();
    }

    @Override
    public void show() {
        relativeParent.setVisibility(View.VISIBLE);
    }

    @Override
    public void stop() {
        stop(false);
    }

    /**
     * Skipped while isInPausedState holds, and when the player is stopped and the snapshot
     * position is 0 or less. Only three item types store a bookmark.
     */
    private void setBookmark(Playable playable, Playable current) {
        if (playable == null || current == null || isInPausedState || (isStopped() && (playable.getPosition() <= 0)))
            return;

        // cases are ItvObjectType ordinals
        switch (current.getType().ordinal()) {
            case 5:
            case 6:
            case 12:
                // PlayerManager receives the stored position before the update and the new one in
                // the snapshot; the current item then takes the new position, so repeated calls do
                // not repeat the old one.
                mPlayerManager.setBookmark(playable, current.getPosition(), getPlaybackCopy());
                current.setPosition(playable.getPosition());
                break;
        }
    }

    /**
     * The order matters. The duration is read while the SDK player is still open, the bookmark is
     * saved before currentlyPlayingObject is cleared, and the listener hears onStop before
     * stopVideo closes the player. data falls back to the snapshot when the caller gives none.
     */
    void stop(PlayableCopy playable, CommonInfo data, boolean finished, boolean keepResourcesOpen, boolean bufferingMessages, boolean isExit) {

        // Must come before stopVideo, which closes the SDK player and leaves getDuration with
        // nothing to read.
        long duration = TimeUnit.MILLISECONDS.toSeconds(getDuration());
        mController.stopWatchedStatusTracking();
        isInPausedState = false;
        mTrackingHandler.removeMessages(TrackingHandler.MSG_PLAY_TIME);
        setBookmark(playable, currentlyPlayingObject);
        hideController();

        // Cleared here, so pullPlayable returns null for the rest of the stop and during the
        // stopVideo call below.
        currentlyPlayingObject = null;
        if (!keepResourcesOpen) {
            setItvObject(null);
        }
        hide();

        // Without a listener or a snapshot, nothing is reported, but the SDK player is still
        // stopped below.
        if (mListener != null && playable != null) {
            if (data == null)
                data = playable;

            mListener.onStop(playable, data, mMode, finished, keepResourcesOpen, isExit, (int) duration);
        }

        if (m_sdkPlayer != null) {
            stopVideo(keepResourcesOpen, bufferingMessages);
        }
    }

    @Override
    public TrackingDataManager.TrackingInfoProvider getTrackingProvider() {
        return mProvider;
    }

    /**
     * Any open stream menu is closed first. Leaving full screen also closes the multiscreen
     * scroller.
     */
    @Override
    public void goFullScreen(boolean full) throws InstantiationException {
        mController.hideStreamSelection();
        if (full) {
            mController.goFullScreen();
        } else {
            mController.restoreSize();
            hideMseScroller();
        }
    }

    /**
     * Only live channels are unseekable. Restart, catch-up, recordings, VOD and trailers all allow
     * seeking, and overlay pauses and the seek bar follow this.
     */
    @Override
    public boolean isSeekable() {
        return mMode != PlayMode.LIVE;
    }

    RelativeLayout getParent() {
        return mParent;
    }

    PlayerManager getPlayerManager() {
        return mPlayerManager;
    }

    @Override
    public void ff() {
        if (m_sdkPlayer != null) {
            // Example: at 100 s the target is 130,000 ms, capped at getDuration, so a 120,000 ms
            // stream seeks to 120,000.
            goTo(Math.min(getPosition() * 1000 + TRICKPLAY_INTERVAL, getDuration()));
        }
    }

    @Override
    public void rew() {
        if (m_sdkPlayer != null) {
            // Example: at 20 s the target 20,000 - 30,000 is negative and is raised to 0.
            goTo(Math.max(getPosition() * 1000 - TRICKPLAY_INTERVAL, 0));
        }
    }

    /**
     * Duration in milliseconds, taken from the seekable window max minus min. It falls back to the
     * SDK's own duration when that window is zero or negative, and is 0 without a player.
     */
    int getDuration() {

        int duration = 0;
        if (m_sdkPlayer != null) {

            long minPosition = m_sdkPlayer.getMinPosition();
            long maxPosition = m_sdkPlayer.getMaxPosition();
            duration = (int) (maxPosition - minPosition);

            if (duration <= 0) {
                duration = (int) m_sdkPlayer.getDuration();
            }

        }
        return duration;
    }

    @Override
    public int getPosition() {
        int seconds = 0;
        if (m_sdkPlayer != null) {
            long nPos = m_sdkPlayer.getPosition();
            long minPos = m_sdkPlayer.getMinPosition();
            // Position in whole seconds from the window start: an SDK position of 7,265,400 with a
            // minimum of 7,200,000 gives 65, the division dropping the 400 ms.
            seconds = (int) ((nPos - minPos) / 1000);

            ItvLog.d(TAG, "reported position " + seconds);
        }
        ItvLog.d(TAG, "position " + seconds);
        return seconds;
    }

    /**
     * && binds tighter than ||. A pending start counts as active before the SDK player exists, and
     * otherwise an SDK player plus a known item is needed.
     */
    @Override
    public boolean isActive() {
        return mStartRequested || m_sdkPlayer != null && (getPlaybackCopy() != null || currentlyPlayingObject != null);
    }

    void goTo(int milliseconds) {
        goTo(milliseconds, false);
    }

    /**
     * Seeks to a time in milliseconds measured from the start of the seekable window, so the SDK
     * gets min position plus target. It does nothing unless the item allows trick play.
     */
    private void goTo(int milliseconds, boolean silent) {

        ItvLog.d(TAG, "go to " + milliseconds);

        if (m_sdkPlayer != null && currentlyPlayingObject != null && currentlyPlayingObject.isTrickplayAllowed()) {
            PlayableCopy playable = pullPlayable();
            if (playable != null) {
                int currentPosition = playable.getPosition() * 1000;
                boolean isForward = currentPosition < milliseconds;
                // Example: at 65 s with a target of 95,000 ms, the difference is 30 seconds and
                // isForward is true; these values go to onSeek.
                int seekTimeInSeconds = Math.abs(currentPosition - milliseconds) / 1000;
                ItvLog.d(TAG, "seek difference " + seekTimeInSeconds + " forward " + isForward);

                ItvLog.d(TAG, "seeking to " + milliseconds);
                int minPosition = (int) m_sdkPlayer.getMinPosition();
                m_sdkPlayer.setPosition(minPosition + milliseconds);

                // The silent form is used for the first seek after render, so that seek is not
                // reported to the listener as a user seek.
                if (!silent) {
                    playable.setPosition(milliseconds / 1000);
                    mListener.onSeek(playable, mMode, isForward, seekTimeInSeconds);
                }
                // Time updates on the bar stop until the controller resumes them. The seek event
                // from the SDK restarts watched tracking and raises the curtain.
                mController.stopTimeUpdate();
            }
        }
    }

    private void initBufferingView() {
        mBufferingView = (ProgressBar) relativeParent.findViewById(R.id.buffering_view);
        curtain = relativeParent.findViewById(R.id.curtain);
    }

    private void showBuffering() {
        mBufferingView.setVisibility(View.VISIBLE);
    }

    private void hideBuffering() {
        mBufferingView.setVisibility(View.GONE);
    }

    /**
     * Raising the curtain also reseeds bookmark tracking from the position actually reached.
     */
    private void curtainUp() {
        curtain.setVisibility(View.INVISIBLE);
        startBookmarkTracking();
    }

    /**
     * Pending position ticks are always removed first, so there is never more than one chain. A
     * new chain starts only when active and not paused, seeded with the real position.
     */
    private void startBookmarkTracking() {
        mTrackingHandler.removeMessages(TrackingHandler.MSG_TRACK_POSITION);
        if (isActive() && !isPaused()) {
            mTrackingHandler.setBookmarkPosition(getPosition());
            mTrackingHandler.sendEmptyMessageDelayed(TrackingHandler.MSG_TRACK_POSITION, TrackingHandler.TICK_PERIOD);
        }
    }

    private void stopBookmarkTracking() {
        mTrackingHandler.removeMessages(TrackingHandler.MSG_TRACK_POSITION);
    }

    private void curtainDown() {
        curtain.setVisibility(View.VISIBLE);
    }

    /**
     * After this, the next surfaceCreated run has to call initPlayer again; onError never destroys
     * the player by itself.
     */
    private void destroyPlayer() {
        if (m_sdkPlayer != null) {
            ItvLog.d(TAG, "destroyPlayer()");
            m_sdkPlayer.destroy();
            m_sdkPlayer = null;
        }
    }

    /**
     * Removes every view from the outer parent, including the binge view and tablet overlay added
     * there, and drops the context. The player cannot be used afterwards.
     */
    @Override
    public void cleanup() {
        destroyPlayer();
        if (mParent != null) {
            mParent.removeAllViews();
            mParent = null;
        }
        mContext = null;
    }

    /**
     * One Track per SDK audio track, in SDK order, so an array index equals the SDK audio index. A
     * negative count gives an empty array.
     */
    @NonNull
    private Track[] getAudioTracks() {
        int count = m_sdkPlayer != null ? m_sdkPlayer.getAudioCount() : 0;
        int audioTracksCount = Math.max(0, count);
        Track[] audioTracks = new Track[audioTracksCount];
        VOOSMPAssetProperty property;
        String audioKey;

        for (int i = 0; i < audioTracksCount; i++) {
            property = m_sdkPlayer.getAudioProperty(i);
            // Tracks without properties are named after the audio string plus a 1-based number, so
            // the first becomes "<audio>1". Otherwise the property at index 1 is used.
            if (property.getPropertyCount() == 0) {
                audioKey = mContext.getString(R.string.audio) + Integer.toString(i + 1);
            } else {
                audioKey = (String) property.getValue(1);
            }
            audioTracks[i] = new Track(audioKey, -1, (byte) -1);
        }

        return audioTracks;
    }

    void setAudioStream(Track track) {
        if (m_sdkPlayer != null) {
            VOOSMPAssetIndex assetIndex = m_sdkPlayer.getPlayingAsset();
            int newAudioIndex = getAudioIndex(track);

            // Only a change of index is committed. A track not found gives -1, which differs from
            // any real index and is passed to selectAudio.
            if (assetIndex.getAudioIndex() != newAudioIndex) {
                m_sdkPlayer.selectAudio(newAudioIndex);
                m_sdkPlayer.commitSelection();
            }
            mController.hideStreamSelection();
        }
    }

    /**
     * Uses Track equality on the language code, so two tracks sharing a code resolve to the first
     * one.
     */
    private int getAudioIndex(Track track) {
        List<Track> audioTracks = Arrays.asList(getAudioTracks());
        return audioTracks.indexOf(track);
    }

    void setAudioStreamsInController() {
        if (m_sdkPlayer != null) {
            VOOSMPAssetIndex assetIndex = m_sdkPlayer.getPlayingAsset();
            if (assetIndex != null) {
                Track[] streams = getAudioTracks();
                // The audio menu is offered only when there are at least two tracks; the selection
                // shown is the SDK's playing audio index.
                if (streams.length > 1) {
                    mController.addStreams(isSubsEnabled, R.string.audio, HlsMediaController.AUDIO, assetIndex.getAudioIndex(), streams);
                }
            }
        }
    }

    /**
     * Same naming as audio tracks: the subtitles string plus a 1-based number when the track has
     * no properties.
     */
    private String getTextTrackKey(int index) {
        String textKey = null;
        if (m_sdkPlayer != null) {
            VOOSMPAssetProperty property = m_sdkPlayer.getSubtitleProperty(index);

            if (property.getPropertyCount() == 0) {
                textKey = mContext.getString(R.string.subtitles) + Integer.toString(index + 1);
            } else {
                textKey = (String) property.getValue(1);
            }
        }
        return textKey;
    }

    private String getAudioKey(int index) {
        String audioKey = null;
        if (m_sdkPlayer != null) {
            VOOSMPAssetProperty property = m_sdkPlayer.getAudioProperty(index);

            if (property.getPropertyCount() == 0) {
                // This fallback appends the index as given, so index 0 reads "<audio>0". The
                // language check later splits this key.
                audioKey = mContext.getString(R.string.audio) + Integer.toString(index);
            } else {
                audioKey = (String) property.getValue(1);
            }
        }
        return audioKey;
    }

    /**
     * Index 0 is always an "off" entry, and SDK subtitle i sits at i + 1. Two SDK subtitles give
     * an array of 3; no SDK player, or a count of 0 or less, gives an empty array.
     */
    @NonNull
    private Track[] getTextTracks() {
        int subtitlesCount = 0;
        Track[] subtitlesTracks = new Track[0];
        if (m_sdkPlayer != null) {
            subtitlesCount = m_sdkPlayer.getSubtitleCount();
            if (subtitlesCount <= 0) {
                return subtitlesTracks;
            }

            // Counts the leading "off" entry in the array size.
            subtitlesCount++;
            subtitlesTracks = new Track[subtitlesCount];
            subtitlesTracks[0] = new Track(mContext.getString(R.string.off), R.string.off, (byte) 0);

            for (int i = 0; i < (subtitlesCount - 1); i++) {
                String textKey = getTextTrackKey(i);
                subtitlesTracks[i + 1] = new Track(textKey, -1, (byte) -1);
            }
        }
        return subtitlesTracks;
    }

    void setSubtitleStreamsInController() {
        if (m_sdkPlayer != null) {
            VOOSMPAssetIndex assetIndex = m_sdkPlayer.getPlayingAsset();
            if (assetIndex != null) {
                Track[] streams = getTextTracks();
                if (streams.length > 0) {
                    // The SDK index is shifted by one to match the array: SDK index k is shown as
                    // position k + 1, beyond the "off" entry at 0.
                    mController.addStreams(isSubsEnabled, R.string.subtitles, HlsMediaController.SUBTITLES, assetIndex.getSubtitleIndex() + 1, streams);
                }
            }
        }
    }

    private int getTextTrackIndex(Track track) {
        List<Track> subtitlesTracks = Arrays.asList(getTextTracks());
        return subtitlesTracks.indexOf(track);
    }

    /**
     * Must only be called with an SDK player present; the field mirrors what was last asked of the
     * SDK.
     */
    private void setSubsEnabled(boolean enabled) {
        ItvLog.d(TAG, "setSubsEnabled(): " + enabled);
        m_sdkPlayer.enableSubtitle(enabled);
        isSubsEnabled = enabled;
    }

    void setSubtitlesStream(Track track) {
        if (m_sdkPlayer != null) {
            int newTextIndex = getTextTrackIndex(track);
            // 0 is the "off" entry and -1 is a track not found; both turn subtitles off and store
            // "no CC".
            if (newTextIndex <= 0) {
                setSubsEnabled(false);
                saveCCEnabled(false);
            } else {
                // Converts back from the menu position to the SDK index, so menu position 2
                // selects SDK subtitle 1.
                newTextIndex -= 1;
                setSubsEnabled(true);
                saveCCEnabled(isCC(track));

                VOOSMPAssetIndex assetIndex = m_sdkPlayer.getPlayingAsset();

                if (assetIndex.getSubtitleIndex() != newTextIndex) {
                    m_sdkPlayer.selectSubtitle(newTextIndex);
                    m_sdkPlayer.commitSelection();
                }
            }
            mController.hideStreamSelection();
        }
    }

    /**
     * Case-insensitive, unlike the Track constructor's naming rule, so "CC1" counts as CC here but
     * keeps a Locale-based name there.
     */
    private boolean isCC(Track track) {
        return track != null && track.getLangCode() != null
                && track.getLangCode().toLowerCase(Locale.US).startsWith("cc");
    }

    /**
     * Starts at 1 to skip the "off" entry, so the list of the earlier example, "off", "cc1", "fr",
     * returns true.
     */
    private boolean hasNonCC(Track[] streams) {
        for (int i = 1; i < streams.length; i++) {
            if (!isCC(streams[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * The context has to be a SharedMain; it owns the cast button logic.
     */
    private void addCastButton() {
        ((SharedMain) mContext).addCastButton(mToolbar.getMenu(), new ThemedMediaRouteDialogFactory(null, null));
    }

    /**
     * Every gesture is ignored while the multiscreen scroller is showing or before an SDK player
     * exists. Single tap toggles the bar, double tap switches size where half screen is supported,
     * and vertical flings reach the listener as focus directions.
     */
    private final OnPlayerGestureListener mGestureListener = new OnPlayerGestureListener() {
        @Override
        public void onSingleTap() {
            if (m_sdkPlayer == null || isMseScrollerShown()) return;

            if (mController.isShown()) {
                hideController();
            } else {
                showController();
            }
        }

        @Override
        public void onDoubleTap() {
            if (m_sdkPlayer != null && !isMseScrollerShown() && (mPlayerManager != null) && mPlayerManager.isHalfScreenSupported()) {
                mController.switchSize();
            }
        }

        @Override
        public void onLongClick() {
        }

        @Override
        public void onGestureLeft() {
        }

        @Override
        public void onGestureRight() {
        }

        @Override
        public void onGestureUp() {
            if (m_sdkPlayer != null && !isMseScrollerShown()) {
                if (mListener != null) {
                    mListener.onGesture(View.FOCUS_UP);
                }
            }
        }

        @Override
        public void onGestureDown() {
            if (m_sdkPlayer != null && !isMseScrollerShown()) {
                if (mListener != null) {
                    mListener.onGesture(View.FOCUS_DOWN);
                }
            }
        }
    };

    public boolean isMseScrollerShown() {
        return mMseScroller != null && mMseScroller.isShown();
    }

    public void hideMseScroller() {
        if (isMseScrollerShown())
            mMseScroller.hide();
    }

    /**
     * Shown only in full screen and when not already showing, with the bar hidden first. Devices
     * are STB devices able to receive a push, or an empty list without a StbManager. The exit bar
     * is made visible even when the scroller itself was not shown.
     */
    public void showMseScroller() {
        try {
            if ((mMseScroller != null) && !mMseScroller.isShown() && mPlayerManager != null && mPlayerManager.isFullScreen()) {
                if (mController.isShown())
                    hideController();

                ArrayList<ItvScreenDevice> devices = new ArrayList<>();
                if (ItvFusionApp.isInstantiated(StbManager.class)) {
                    //show STB devices
                    devices = ItvFusionApp.getInstance(StbManager.class).getDevicesWithCapability(ItvScreenDevice.ItvScreenCapability.PUSH);
                }
                mMseScroller.show(devices);
            }
            // Runs outside the full-screen check, so the exit bar can appear without the scroller.
            if (exitButtonLayout != null) {
                exitButtonLayout.setVisibility(View.VISIBLE);
            }
        } catch (InstantiationException e) {
            return;
        }
    }

    /**
     * Shared by the scroller's exit button and the exit-button bar. On phones, hiding the scroller
     * hides the details overlay through its visibility listener.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            hideMseScroller();
        }
    };

    /**
     * Links the video surface's life to the SDK player: creation starts playback, changes are
     * passed on, and destruction detaches the view.
     */
    private final SurfaceHolder.Callback m_cbSurfaceHolder = new SurfaceHolder.Callback() {
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            if (m_sdkPlayer != null) {
                ItvLog.d(TAG, "surface changed to " + width + ":" + height);
                // Tells the SDK the resize is done and relays out the surface at the new size.
                m_sdkPlayer.setSurfaceChangeFinished();

                m_svMain.requestLayout();
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            ItvLog.i(TAG, "Surface Created");
            // Posting happens once per surface lifetime. The flag is cleared in setupSurface and
            // surfaceDestroyed, and the post lets the runnable run on the UI thread after this
            // callback returns.
            if (!mSurfaceCreated) {
                relativeParent.post(surfaceCreated);
                relativeParent.setKeepScreenOn(true);
            }
            mSurfaceCreated = true;
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            ItvLog.d(TAG, "Surface Destroyed");
            // Detaches the player from the vanished surface. The SDK player itself stays open.
            mSurfaceCreated = false;
            setPlayerView(null);
        }
    };

    /**
     * Receives SDK callbacks. Synchronous ones are handed to CasIdProvider, asynchronous ones are
     * dispatched by event ordinal, and every asynchronous event is answered with no-error.
     */
    private final VOCommonPlayerListener m_listenerEvent = new VOCommonPlayerListener() {
        private final String TAG = HlsPlayer.class.getSimpleName();

        @Override
        public VO_OSMP_RETURN_CODE onVOSyncEvent(VO_OSMP_CB_SYNC_EVENT_ID nID, int nParam1, int nParam2, Object obj) {
            // CasIdProvider receives this player and the current item along with the raw event
            // arguments, and its return code goes back to the SDK.
            return CasIdProvider.onVOSyncEvent(HlsPlayer.this, nID, nParam1, nParam2, obj, currentlyPlayingObject);
        }

        @Override
        public VO_OSMP_RETURN_CODE onVOEvent(VO_OSMP_CB_EVENT_ID nID, int nParam1,
                                             int nParam2, Object obj) {
            // cases are VO_OSMP_CB_EVENT_ID ordinals
            switch (nID.ordinal()) {

                // These ordinals are all treated as errors. nParam1 is passed as the player error
                // code, so the recreate set and the error-code message see the SDK's own code.
                case 0:
                case 21:
                case 60:
                case 61:
                case 62:
                case 63:
                case 64:
                case 66:
                case 67:
                case 73:
                    ItvLog.e(TAG, "Error " + nID.name());
                    onError(nID.getValue(), 0, nParam1);
                    break;
                // This event is reported with the code 99990, which onError treats as the trigger
                // for the software-decoder fallback.
                case 11:
                    onError(nID.getValue(), 0, 99990);
                    break;
                // End of content, handled only while an item is current. The snapshot is stopped
                // as an exit and then reported through onFinish.
                case 1:
                    if (currentlyPlayingObject != null) {
                        PlayableCopy playable = pullPlayable();
                        // Position 0 goes through setBookmark, so a finished item is bookmarked to
                        // start again from the beginning.
                        playable.setPosition(0);
                        stop(playable, null, false, false, true, true);
                        if (mListener != null) {
                            mListener.onFinish(playable, mMode);
                        }
                    }
                    break;
                // Logged as a seek. It raises the curtain dropped for the first seek and restarts
                // watched tracking.
                case 8:
                    ItvLog.d(TAG, "seek " + nParam1 + ":" + nParam2);
                    mController.startWatchedStatusTracking();
                    curtainUp();
                    break;
                // The first frame has rendered, so touches now count. It applies the delayed first
                // seek or raises the curtain, then reports the start and fills the audio and
                // subtitle menus.
                case 16:
                    mIsRenderStarted = true;
                    if (m_svMain != null) {
                        ItvLog.i(TAG, "surface size " + m_svMain.getWidth() + "x" + m_svMain.getHeight());
                    }

                    // A negative start means a running programme. The curtain stays down, and a
                    // silent seek to the item's stored position is queued; the seek event then
                    // raises the curtain.
                    if (HlsPlayer.this.m_nInitPos < 0) {
                        if (currentlyPlayingObject != null) {
                            Runnable runner = new Runnable() {
                                @Override
                                public void run() {
                                    if (currentlyPlayingObject != null) {
                                        goTo(currentlyPlayingObject.getPosition() * 1000, true);
                                        m_nInitPos = 0;
                                        pauseOnRender();
                                    }
                                }
                            };

                            // A delay of 0 still queues the seek on the tracking handler's looper,
                            // after this event has been handled.
                            mTrackingHandler.postDelayed(runner, 0);
                        }
                    } else {
                        // Normal start: tracking begins at once and the curtain goes up without
                        // waiting for a seek.
                        mController.startWatchedStatusTracking();
                        curtainUp();
                        pauseOnRender();
                    }

                    // Reported on every render-start event, so a stream that renders again sends
                    // onStartPlayback again.
                    ItvPlayableObject playable = pullPlayable();
                    if ((mListener != null) && (playable != null)) {
                        mListener.onStartPlayback(playable, mMode);
                    }
                    // Filled now because the tracks are known only once the stream renders.
                    setAudioStreamsInController();
                    setSubtitleStreamsInController();
                    updateSeekBarRowVisibility();
                    break;
                // Logged as the asynchronous open finishing. On success it counts one play,
                // restarts the play-time ticks and starts the SDK player. On failure it raises the
                // curtain and reports the SDK result through onError.
                case 70:
                    ItvLog.v(TAG, "OnEvent VOOSMP_SRC_CB_Open_Finished, param is %d " + nParam1);
                    if (nParam1 == VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE.getValue()) {
                        ItvLog.d(TAG, "MediaPlayer is opened async.");
                        mProvider.addPlayCount(1);
                        mTrackingHandler.removeMessages(TrackingHandler.MSG_PLAY_TIME);
                        mTrackingHandler.sendEmptyMessageDelayed(TrackingHandler.MSG_PLAY_TIME, TrackingHandler.TICK_PERIOD);
                        VO_OSMP_RETURN_CODE nRet = m_sdkPlayer.start();
                        if (nRet == VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
                            ItvLog.d(TAG, "MediaPlayer run async");
                        } else {
                            onError(nRet.getValue(), 0, -1);
                        }
                        // A positive start is applied here in milliseconds and then cleared, so
                        // 300 seeks to 300,000. A negative start drops the curtain until render. A
                        // zero start in catch-up seeks to 0.
                        if (HlsPlayer.this.m_nInitPos > 0) {
                            m_sdkPlayer.setPosition(m_nInitPos * 1000L);
                            m_nInitPos = 0;
                        } else if (HlsPlayer.this.m_nInitPos < 0) {
                            curtainDown();
                        } else if (HlsPlayer.this.mMode == PlayMode.CUTV) {
                            m_sdkPlayer.setPosition(0);
                        }
                    } else {
                        curtainUp();
                        onError(nParam1, 0, -1);
                    }
                    break;
                // Buffer start; the constant VIDEO_START_BUFFER tells video from audio, and either
                // one shows the spinner.
                case 2:
                case 4:
                    if (nID == VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_VIDEO_START_BUFFER) {
                        mVideoBufferStart = true;
                    } else {
                        mAudioBufferStart = true;
                    }
                    showBuffering();
                    break;
                // Buffer stop. The spinner hides only when neither stream is buffering, so a video
                // stop during audio buffering leaves it up.
                case 3:
                case 5:
                    if (nID == VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_VIDEO_STOP_BUFFER) {
                        mVideoBufferStart = false;
                    } else {
                        mAudioBufferStart = false;
                    }
                    if (!mAudioBufferStart && !mVideoBufferStart) {
                        hideBuffering();
                    }
                    break;
                // Applies subtitle preferences at most once per item. The flag set in
                // enablePreferredTextTrack blocks later events until uninitPlayer resets it.
                case 23:
                case 78:
                    if (m_sdkPlayer != null && !isPrefLanguageSelectionPassed) {
                        enablePreferredTextTrack();
                    }
                    break;
                // These three ordinals are only logged.
                case 68:
                    ItvLog.v(TAG, "OnEvent VOOSMP_SRC_CB_Download_Fail_Waiting_Recover, param is %d " + nParam1);
                    break;
                case 69:
                    ItvLog.v(TAG, "OnEvent VOOSMP_SRC_CB_Download_Fail_Recover_Success, param is %d " + nParam1);
                    break;
                case 65:
                    ItvLog.v(TAG, "OnEvent VOOSMP_SRC_CB_BA_Happened, param is %d " + nParam1);
                    break;
                // Adaptive-streaming information events, used only for logging bitrate and
                // media-type changes.
                case 72: {
                    VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT eventID = VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT.valueOf(nParam1);
                    switch (eventID) {
                        case VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_BITRATE_CHANGE:
                            ItvLog.v(TAG, "OnEvent VOOSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_BITRATE_CHANGE, param2 is " + nParam2);
                            break;
                        case VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_MEDIATYPE_CHANGE: {
                            ItvLog.v(TAG, "OnEvent VOOSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_MEDIATYPE_CHANGE, param2 is " + nParam2);
                            VO_OSMP_AVAILABLE_TRACK_TYPE trackType = VO_OSMP_AVAILABLE_TRACK_TYPE.valueOf(nParam2);
                            switch (trackType) {
                                case VO_OSMP_AVAILABLE_PUREAUDIO:
                                    ItvLog.v(TAG, "OnEvent VOOSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_MEDIATYPE_CHANGE, VOOSMP_AVAILABLE_PUREAUDIO");
                                    break;
                                case VO_OSMP_AVAILABLE_PUREVIDEO:
                                    ItvLog.v(TAG, "OnEvent VOOSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_MEDIATYPE_CHANGE, VOOSMP_AVAILABLE_PUREVIDEO");
                                    break;
                                case VO_OSMP_AVAILABLE_AUDIOVIDEO:
                                    ItvLog.v(TAG, "OnEvent VOOSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_MEDIATYPE_CHANGE, VOOSMP_AVAILABLE_AUDIOVIDEO");
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                        default:
                            break;
                    }
                }
                break;
                default:
                    break;
            }
            // No-error is returned for every event, including those just reported as errors.
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
        }
    };

    /**
     * Decides whether subtitles start on. A remembered CC choice enables them when any CC track
     * exists. Otherwise, once the playing audio track is known, non-CC subtitles are enabled only
     * when the audio is not in the first preferred audio language.
     */
    private void enablePreferredTextTrack() {
        Track[] subtitlesTracks = getTextTracks();
        // Returning here does not mark the selection as done, so a later track event tries again.
        if (subtitlesTracks.length == 0) {
            return;
        }
        // The preferred audio list, not the subtitle list, decides the subtitle default.
        String[] prefLanguages = sessionDataManager.getPreferredAudio();

        Track[] audioTracks = getAudioTracks();

        VOOSMPAssetIndex assetIndex = m_sdkPlayer.getPlayingAsset();

        // Only enables subtitles; the subtitle track the SDK has selected is left as it is.
        if (isCcEnabledSharedPreferences) {
            for (Track track : subtitlesTracks) {
                if (isCC(track)) {
                    setSubsEnabled(true);
                    isPrefLanguageSelectionPassed = true;
                    break;
                }
            }
        }

        // With no audio track index yet, the selection stays pending for the next track event.
        if (!isPrefLanguageSelectionPassed && audioTracks.length > 0 && assetIndex != null
                && assetIndex.getAudioIndex() > -1) {
            isPrefLanguageSelectionPassed = true;
            if (hasNonCC(subtitlesTracks)) {
                // Example: preferred "en" with audio "fr" gives false from the match, so subtitles
                // are turned on.
                setSubsEnabled(!isPreferredLanguageSelected(getAudioKey(assetIndex.getAudioIndex()), prefLanguages));
            } else {
                setSubsEnabled(false);
            }
        }
    }

    /**
     * Only the first preferred language counts. The track key's part before the first "-" is
     * compared by Locale language, so "en-US" matches "en", while an empty preferred language
     * never matches.
     */
    private static boolean isPreferredLanguageSelected(String audioTrack, String[] prefLanguages) {

        if (prefLanguages == null || prefLanguages.length == 0) {
            return false;
        } else {
            String[] parts = audioTrack.split("-");
            String trackLanguage = parts[0];
            Locale audioLocale = new Locale(prefLanguages[0]);
            // Locale normalises the codes, so case differences such as "EN" versus "en" still
            // match.
            if (!audioLocale.getLanguage().isEmpty() && audioLocale.getLanguage().equals(new Locale(trackLanguage).getLanguage())) {
                return true;
            }
            return false;
        }
    }

    /**
     * Passed to the controller with each track list and kept equal to the last state set on the
     * SDK.
     */
    private boolean isSubsEnabled = false;
    /**
     * Once-per-item guard for enablePreferredTextTrack, reset in uninitPlayer.
     */
    private boolean isPrefLanguageSelectionPassed = false;

    /**
     * Created in initPlayer and kept across items; set to null only by destroyPlayer.
     */
    private VOCommonPlayer m_sdkPlayer = null;
    private SurfaceView m_svMain = null;
    private SurfaceHolder m_shMain = null;
    /**
     * Start position in seconds for the next open. Its sign picks where the first seek happens
     * (see initItvObject).
     */
    private int m_nInitPos = -1;
    private String m_strVideoPath = "";
    private boolean m_bPaused = false;
    /**
     * Ensures each surface posts the start runnable once; cleared when a surface is set up or
     * destroyed.
     */
    private Boolean mSurfaceCreated = Boolean.valueOf(false);
    /**
     * True from initItvObject until the surfaceCreated runnable has opened the stream.
     */
    private boolean mStartRequested;
    /**
     * Hands the requested item from initItvObject to the surfaceCreated runnable, which consumes
     * it and sets it back to null.
     */
    private Playable playableRequested;
    private boolean isCcEnabledSharedPreferences;
    /**
     * Holds two things: whether the user had paused before an overlay, and a pause to reapply at
     * the next first frame after going to the background.
     */
    private boolean isInPausedState = false;
    /**
     * Decoder choice of the player in use; a change forces the SDK player to be re-created.
     */
    private boolean lastPlaybackUsedSWDecoder = false;
    /**
     * Set in onError from the recreate set and consumed, then reset, by the next surfaceCreated
     * run.
     */
    private boolean isLastErrorRequiringRecreationOfPlayer = false;

    /**
     * The seek bar row is shown for every mode except live.
     */
    private void updateSeekBarRowVisibility() {
        mController.setSeekBarRowVisibility(isSeekable() ? View.VISIBLE : View.GONE);
    }

    /**
     * Updates the field at once. The preference write uses apply, so it is saved asynchronously.
     */
    private void saveCCEnabled(boolean isEnabled) {
        isCcEnabledSharedPreferences = isEnabled;
        mPrefs.edit().putBoolean(CC_ENABLED_KEY, isEnabled).apply();
    }

    /**
     * A null result from the stream becomes "", and any other is trimmed.
     */
    private String getLicenseKey(int resourceId) {
        String key = LayoutUtils.getFromStream(mContext, mContext.getResources().openRawResource(resourceId), 31);
        return key == null ? "" : key.trim();
    }

    /**
     * Null when binge is disabled. Otherwise the edge manager builds the promise for the current
     * item with the parental lock state.
     */
    @Nullable
    Promise<BingeObject> getBingePromise() {
        if (mBingeController != null) {
            return mEdgeManager.createBingePromise(getPlaybackCopy(), mParentalManager.isLocked());
        }
        return null;
    }

    /**
     * Casts the constructor's context, so it needs an Activity and fails after cleanup has cleared
     * it.
     */
    Activity getActivity() {
        return (Activity) mContext;
    }

    @Override
    public void setUserActive() {
        ItvLog.d(TAG, "setUserActive()");
        lastUserActivityTime = System.currentTimeMillis();
        consecutiveContentCount = 0;
    }

    /**
     * Each limit is disabled by -1. With an episode limit of 3, the third chained item makes the
     * user idle. With a 3,600 s limit, idleness starts 3,600,000 ms after the last setUserActive.
     */
    @Override
    public boolean isUserIdle() {
        int maxContent = sessionDataManager.getBingeAutoplayEpisodesCount();
        long timeLimit = sessionDataManager.getBingeAutoplayTimeLimitSeconds();
        return (maxContent != -1 && consecutiveContentCount >= maxContent) ||
        (timeLimit != -1 && lastUserActivityTime + TimeUnit.SECONDS.toMillis(timeLimit) < System.currentTimeMillis());
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    // The main screen's calls (MobilePlayer).

    private PlayerContentDownloader mContentDownloader;
    /**
     * The SDK error code of the last failed playback, -1 while there is none.
     */
    private int mPlaybackErrorCode = -1;
    /**
     * isInPausedState as it was when the current item was set, for restoreSavedPlaybackData.
     */
    private boolean mSavedPausedState;
    private boolean mIsParentalMessage;

    /**
     * Plays object's default resource, the one the screen picks resource by. notifyStopListener
     * false marks a chained playback (see setItvObject(Playable, boolean)). A pause state left by
     * stopForGoingInBackground is kept aside until restoreSavedPlaybackData.
     */
    @Override
    public boolean setItvObject(Playable object, PlayableResource resource, boolean notifyStopListener) {
        // The pause state is put aside and cleared, and any old error code or message is dropped
        // before the new item is set. notifyStopListener becomes showBuffer, so false makes the
        // outgoing stop a chained one.
        mSavedPausedState = isInPausedState;
        isInPausedState = false;
        mPlaybackErrorCode = -1;
        hideMessage();
        return setItvObject(object, notifyStopListener);
    }

    /**
     * The item set last is the one paused before going to the background: it pauses again on its
     * first frame, as it was.
     */
    @Override
    public void restoreSavedPlaybackData() {
        isInPausedState = mSavedPausedState;
    }

    /**
     * A new start from the user: the pause state kept by stopForGoingInBackground is dropped.
     */
    @Override
    public void clearNpltContent() {
        isInPausedState = false;
        mSavedPausedState = false;
    }

    @Override
    public boolean isPlaying() {
        // Counts a requested but not yet opened item as playing, since isActive does.
        return isActive() && !isPaused();
    }

    @Override
    public int getPositionSeconds() {
        return getPosition();
    }

    /**
     * keepVisible leaves the player view up, for a message shown in it next.
     */
    @Override
    public void stop(boolean userInitiated, boolean keepVisible) {
        // stop hides the view; it is shown again afterwards when a message is to appear in it.
        stop(userInitiated);
        if (keepVisible) {
            show();
        }
    }

    @Override
    public boolean isPlayerViewVisible() {
        // Reflects only the player's own root view, not the video surface.
        return relativeParent.getVisibility() == View.VISIBLE;
    }

    /**
     * The bar shows the same way for every caller and hides itself 5 s later unless paused.
     */
    @Override
    public void showController(boolean userInitiated) {
        showController();
    }

    /**
     * The bar is hidden at once, without animation.
     */
    @Override
    public void hideController(boolean immediately, boolean animate) {
        hideController();
    }

    @Override
    public boolean isPlayerControllerShown() {
        return mController.isShown();
    }

    @Override
    public void simulateTouch() {
        // Behaves exactly as a real single tap, so it does nothing before an SDK player exists or
        // while the scroller is up.
        mGestureListener.onSingleTap();
    }

    /**
     * sizeChanged: the player manager has already changed the size, so only the player's own views
     * follow; otherwise this is goFullScreen(full).
     */
    @Override
    public void goFullScreen(boolean full, boolean sizeChanged) throws InstantiationException {
        // When the manager has already resized, only the menus, the layout and, on leaving full
        // screen, the scroller are adjusted here.
        if (!sizeChanged) {
            goFullScreen(full);
            return;
        }
        mController.hideStreamSelection();
        mController.invalidate();
        if (!full) {
            hideMseScroller();
        }
    }

    /**
     * The controller lays its buttons out again for the new size.
     */
    @Override
    public void onFullscreenModeChanged() {
        mController.invalidate();
    }

    @Override
    public void updateCutoutSpacing(int left, int top, int right, int bottom) {
        mController.updateCutoutSpacing(left, top, right, bottom);
    }

    /**
     * A panel covers the player: seekable playback pauses until onPlaybackToFront.
     */
    @Override
    public void onPlaybackObscured() {
        // The flag is static on the controller class, so every controller sees it. Live playback
        // is not paused.
        HlsMediaController.setPlaybackToFront(false);
        pauseOnOverlayViewShown();
    }

    @Override
    public void onPlaybackToFront() {
        HlsMediaController.setPlaybackToFront(true);
        resumeOnOverlayViewHidden();
    }

    /**
     * In picture-in-picture only the picture shows: the bar, the scroller and the details go.
     */
    @Override
    public void addPipLayoutElements() {
        // The tablet overlay is hidden directly here, since hideController does not touch it.
        hideController();
        if (mDetails != null) {
            mDetails.setVisibility(View.GONE);
        }
    }

    @Override
    public void removePipLayoutElements() {
        hidePipElements();
    }

    @Override
    public void hidePipElements() {
        // Only the title bar is hidden; the controller and overlay stay as they are.
        relativeParent.findViewById(R.id.pip_details).setVisibility(View.GONE);
    }

    /**
     * The title of the item playing, along the bottom of the picture-in-picture window.
     */
    @Override
    public void showPipDetails() {
        Playable playable = getPlaybackCopy();
        TextView details = relativeParent.findViewById(R.id.pip_details);
        // With nothing playing, the title is set to null and the empty bar still shows.
        details.setText(playable != null ? playable.getTitle() : null);
        details.setVisibility(View.VISIBLE);
        details.bringToFront();
    }

    @Override
    public void setIsPlayerLockedInPortrait(boolean locked) {
        // Unlocking returns the activity to an unspecified orientation, which resets any lock set
        // by the other method as well.
        getActivity().setRequestedOrientation(locked ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    @Override
    public void setIsPlayerLockedInLandscape(boolean locked) {
        getActivity().setRequestedOrientation(locked ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * The details overlay shows the details as its DetailsHandler lays them out.
     */
    @Override
    public void setDetailsObject(CommonInfo details) {
        if (mDetailsHandler != null) {
            mDetailsHandler.displayDetails(details);
        }
    }

    /**
     * The control bar shows, and goes by itself; on tablets the overlay goes with it. Phones show
     * the overlay only from the bar's info button, with the multiscreen bar whose exit button
     * closes it. The player has no channel list and one overlay size.
     */
    @Override
    public FullScreenDetails getFullScreenDetails() {
        // Showing details always comes down to showing the bar. The tablet overlay follows the
        // bar, while phones need the info button.
        return new FullScreenDetails() {
            @Override
            public void showDetails(boolean expanded, boolean withChannelList) {
                showController();
            }
        };
    }

    @Override
    public boolean isShowChannelList() {
        return false;
    }

    /**
     * The message covers the player; with a builder, a tap on it opens that dialog.
     */
    @Override
    public void showErrorMessage(CharSequence message, final AlertDialog.Builder builder) {
        // A non-parental message; without a builder it is not clickable.
        showMessage(message, false, builder == null ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                builder.show();
            }
        });
    }

    @Override
    public boolean hasPlaybackErrorCode() {
        // Only codes above 0 count, so -1 (none) and 0 both mean no code.
        return mPlaybackErrorCode > 0;
    }

    @Override
    public String getPlayerErrorCodeMessage() {
        // Formats the stored code into the player_error_code string resource.
        return mContext.getString(R.string.player_error_code, mPlaybackErrorCode);
    }

    @Override
    public boolean hasErrorAndParentalVisible() {
        // True for any visible message, error or parental alike; isParentalControlVisible narrows
        // it with mIsParentalMessage.
        return relativeParent.findViewById(R.id.player_message).getVisibility() == View.VISIBLE;
    }

    /**
     * Playback pauses behind the parental message; a tap on it asks for the PIN, and the unlocked
     * item then plays.
     */
    @Override
    public void showRestrictedContent() {
        // Pauses through the controller only when isPlaying is true; a pending or paused item is
        // left as it is.
        if (isPlaying()) {
            mController.pause();
        }
        showMessage(mContext.getString(R.string.player_restricted_content), true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SharedMain) mContext).showUnlockDialog();
            }
        });
    }

    @Override
    public boolean isParentalControlVisible() {
        return mIsParentalMessage && hasErrorAndParentalVisible();
    }

    /**
     * Hides the bar and raises the message above the surface and overlays. The last message shown
     * decides the parental flag.
     */
    private void showMessage(CharSequence message, boolean parental, View.OnClickListener onClick) {
        hideController();
        TextView messageView = relativeParent.findViewById(R.id.player_message);
        messageView.setText(message);
        messageView.setOnClickListener(onClick);
        // Without a listener, the view is not clickable and lets taps through.
        messageView.setClickable(onClick != null);
        messageView.setVisibility(View.VISIBLE);
        messageView.bringToFront();
        mIsParentalMessage = parental;
    }

    private void hideMessage() {
        relativeParent.findViewById(R.id.player_message).setVisibility(View.GONE);
        mIsParentalMessage = false;
    }

    /**
     * A new programme began on the channel playing: play time and the bookmark position are
     * counted afresh from now.
     */
    @Override
    public void resetPlaybackTracking() {
        // Only while an item is current. Both tick chains restart, the play-time one in 5 s and
        // the bookmark one reseeded from the real position.
        if (currentlyPlayingObject != null) {
            mTrackingHandler.removeMessages(TrackingHandler.MSG_PLAY_TIME);
            mTrackingHandler.sendEmptyMessageDelayed(TrackingHandler.MSG_PLAY_TIME, TrackingHandler.TICK_PERIOD);
            startBookmarkTracking();
        }
    }

    @Override
    public boolean isCurrentVideoOffline() {
        // Decided by the class of the item copy; a null copy counts as not offline.
        return getPlaybackCopy() instanceof OfflineAssetObject;
    }

    @Override
    public String getCurrentVideoContentId() {
        Playable playable = getPlaybackCopy();
        return playable != null ? playable.getContentId() : null;
    }

    /**
     * Downloads streams for offline playback; made on first use.
     */
    @Override
    public PlayerContentDownloader getPlayerContentDownloader() {
        // Created on the first call and reused after that.
        if (mContentDownloader == null) {
            mContentDownloader = new PlayerContentDownloader();
        }
        return mContentDownloader;
    }

    @Override
    public MediaController getMediaController() {
        return mController;
    }

    /**
     * The player reports to no MediaMelon analytics module, so it has no version.
     */
    @Override
    public String getMediaMelon() {
        return null;
    }
}
