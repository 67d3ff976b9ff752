package com.vallenex.android.itvfusion.devices.shared;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import androidx.appcompat.app.AlertDialog;
import androidx.core.util.Pair;
import androidx.core.view.GravityCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.mediarouter.app.MediaRouteButton;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastSession;
import com.vallenex.android.ConnectionListener;
import com.vallenex.android.ItvPlayableObject;
import com.vallenex.android.MinervaActivity;
import com.vallenex.android.UxByService;
import com.vallenex.android.analytics.AnalyticsBundle;
import com.vallenex.android.backoffice.TrackingDataManager;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.constants.PlayStatus;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.OnItvScreenChangeListener;
import com.vallenex.android.interfaces.OnResyncCommandReceivedListener;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableCopy;
import com.vallenex.android.interfaces.Purchasable;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.cast.MediaRouteActionProviderConnectable;
import com.vallenex.android.itvfusion.devices.shared.cast.ui.ThemedMediaRouteDialogFactory;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.fragments.SharedFragment;
import com.vallenex.android.itvfusion.devices.shared.players.MobilePlayer;
import com.vallenex.android.itvfusion.devices.shared.players.PlayerListener;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.itvfusion.devices.shared.utils.AppUtils;
import com.vallenex.android.itvfusion.devices.shared.utils.DetailsInfoUtils;
import com.vallenex.android.multiscreen.ItvScreenDevice;
import com.vallenex.android.multiscreen.MseBundle;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.toktv.TokTvWrapper;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.LoginUtils;
import java.util.HashMap;
import java.util.List;

/**
 * Base activity for phone and tablet. It hosts the player, drawer and cast or MSE switching, and
 * turns playback outcomes into local UI or status updates for the screen that sent a command.
 */
