package com.vallenex.android.itvfusion.devices.shared;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.view.Menu;
import android.widget.ImageButton;
import androidx.appcompat.app.AlertDialog;
import androidx.core.util.Pair;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.Lifecycle;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.vallenex.android.AbsDataManager;
import com.vallenex.android.ConnectionListener;
import com.vallenex.android.ItvSession;
import com.vallenex.android.MinervaActivity;
import com.vallenex.android.PRMManager;
import com.vallenex.android.UxByService;
import com.vallenex.android.analytics.AnalyticsBundle;
import com.vallenex.android.backoffice.TrackingDataManager;
import com.vallenex.android.backoffice.configurables.VideoQualityLevel;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.tv.ItvTvAssetObject;
import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.OnItvScreenChangeListener;
import com.vallenex.android.interfaces.OnResyncCommandReceivedListener;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.PlayableCopy;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.cast.CastManager;
import com.vallenex.android.itvfusion.devices.shared.cast.CustomCommunicationChannel;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.fragments.SharedFragment;
import com.vallenex.android.itvfusion.devices.shared.login.SharedLogin;
import com.vallenex.android.itvfusion.devices.shared.login.TabletLogin;
import com.vallenex.android.itvfusion.devices.shared.login.chooser.AnonymousLoginFragment;
import com.vallenex.android.itvfusion.devices.shared.players.MobilePlayer;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.itvfusion.devices.shared.utils.AppUtils;
import com.vallenex.android.multiscreen.ItvScreenDevice;
import com.vallenex.android.multiscreen.MseBundle;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.pushnotifications.PushNotifications;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.LoginUtils;
import com.vallenex.android.utils.RecordingsUtils;
import com.vallenex.android.utils.SharedUtils;
import com.vallenex.android.utils.async.Promise;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;

/**
 * Base main activity that ties together parental lock and unlock, cast and set-top-box sessions,
 * connectivity dialogs and logout.
 */