public abstract class SharedMain extends MinervaActivity implements TrackingDataManager.StreamStatusListener,
        NfcAdapter.CreateNdefMessageCallback, ConnectionListener, OnItvScreenChangeListener,
        OnResyncCommandReceivedListener, UxByService.ResyncContext {
    private static final String TAG;
    protected static PlaybackHandler playbackHandler;

    protected boolean isTablet;
    protected MobilePlayer mPlayer;
    protected PlayerListener playerListener;

    private boolean forceLogin;      //for attemptToSwitchCastMse dialog
    private DrawerLayout mDrawerLayout;

    protected CommonInfo currentPlayable;
    protected CastSession castSession;
    protected ItvScreenDevice companionDevice;
    private boolean isPipActive = false;

    public void attemptToSwitchCastMse() {
        new AlertDialog.Builder(this)
                .setPositiveButton(R.string.continue_btn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Cancel leaves the mode and forceLogin unchanged.
                        forceLogin = false;
                        switchCastAndMse();
                    }
                })
                .setNegativeButton(R.string.generic_btn_cancel, null)
                .setMessage(isCastChosen() ? R.string.confirmation_mse : R.string.confirmation_cast)
                .setTitle(R.string.generic_lbl_warning)
                .create().show();
    }

    /**
     * A missing preference counts as cast enabled.
     */
    private boolean isCastChosen() {
        return PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext()).getBoolean(
                        "castEnabled", true);
    }

    public void expandFlipper(boolean shouldExpand) {
        final FrameLayout flipper = (FrameLayout) findViewById(R.id.main_fragment_holder);
        LoginUtils.expandFlipper(shouldExpand, getApplicationContext(), flipper, isTablet, R.id.cast_controller, R.id.toolbar);
    }

    /**
     * The current service is stopped before the flag flips, while the old mode is still in effect.
     * recreate() then rebuilds the activity under the new mode.
     */
    private void switchCastAndMse() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext());
        SharedPreferences.Editor prefsEditor = prefs.edit();
        stopChromecastOrMseService();
        prefsEditor.putBoolean("castEnabled", !prefs.getBoolean("castEnabled", true));
        prefsEditor.apply();
        recreate();
    }

    @Override
    public void onBackPressed() {
        // TokTv, then the open drawer, then fullscreen each consume Back before fragment
        // navigation.
        if (TokTvWrapper.onActivityBackPressed(this)) return;
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START, true);
            return;
        }

        // In fullscreen, Back shrinks the player instead of leaving the screen. A playing or
        // paused player with no error or parental overlay continues in PiP locked to portrait, and
        // a paused one shows PiP details without its controller.
        if (getPlayerManager().isFullScreen()) {
            if (mPlayer != null && (mPlayer.isPlaying() || mPlayer.isPaused()) && !mPlayer.hasErrorAndParentalVisible()) {
                if (mPlayer.isPaused()) {
                    mPlayer.hideController(true, false);
                    mPlayer.showPipDetails();
                }
                setPipActive(true);
                mPlayer.setIsPlayerLockedInPortrait(true);
            }
            getPlayerManager().restoreSize();
            return;
        }

        // A NO_SERVICE fragment finishes the activity and still falls through to
        // super.onBackPressed. A root fragment finishes only when no landing page is selected and
        // no login fragment is shown. Other fragments are popped. A detached fragment falls
        // through to the default Back handling.
        try {
            final SharedFragment<?> f = getCurrentFragment();
            if (f.getType() != ItvFragmentType.NO_SERVICE) {
                if (f.isRootFragment()) {
                    if (!getDrawerController().selectLandingPage() && !isAnonymousLoginFragment()
                            && !isCognitoAuthLoginFragment()) {
                        supportFinishAfterTransition();
                    }
                } else {
                    dismissFragment();
                }
                return;
            } else {
                finish();
            }
        } catch (FragmentDetachedException ignored) {
        }
        super.onBackPressed();
    }

    protected void dismissFragment() {
        try {
            final SharedFragment<?> f = getCurrentFragment();
            if (DetailsInfoUtils.isDetailsFragment(f)) {
                setResetToolbar(true);
            }
            // The fragment is popped as the exit transition starts, not when it ends, so the back
            // stack changes without waiting for the animation.
            if (f.isSharedElementAnimated()) {
                f.performSharedElementExitTransition(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        dismissFragmentWithoutAnimation();
                    }
                });
            } else {
                dismissFragmentWithoutAnimation();
            }
        } catch (FragmentDetachedException ignored) {
            ItvLog.w(TAG, "no fragment found");
        }
    }

    private void dismissFragmentWithoutAnimation() {
        getSupportFragmentManager().popBackStackImmediate();
    }

    public MediaRouteActionProviderConnectable addCastButton(final Menu menu, ThemedMediaRouteDialogFactory mediaRouteDialogFactory) {
        this.getMenuInflater().inflate(R.menu.cast_menu, menu);
        MenuItem mediaRouteMenuItem = menu.findItem(R.id.media_route_menu_item);
        MediaRouteActionProviderConnectable mediaRouteActionProvider = new MediaRouteActionProviderConnectable(getThemedContext());
        // A session already connected when the menu is built is reported to the provider, which
        // otherwise learns it only from later callbacks.
        if (castSession != null && castSession.isConnected()) {
            mediaRouteActionProvider.onApplicationConnected();
        }
        MenuItemCompat.setActionProvider(mediaRouteMenuItem,
                mediaRouteActionProvider);

        MediaRouteButton mediaRouteButton = (MediaRouteButton) CastButtonFactory.setUpMediaRouteButton(this.getApplicationContext(), menu, R.id.media_route_menu_item).getActionView();
        // override the default dialog factory
        mediaRouteButton.setDialogFactory(mediaRouteDialogFactory);

        return mediaRouteActionProvider;
    }

    /**
     * The manage-account placeholder URL gets {customer_id} and {session_id} filled in, the latter
     * from the session's Authorization header. Item ids not listed leave url null, which is passed
     * on as is.
     */
    public void linkOut(MenuItem item) {
        String url = null;
        switch (item.getItemId()) {
            case R.id.drawer_menu_manage_account_placeholder:
                url = getString(R.string.url_manage_account_placeholder);
                HashMap<String, String> replacements = new HashMap<String, String>() {{
                    put("{customer_id}", sessionDataManager.getCustomerId());
                    put("{session_id}", (String) edgeManager.getSessionResult().getAuthorizationHeader().get("Authorization"));
                }};
                url = AppUtils.replacePlaceholders(url, replacements);
                break;
            case R.id.drawer_menu_manage_account:
                url = getString(R.string.url_manage_account);
                break;
            case R.id.drawer_menu_manage_devices:
                url = getString(R.string.url_manage_devices_drawer);
                break;
        }
        AppUtils.goToExternalUrl(this, url, getThemedContext());
    }

    @Override
    protected final void playbackNonExistent(MseBundle bundle) {
        ItvLog.i(TAG, "Could not get playable");
        // Only remote commands, with both source and id set, are reported. When
        // invalidatePullCommand returns true, this screen's player manager gets the error and the
        // sender gets OK; otherwise the sender gets the error itself.
        if (bundle.commandSource != null && bundle.commandId != null) {
            if (playbackHandler.invalidatePullCommand(bundle.commandId)) {
                getPlayerManager().onNotificationReceived(THIS_SCREEN, bundle.commandId, PlayStatus.UNKNOWN_ERROR);
                sendStatusUpdate(bundle, PlayStatus.OK);
            } else {
                sendStatusUpdate(bundle, PlayStatus.UNKNOWN_ERROR);
            }
        }
    }

    @Override
    protected final void requestTranscoding(Playable playback) {
        {
            try {
                // Only the first transcoding device is used. A null or empty list sends nothing,
                // and failures are only logged.
                List<ItvScreenDevice> transcoders = StbManager.getInstance().getDevicesWithCapability(ItvScreenDevice.ItvScreenCapability.TRANSCODING);
                if (transcoders != null && !transcoders.isEmpty()) {
                    ItvScreenDevice target = transcoders.get(0); // just pick the first one
                    ItvLog.d(TAG, "found available transcoder " + target.getName());
                    StbManager.getInstance().sendTranscodeCommand(target, playback.getUri(), playback.getExternalSourceType());
                }
            } catch (InstantiationException | StbManager.DeviceNotFoundException e) {
                ItvLog.w(TAG, e.toString());
            }
        }
    }

    @Override
    protected final void playbackTechnicallyUnavailable(MseBundle bundle, int code) {
        displayNonHls(bundle.playback.getType(), code);
        updateStatus(bundle, PlayStatus.UNKNOWN_ERROR);
    }

    @Override
    protected final void playbackNotPurchased(MseBundle bundle) {
        updateStatus(bundle, PlayStatus.NOT_PURCHASED);
    }

    @Override
    protected final void playbackNoEncryptionInfo() {
        showAlert(0, R.string.playback_error);
    }

    private void updateStatus(MseBundle bundle, PlayStatus status) {
        if (bundle.commandSource != null && bundle.commandId != null) {
            if (playbackHandler.invalidatePullCommand(bundle.commandId)) {
                getPlayerManager().onNotificationReceived(THIS_SCREEN, bundle.commandId, status);
                sendStatusUpdate(bundle, PlayStatus.OK);
            } else {
                sendStatusUpdate(bundle, status);
            }
        } else {
            // Without a command source the request was local; only NOT_PURCHASED gives UI here,
            // and other statuses are silent.
            switch (status) {
                case NOT_PURCHASED:
                    showPurchaseError();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected final void playbackRestricted(final MseBundle bundle, final PlayStatus playStatus) {
        // Commands from THIS_SCREEN are never reported back. The blocked alert is shown only for
        // local playback, with no source or THIS_SCREEN, and only for PRM_BLOCKED or
        // DEVICE_TYPE_DENIED.
        if (bundle.commandSource != null && bundle.commandSource != THIS_SCREEN && bundle.commandId != null) {
            if (playbackHandler.invalidatePullCommand(bundle.commandId)) {
                getPlayerManager().onNotificationReceived(THIS_SCREEN, bundle.commandId, playStatus);
                sendStatusUpdate(bundle, PlayStatus.OK);
            } else {
                sendStatusUpdate(bundle, playStatus);
            }
        }
        if (playStatus == PlayStatus.PRM_BLOCKED || playStatus == PlayStatus.DEVICE_TYPE_DENIED) {
            if (bundle.commandSource == null || bundle.commandSource == THIS_SCREEN) {
                showAlert(0, R.string.prm_playback_blocked_alert_msg);
            }
        }
    }

    private void stopLocalRestrictedPlayback() {
        com.vallenex.android.utils.ItvLog.d(TAG, "Stopping player due to parental control");
        if (mPlayer != null) {
            mPlayer.stop(false, true);
        }
        showUnlockDialog(new Runnable() {
            @Override
            public void run() {
                // After unlocking, the current item is retried on this screen after 500 ms.
                // Removing pending code 0 messages first leaves a single retry queued.
                MseBundle newbundle = new MseBundle(currentPlayable, 0, THIS_SCREEN, null);
                playbackHandler.removeMessages(0);
                playbackHandler.sendMessageDelayed(
                        playbackHandler.obtainMessage(0, newbundle), 500);
            }
        });
    }

    @Override
    protected final void scheduleParentalRecheck(long when, Playable playback) {
        ItvLog.i(TAG, "Scheduling parental control for " + when);
        // The delay is the time left until when; a when already past gives a negative delay, which
        // Handler treats as zero, so the recheck runs at once. Example: when = now + 60000 fires
        // after 60 s. The message code 9 matches the bundle's own fourth argument.
        MseBundle bundle = new MseBundle(playback, 0, THIS_SCREEN, 9);
        playbackHandler.sendMessageDelayed(
                playbackHandler.obtainMessage(9, bundle),
                when - System.currentTimeMillis());
    }

    @Override
    protected final void setPlaybackDetails(CommonInfo info) {
        ItvLog.d(TAG, "setPlaybackDetails() called with: details = [" + info + "]");
        // mPlayer must be non-null here; it is not checked.
        mPlayer.setDetailsObject(info);
        setDisplayedDetails(info);
    }

    public long getCurrentPlaybackDateTime() {
        // Returns -1 when there is no player.
        return mPlayer != null ? mPlayer.getCurrentPlaybackTimeMillis() : -1;
    }

    /**
     * An id of 0 means the part is left out. A null or empty title sets no title on the dialog.
     */
    private void showAlert(int titleId, int messageId) {
        showAlert(titleId != 0 ? getString(titleId) : null, messageId != 0  ? getString(messageId) : null);
    }

    private void showAlert(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getThemedContext());
        builder.setMessage(message);
        builder.setPositiveButton(R.string.generic_btn_ok, null);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        builder.setCancelable(true);
        builder.show().setCanceledOnTouchOutside(true);
    }


    /**
     * In fullscreen without PiP the error is shown inside the player and no dialog appears. In PiP
     * the player stops and a dialog is shown, and tablets also leave PiP first. Otherwise only the
     * dialog appears.
     */
    private void displayNonHls(ItvObjectType targetType, int code) {
        Pair<Integer, Integer> pair = getMessageForPrmError(targetType, code);
        int titleId = pair.first;
        int messageId = pair.second;
        if (mPlayer != null && (isPlayerFullscreen() || isPipActive())) {
            if (!isPipActive()) {
                mPlayer.stop(false, true);
                mPlayer.showErrorMessage(getString(messageId), null);
            } else {
                if (isTablet) setPipActive(false);
                mPlayer.stop(false);
                showAlert(titleId, messageId);
            }
        } else {
            showAlert(titleId, messageId);
        }
    }

    /**
     * Maps a PRM error code to title and message string ids. The title stays R.string.error except
     * for 1004 on a TV channel, and any unlisted code gives the unsupported-stream message.
     * Example: 462 gives (error, prm_error_geo_blocking).
     */
    public static Pair<Integer, Integer> getMessageForPrmError(ItvObjectType playbackType, int code) {
        int titleId = R.string.error, messageId;
        switch(code) {
            case 10000:
                messageId = R.string.pca_bridge_generic_error_msg;
                break;
            case 502:
                messageId = R.string.pca_bridge_external_server_error_msg;
                break;
            case 462:
                messageId = R.string.prm_error_geo_blocking;
                break;
            case 461:
                messageId = R.string.prm_error_incompatible_device_type;
                break;
            case 464:
                messageId = R.string.prm_error_content_not_available_on_network_type;
                break;
            case 463:
                messageId = R.string.generic_msg_nt_missing_service;
                break;
            case 1002:
                messageId = R.string.playback_error;
                break;
            case 1003:
                messageId = R.string.prm_playback_blocked_alert_msg;
                break;
            case 1004:
                if (playbackType == ItvObjectType.TV_CHANNEL) {
                    titleId = R.string.unplayable_channel_dialog_title;
                    messageId = R.string.unplayable_channel_dialog_text;
                } else {
                    messageId = R.string.video_error;
                }
                break;
            default:
                messageId = R.string.prm_playback_unsupported_stream_alert_msg;
                break;
        }
        return new Pair<>(titleId, messageId);
    }

    @Deprecated
    private void displayParentalAlert() {
        // The overlay is added only once. It is inflated against the fragment holder for its
        // layout params but attached to the player holder.
        if (findViewById(R.id.parental_alert_view) == null) {
            final RelativeLayout parentPlayer = (RelativeLayout) findViewById(R.id.main_player_holder);
            final RelativeLayout.LayoutParams parentalParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            parentalParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            parentPlayer.addView(LayoutInflater.from(this).
                    inflate(R.layout.parental_overlay, (ViewGroup) findViewById(R.id.main_fragment_holder), false),
                    parentalParams);
        }
    }

    private void showMseCommandStatus(String tStatus) {
        AppUtils.toastLongMessage(findViewById(android.R.id.content), tStatus);
    }

    /**
     * The player's current playable, when there is a player, replaces the one passed in. The end
     * message (4) is queued before tracking is reset and before the start message (3), so the
     * handler sees the old item close before the next one opens.
     */
    @Override
    protected void onScheduleSwitch(PlayableCopy current, CommonInfo currentInfo, CommonInfo nextInfo) {
        if(getPlayer() != null) {
            current = getPlayer().pullPlayable();
        }

        if(current instanceof ItvPlayableObject) {
            ((ItvPlayableObject)current).setIgnoreTuneInDeley(true);
        }

        AnalyticsBundle endBundle = new AnalyticsBundle(current, currentInfo, PlayMode.LIVE.ordinal());
        Message endMessage = playbackHandler.obtainMessage(4, endBundle);
        playbackHandler.sendMessage(endMessage);

        if (getPlayer() != null) {
            getPlayer().resetPlaybackTracking();
        }

        AnalyticsBundle startBundle = new AnalyticsBundle(current, nextInfo, PlayMode.LIVE.ordinal());
        Message startMessage = playbackHandler.obtainMessage(3, startBundle);
        playbackHandler.sendMessage(startMessage);
    }

    public final void startPlaybackOf(CommonInfo assetType, boolean playSound) {
        // Starts from the beginning, with bookmark 0.
        startPlaybackOf(assetType, playSound, 0);
    }

    /**
     * Only this overload and the shorter one clear NPLT content; the overloads taking autoResume
     * or callbacks do not.
     */
    public final void startPlaybackOf(CommonInfo assetType, boolean playSound, int bookmarkSeconds) {
        MobilePlayer player = getPlayer();
        if (player != null) {
            player.clearNpltContent();
        }
        startPlaybackOf(assetType, playSound, bookmarkSeconds, true);
    }

    public final void startPlaybackOf(CommonInfo assetType, boolean playSound, int bookmarkSeconds, boolean autoResume) {
        // Defaults to not being a switch.
        startPlaybackOf(assetType, playSound, bookmarkSeconds, autoResume, false);
    }

    public final void startPlaybackOf(CommonInfo assetType, boolean playSound, int bookmarkSeconds, boolean autoResume, boolean isSwitch) {
        startPlaybackOf(new MseBundle(assetType, bookmarkSeconds, THIS_SCREEN, null, autoResume, isSwitch), playSound);
    }

    public final void startPlaybackOf(CommonInfo assetType, boolean playSound, boolean autoPlay, MseBundle.PlaybackCallbacks callbacks) {
        startPlaybackOf(new MseBundle(assetType, 0, THIS_SCREEN, null, true, false, autoPlay, callbacks), playSound);
    }

    /**
     * With playSound false, a companion device must be known or the request is dropped. With
     * playSound true, a missing player drops it silently. A null playback goes to the listener as
     * an error, and a remote sender gets status -1.
     */
    private void startPlaybackOf(MseBundle bundle, boolean playSound) {
        if (!playSound && companionDevice == null) {
            ItvLog.w(TAG, "No companion screen detected and no playback allowed - ignoring");
            return;
        }
        if (playSound && mPlayer == null) {
            ItvLog.d(TAG, "No playback service available - ignoring startPlaybackOf");
            return;
        } else if (bundle.playback == null) {
            playerListener.onError(null, null, PlayMode.UNKNOWN, -1, null);
            if (bundle.commandSource != null && bundle.commandSource != THIS_SCREEN && bundle.commandId != null) {
                try {
                    StbManager.getInstance().sendStatusUpdate(bundle.commandSource, -1, bundle.commandId);
                } catch (StbManager.DeviceNotFoundException e) {
                    ItvLog.d(TAG, e.getDevice() + " not found");
                } catch (InstantiationException ignored) {
                }
            }
            return;
        }

        // The purchase flow runs only for locally started playback; remote commands go straight to
        // startPlayback. A non-Playable item that needs purchase is dropped without feedback. Free
        // items are bought with no prompt, and a PIN setting takes precedence over the buy prompt.
        if (bundle.commandSource == THIS_SCREEN && isPurchaseNeeded(bundle.playback)) {
            if (!(bundle.playback instanceof Playable)) return;
            final Purchasable purchasable = (Purchasable) bundle.playback;
            if (isTechnicallyPlayable((Playable) bundle.playback)) {
                if (purchasable.isFree()) {
                    purchaseAndPlay(bundle, playSound);
                } else if (sessionDataManager.isPinRequired()) {
                    showPinPurchaseDialog(bundle, playSound);
                } else {
                    promptPurchase(bundle, playSound);
                }
            } else {
                showTechnicallyUnplayableBeforePurchase(bundle, playSound);
            }
        } else {
            startPlayback(bundle, playSound);
        }
    }

    protected void showTechnicallyUnplayableBeforePurchase(final MseBundle bundle, final boolean playSound) {
        final AlertDialog notHLS = new AlertDialog.Builder(this)
                .create();
        notHLS.setTitle("");
        notHLS.setMessage(getString(R.string.video_not_hls));
        notHLS.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.generic_btn_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Continuing past the warning buys directly unless a PIN is required, with
                        // no separate buy prompt.
                        if (sessionDataManager.isPinRequired()) {
                            showPinPurchaseDialog(bundle, playSound);
                        }
                        else {
                            purchaseAndPlay(bundle, playSound);
                        }
                        notHLS.dismiss();
                    }
                });
        notHLS.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.generic_btn_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing & close
                        dialog.dismiss();
                    }
                });
        notHLS.show();
    }

    protected void promptPurchase(final MseBundle bundle, final boolean playSound) {
        sessionDataManager.getInfoProvider().createBuyPromptDialog(
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button buys; any other button does nothing.
                        if (which == AlertDialog.BUTTON_POSITIVE) {
                            purchaseAndPlay(bundle, playSound);
                        }
                    }
                }, getThemedContext());
    }
}