public abstract class SharedMain extends MinervaActivity implements TrackingDataManager.StreamStatusListener, NfcAdapter.CreateNdefMessageCallback,
        ConnectionListener, OnItvScreenChangeListener , OnResyncCommandReceivedListener, UxByService.ResyncContext {

    private static final String TAG;

    /**
     * Static, so one handler is shared by all instances of this activity.
     */
    protected static PlaybackHandler playbackHandler;

    protected boolean enableDecoderPreferenceSetting;
    protected CastManager castManager;
    protected SessionManager castSessionManager;
    protected CastSession castSession;
    protected boolean isTablet;

    protected CommonInfo currentPlayable;

    protected MobilePlayer mPlayer;

    private AlertDialog noInternetConnectionDialog;

    protected Menu menuHandle;
    private DrawerController mDrawerController;
    private DrawerLayout mDrawerLayout;
    private ImageButton backArrowBtn;

    /* timestamp when the activity was resumed */
    private long resumedTs;

    private Promise<ItvTvAssetObject> switchChannelPromise;
    /**
     * These are run in order after every successful PIN unlock.
     */
    private List<Runnable> unlockRunnablesArr = new ArrayList<>();
    private boolean shouldLock = false;

    private boolean isPipActive = false;

    private Runnable getNotifyParentalUnlockedRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    // The result is an absolute expiry time: now plus the configured hours. If the
                    // resource held 2, that adds 7,200,000 ms to the current epoch time.
                    long duration = TimeUnit.HOURS.toMillis(getResources().getInteger(R.integer.cast_session_timeout_when_restricted_hours)) + new Date().getTime();
                    JSONObject json = getCustomMessageData(duration, false);
                    json.put("type", CustomCommunicationChannel.MessageTypes.updateSession);
                    json.put("deviceId", sessionDataManager.getDeviceId());
                    if (castSessionManager != null) {
                        sendCastMessage(json.toString());
                        updateParentalStatus();
                    }
                } catch (Exception ignore) {
                }
            }
        };
    }

    private void updateParentalStatus() {
        if (castManager != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    castManager.setDeviceParentalRestricted(false);
                    castManager.onParentalStatusUpdated(CastManager.CastParentalStatus.UNLOCKED);
                }
            });
        }
    }

    private Runnable getNotifyParentalLockedRunnable(final JSONObject customData) {
        return new Runnable() {
            @Override
            public void run() {
                // Any exception, including JSON or lookup failures, is swallowed, so cast parental
                // status is then left as it was.
                try {
                    String assetId;
                    String assetType = null;

                    // When something is playing, its URI wins and assetType stays null, which
                    // forces the lookup below through edgeManager.
                    if (currentPlayable != null) {
                        assetId = currentPlayable.getUri();
                    } else {
                        assetId = customData.getString("uri");
                        assetType = customData.getString("type");
                    }

                    CommonInfo info;
                    // Only types that parse to something other than BACKOFFICE are resolved from
                    // memorized recording objects.
                    if (assetType != null && ExternalSourceType.parse(assetType) != ExternalSourceType.BACKOFFICE) {
                        info = RecordingsUtils.getMemorizedObject(assetId, assetType, recordingsDataManager);
                    } else {
                        info = AbsDataManager.get(assetId, edgeManager);
                    }
                    if (info.isRestricted()) {
                        parentalUpdatedStopPlayback();
                        return;
                    }

                    // Unlike the unlocked runnable, this duration is relative (hours in ms without
                    // now added); the EPG manager turns it into the end time.
                    long duration = TimeUnit.HOURS.toMillis(getResources().getInteger(R.integer.cast_session_timeout_when_restricted_hours));
                    // This default of -1 and false is sent unchanged when the asset is not a
                    // TvChannel or no EPG manager exists.
                    Pair<Long, Boolean> sessionDuration = new Pair<>(-1L, false);
                    if (info instanceof TvChannel) {
                        if (epgDataManager != null) {
                            sessionDuration = epgDataManager.getParentalRestrictedUntil(duration, (TvChannel) info);
                            // getParentalRestrictedUntil yields an epoch time. If it is now or
                            // already past, the unlock window has ended, so playback is stopped
                            // rather than the session being extended.
                            if (sessionDuration.first <= new Date().getTime()) {
                                parentalUpdatedStopPlayback();
                                return;
                            }
                        }
                    }
                    JSONObject json = getMessageWithType(sessionDuration.first, sessionDuration.second, CustomCommunicationChannel.MessageTypes.updateSession);

                    // The update message needs a live castSession, but the local parental status
                    // is marked unlocked whenever a session manager exists.
                    if (castSessionManager != null) {
                        if (castSession != null) {
                            sendCastMessage(json.toString());
                        }
                        updateParentalStatus();
                    }
                } catch (Exception ignore) {
                }
            }
        };
    }

    private void parentalUpdatedStopPlayback() {
        if (castSessionManager != null) {
            // The cast manager calls are posted to the UI thread; stopRestrictedPlayback runs
            // whether or not a cast session manager exists.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    castManager.setDeviceParentalRestricted(true);
                    castManager.onParentalStatusUpdated(CastManager.CastParentalStatus.LOCKED);
                }
            });
        }
        stopRestrictedPlayback();
    }

    public boolean isConnectedOrConnectingToGoogleCast() {
        // This is true for any non-null castSession, whether connected or still connecting.
        return castSession != null;

    }

    @Override
    protected void stopRestrictedPlayback() {
        // With a cast session the receiver is told to stop; local playback is left alone in that
        // case.
        if (isConnectedOrConnectingToGoogleCast()) {
            try {
                JSONObject json = new JSONObject();
                json.put("type", CustomCommunicationChannel.MessageTypes.stop);
                json.put("deviceId", sessionDataManager.getDeviceId());
                sendCastMessage(json.toString());
            } catch (Exception ex) {
                ItvLog.e(TAG, "Failed to send stop message to Chromecast", ex);
            }
        } else {
            // The local stop is posted to the UI thread, so this method may be called from any
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stopLocalRestrictedPlayback();
                }
            });
        }
    }

    private void loadVideoQualityLevels() {
        if (itvSession.isDownloadsFeatureConfigured()) {
            sessionDataManager.getVideoQualityLevelsPromise().subscribe(new Promise.UICallback<List<VideoQualityLevel>>(this) {
                @Override
                protected void onArrival(List<VideoQualityLevel> levelList) {
                    if (downloadManager != null) {
                        downloadManager.setVideoQualityLevels(levelList);
                    }
                }

                @Override
                protected void onError(Exception e) {
                    // If quality levels fail to load, downloads fall back to default levels.
                    if (downloadManager != null) {
                        downloadManager.setDefaultVideoQualityLevels();
                    }
                }
            });
        }
    }

    private void showNoInternetConnectionDialog() {
        // At most one dialog is shown at a time; a new one is built only when none is showing.
        if (noInternetConnectionDialog == null || !noInternetConnectionDialog.isShowing()) {
            boolean isOfflineModeConfigured = itvSession.isDownloadsFeatureConfigured();
            AlertDialog.Builder builder = new AlertDialog.Builder(getThemedContext());
            builder.setCancelable(false);
            builder.setTitle(R.string.offline_mode_no_internet);
            if (isOfflineModeConfigured) {
                boolean noFragmentShowing = getCurrentFragmentOrNull() == null;

                String buttonText;
                String dialogMessage;

                String okText = getString(R.string.generic_btn_ok);
                String downloadText = itvSession.getConfigurationsManager().getDownloadsItem() != null ? itvSession.getConfigurationsManager().getDownloadsItem().getTitle() : getString(R.string.dl_downloads);
                // The button reads OK when downloads is already on screen or nothing is showing.
                // Otherwise it names the downloads section, using the configured title and falling
                // back to the built-in string.
                buttonText = isDownloadsSectionShowing() || noFragmentShowing ? okText : downloadText;
                dialogMessage = getString(R.string.offline_mode_configured_no_internet_message);

                builder.setMessage(dialogMessage);
                builder.setPositiveButton(buttonText, (dialog, which) -> {
                    // This is re-checked at click time because the visible section may have
                    // changed while the dialog was open.
                    if (mDrawerController != null && !isDownloadsSectionShowing()) {
                        onExitFullscreen();
                        mDrawerController.selectDownloads();
                    }
                });

                // In the downloads or settings screens the method returns before create(), so no
                // dialog is shown and the field keeps its previous dialog.
                if (!noFragmentShowing && (isDownloadsSectionShowing() || isSettingsShowing())) {
                    return;
                }
            } else {
                String dialogMessage = getString(R.string.offline_mode_not_configured_no_internet_message);
                builder.setMessage(dialogMessage);
            }

            noInternetConnectionDialog = builder.create();
            noInternetConnectionDialog.show();
        }
    }

    private void closeNoInternetConnectionDialog() {
        if (noInternetConnectionDialog != null && noInternetConnectionDialog.isShowing()) {
            noInternetConnectionDialog.dismiss();
        }
    }

    private void tryOpenHomeIfNoCurrentFragment() {
        if (getCurrentFragmentOrNull() == null && mDrawerController != null) {
            mDrawerController.selectLandingPage();
        }
    }

    private void tryShowToastOnNetworkAvailable() {
        if (itvSession.isDownloadsFeatureConfigured() && (isPlayerFullscreen() || isDownloadsSectionShowing())) {
            AppUtils.toastLongMessage(findViewById(android.R.id.content), R.string.offline_mode_network_available);
        }
    }

    private boolean isDownloadsSectionShowing() {
        try {
            return getCurrentFragment().getType() == ItvFragmentType.DOWNLOADS;
        } catch (FragmentDetachedException e) {
        }
        return false;
    }

    private boolean isSettingsShowing() {
        try {
            SharedFragment<?> fragment = getCurrentFragment();
            return fragment.getType() == ItvFragmentType.SETTINGS || fragment.getType() == ItvFragmentType.SETTINGS_DOWNLOAD || fragment.getType() == ItvFragmentType.ABOUT;
        } catch (FragmentDetachedException e) {
        }
        return false;
    }

    @Override
    public void onConnectionChanged(boolean state) {
        // Connection changes are ignored while the app is in an invalid state.
        if (isInvalidAppState()) {
            return;
        }

        if (mDrawerController != null) {
            mDrawerController.onConnectionChanged(state);
        }
        notifyCurrentFragmentConnectionChanged(state);
        if (!state) {
            showNoInternetConnectionDialog();
        } else {
            closeNoInternetConnectionDialog();

            // After a short delay, open the landing page if no fragment is showing.
            mDrawerLayout.postDelayed(() -> {
                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                    tryOpenHomeIfNoCurrentFragment();
                }
            }, 3000);

            // No toast within 1000 ms of resume, so a connection reported as part of resuming is
            // not announced.
            if (System.currentTimeMillis() - resumedTs > 1000) {
                tryShowToastOnNetworkAvailable();
            }
        }
        updateToolbarSearchMenuVisibility();

        if (downloadManager != null) {
            downloadManager.onConnectionChanged(state);
        }
    }

    private void notifyCurrentFragmentConnectionChanged(boolean state) {
        try {
            getCurrentFragment().onConnectionChanged(state);
        } catch (FragmentDetachedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the search menu item only when online and outside the login fragments,
     * and hides it while the player is fullscreen with cast integration.
     */
    public void updateToolbarSearchMenuVisibility() {
        boolean isOnline = SharedUtils.isConnectedOrConnectingToInternet(this);
        boolean hasCastIntegration = sessionDataManager.hasCastIntegration();

        setMenuItemVisible(
                R.id.main_menu_search,
                (!(isPlayerFullscreen()) || !hasCastIntegration)
                        && isOnline
                        && !isAnonymousLoginFragment()
                        && !isCognitoAuthLoginFragment(),
                menuHandle);
    }

    public void showAnonymousLoginFragment(int containerId) {
        // With no managers, null session data is passed to the fragment.
        AnonymousLoginFragment anonymousFragment = AnonymousLoginFragment.newInstance((managers != null ? managers.sessionData : null), "", containerId);
        getSupportFragmentManager().beginTransaction()
                .replace(containerId, anonymousFragment)
                .addToBackStack("AnonymousLoginFragment")
                .commit();
        // The back arrow is raised above the replaced container so it stays tappable.
        backArrowBtn.bringToFront();
    }

    @Override
    protected ItvScreenDevice getThisDevice() {
        return THIS_SCREEN;
    }

    protected final boolean tryToUnlockParental(String pinStr) {
        boolean isUnlocked;
        // A wrong PIN does not just fail; it actively locks.
        if ((isUnlocked = parentalControlManager.unlock(pinStr))) {
            unlockParental();
        } else {
            lockParental();
        }
        return isUnlocked;
    }

    protected final void lockParental() {
        lockParental(false);
    }

    /**
     * @param scheduled indicates if lock will happen only after the current playback ends
     */
    protected void lockParental(boolean scheduled) {
        if (parentalControlManager.isDisabled()) {
            return;
        }

        // A scheduled lock during active fullscreen playback is deferred: shouldLock is set and
        // applied later by checkIfShouldLockAndProceed.
        if (scheduled && mPlayer != null && mPlayer.isActive() && isPlayerFullscreen()) {
            this.shouldLock = true;
            return;
        }
        // Message 8 is the delayed relock posted by unlockParental; it is cancelled because the
        // lock is being decided now.
        playbackHandler.removeMessages(8);
        // Listeners are notified only on a real unlocked-to-locked transition.
        if (!parentalControlManager.isLocked()) {
            parentalControlManager.lock();
            notifyParentalLockChange(true);
        }
    }

    protected void notifyFragmentForPlayable() throws FragmentDetachedException {
        notifyFragmentForPlayable(currentPlayable);
    }

    private void unlockParental() {
        // The unlock timeout is in seconds and schedules the automatic relock (message 8). For
        // example, 300 s gives a 300,000 ms delay. Zero or less means no automatic relock.
        if (!parentalControlManager.isDisabled() && parentalControlManager.getUnlockTimeout() > 0) {
            playbackHandler.sendMessageDelayed(playbackHandler.obtainMessage(8), TimeUnit.SECONDS.toMillis(parentalControlManager.getUnlockTimeout()));
        }

        for (Runnable runnable : unlockRunnablesArr) {
            runnable.run();
        }
        notifyParentalLockChange(false);
    }

    public void logout() {
        logout(null, true);
    }

    protected void switchUsers() {
        logout(null, false);
    }

    private void logout(String loginMessage, boolean clearProvisionData) {
        stopNotificationService();
        getAnalyticsListener().onLogout();
        ItvSession itvSession = ItvSession.getInstance();
        String presetProfile = null;
        // The profile token must be read before shutdown() below tears the session down, and only
        // when switching users with a session-token profile button.
        if (this.isSessionTokenProfileButton() && !clearProvisionData) {
            presetProfile = (String) itvSession.getEdgeManager().getSessionResult().getAuthorizationHeader().get("Authorization");
        }
        itvSession.getImageManager().clearHardCache();
        itvSession.shutdown();
        stopChromecastOrMseService();
        SharedPreferences.Editor prefsEditor = getLoginPreferences().edit();
        // This is written directly, apart from the editor whose changes are committed by apply()
        // further down.
        LoginUtils.setLoggedIn(getLoginPreferences(), false);
        Intent i = new Intent(this, isTablet ? TabletLogin.class : SharedLogin.class);
        // Full logout clears provisioning and flags it for the login screen. On tablet, switching
        // users instead marks the intent as an account switch.
        if (clearProvisionData) {
            itvSession.clearProvisionCredentials();
            prefsEditor.putString("CVA_CLEAR_CREDENTIALS", "YES");
        } else if (isTablet) {
            i.putExtra("SWITCHING_ACCOUNTS", true);
        }
        prefsEditor.apply();
        // The decoder type is reset unless the decoder preference setting is enabled.
        if (!enableDecoderPreferenceSetting) {
            resetDecoderType();
        }
        i.putExtra("LOGGED_IN", false);
        i.putExtra("LOGIN_MESSAGE", loginMessage);
        if (presetProfile != null) {
            i.putExtra("LOGIN_PROFILE_TOKEN", presetProfile);
        }

        PushNotifications.logout();

        startActivity(i);
        // Zero animations make the hand-off to login immediate; finish() removes this activity
        // from the back stack.
        overridePendingTransition(0, 0);
        finish();
    }

    private void checkIfShouldUpdateUi() {
        if (UxByService.getInstance().isPendingNavPanelUpdate()) {
            UxByService.getInstance().onResyncAccountReceived(this);
        }
    }

    public void stopChromecastOrMseService() {

        if (castSession != null) {
            ItvLog.d(TAG, "clear instance cast manager ");
            // With false, the Cast SDK ends the sender session without stopping playback on the
            // receiver.
            castSessionManager.endCurrentSession(false);
            castManager.clearInstance();
        } else {
            ItvLog.d(TAG, "clear instance STB manager ");
            StbManager.release();
        }
    }

    protected void checkIfShouldLockAndProceed() {
        if (this.shouldLock) {
            this.shouldLock = false;
            lockParental();
        }
    }

    private void tuneToChannel(final TvChannel channel, final TvChannel[] lineup) {
        // Any lock deferred until playback ended is applied before a new channel is tuned.
        checkIfShouldLockAndProceed();

        // The previous switch promise is unsubscribed and cancelled first, so a late result for an
        // earlier channel cannot overwrite the details of the newer one.
        if (this.switchChannelPromise != null) {
            this.switchChannelPromise.unsubscribe(this);
            this.switchChannelPromise.cancel();
            this.switchChannelPromise = null;
        }

        this.switchChannelPromise = getSwitchChannelPromise(channel);
        this.switchChannelPromise.subscribe(new Promise.UICallback<ItvTvAssetObject>(this) {

            @Override
            protected void onArrival(ItvTvAssetObject currentTvChannel) {
                // If no current program is found, the requested channel itself is shown as the
                // playback details.
                setPlaybackDetails(currentTvChannel != null ? currentTvChannel : channel);
                if (!isPipActive()) {
                    mPlayer.getFullScreenDetails().showDetails(false, mPlayer.isShowChannelList());
                }
                setLastChannelPosition(EpgDataManager.findChannel(channel, lineup));
                MseBundle b = new MseBundle(channel, 0, THIS_SCREEN, null);
                // Dropping any queued message 0 before posting a new one 500 ms out means rapid
                // zapping sends only the last channel picked within that window.
                playbackHandler.removeMessages(0);
                playbackHandler.sendMessageDelayed(playbackHandler.obtainMessage(0, b), 500);

            }

            @Override
            protected void onError(Exception e) {
                ItvLog.d(TAG, "tuneToChannel unable to get schedule");
            }
        });
    }

    protected Promise<ItvTvAssetObject> getSwitchChannelPromise(final TvChannel tvChannel) {
        return edgeManager.getBus().network.makePromise(new Callable<Promise<ItvTvAssetObject>>() {
            @Override
            public Promise<ItvTvAssetObject> call() throws Exception {
                // The EPG lookup runs inside the network bus promise rather than on the caller's
                // thread.
                return Promise.forValue(epgDataManager.getCurrentProgram(tvChannel));
            }
        });
    }

    private void showPlaybackError(PlayableCopy playableCopy, PlayableResource playableResource, PlayMode playMode, Context ctx, int errorCode, Exception ex) {
        // Without a copy nothing is reported, neither analytics nor a message.
        if (playableCopy == null) {
            return;
        }

        playbackHandler.removeMessages(3);
        playbackHandler.sendMessage(playbackHandler.obtainMessage(4, 1, 0, new AnalyticsBundle(playableCopy, getDisplayedDetails(), playMode.ordinal())));

        ItvLog.w(TAG, "Player encountered error", ex);
        if (ex instanceof PRMManager.ConcurrencyCheckException) {
            PRMManager.ConcurrencyCheckException concurrencyCheckException = ((PRMManager.ConcurrencyCheckException) ex);
            PRMManager.ConcurrencyCheckResponse concurrencyCheckResponse = concurrencyCheckException.getConcurrencyCheckResponse();
            onStreamForbidden(concurrencyCheckException.getErrorCode(), concurrencyCheckResponse.streamLimit, concurrencyCheckResponse.devicesCurrentlyPlaying);
        } else {
            int resId = R.string.playback_error;
            // The EdgeCommException check below runs after this mapping, so response code 482
            // overrides these error codes.
            if (errorCode == 35) {
                resId = R.string.device_not_in_white_list;
            } else if (errorCode == 47 || errorCode == 48) {
                resId = R.string.rooted_device_error_message;
            }

            if (ex instanceof EdgeCommException) {
                EdgeCommException commException = ((EdgeCommException) ex);
                if (commException.getResponseCode() == 482) {
                    resId = R.string.auth_server_unreachable;
                }
            }

            // Without a player no message is shown at all.
            if (mPlayer != null) {
                String message = getString(resId);
                if (mPlayer.hasPlaybackErrorCode()) {
                    // The player's own error text replaces only the generic message, never a
                    // specific one.
                    if (resId == R.string.playback_error) {
                        message = mPlayer.getPlayerErrorCodeMessage();
                    }
                }

                // If error has occurred in fullscreen mode then show
                // error message in fullscreen popup, otherwise show an alert.
                if (isPlayerFullscreen() && !isPipActive()) {
                    mPlayer.stop(false, true);
                    mPlayer.showErrorMessage(message, null);
                } else {
                    if (isTablet) {
                        setPipActive(false);
                    }
                    mPlayer.stop(false);
                    showAlert(null, message);
                }
            }
        }
    }
}
