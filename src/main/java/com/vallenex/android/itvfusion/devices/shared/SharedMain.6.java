package com.vallenex.android.itvfusion.devices.shared;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.util.Pair;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.vallenex.android.AbsDataManager;
import com.vallenex.android.AppLibraryItem;
import com.vallenex.android.ConnectionListener;
import com.vallenex.android.ItvPlayableObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.MinervaActivity;
import com.vallenex.android.PRMManager;
import com.vallenex.android.UxByService;
import com.vallenex.android.backoffice.TrackingDataManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.tv.ItvSmartHighlightObject;
import com.vallenex.android.constants.PlayStatus;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.OnItvScreenChangeListener;
import com.vallenex.android.interfaces.OnResyncCommandReceivedListener;
import com.vallenex.android.interfaces.ParentallyRestrictedUnit;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.fragments.SharedFragment;
import com.vallenex.android.itvfusion.devices.shared.login.SharedLogin;
import com.vallenex.android.itvfusion.devices.shared.login.TabletLogin;
import com.vallenex.android.itvfusion.devices.shared.players.MobilePlayer;
import com.vallenex.android.itvfusion.devices.shared.players.MobilePlayerImpl;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.itvfusion.devices.shared.utils.AppUtils;
import com.vallenex.android.itvfusion.devices.shared.utils.DetailsInfoUtils;
import com.vallenex.android.multiscreen.ItvAndroidPhoneDevice;
import com.vallenex.android.multiscreen.ItvAndroidTabDevice;
import com.vallenex.android.multiscreen.ItvScreenDevice;
import com.vallenex.android.multiscreen.MseBundle;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.offline.DownloadManager;
import com.vallenex.android.offline.OfflineAssetObject;
import com.vallenex.android.playback.PlayerContentDownloader;
import com.vallenex.android.throwables.EmergencyReleaseException;
import com.vallenex.android.toktv.TokTvWrapper;
import com.vallenex.android.utils.IdTitle;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.LayoutUtils;
import com.vallenex.android.utils.LoginUtils;
import com.vallenex.android.utils.UIUtils;
import com.vallenex.android.utils.async.Promise;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SharedMain extends MinervaActivity implements TrackingDataManager.StreamStatusListener, NfcAdapter.CreateNdefMessageCallback,ConnectionListener, OnItvScreenChangeListener,
        OnResyncCommandReceivedListener, UxByService.ResyncContext {

    private static final String TAG;

    private static final int FLAGS_SYSTEM_UI_VISIBLE;
    private static final int FLAGS_FULLSCREEN;
    protected static PlaybackHandler playbackHandler;
    protected final Promise.Holder hopes = new Promise.Holder(Promise.Fragile.from(this));
    protected boolean emergencyRelease;
    private boolean invalidAppState;
    private boolean isPipActive = false;
    protected CommonInfo currentPlayable;
    protected MobilePlayer mPlayer;
    protected boolean isTablet;
    private Toolbar mToolbar;
    private DrawerController mDrawerController;
    protected ItvPlayableObject resumePlayable;
    protected SessionManager castSessionManager;
    // The media session.
    protected CastSession castSession;
    protected RemoteMediaClient remoteMediaClient;
    /* The currently selected device. */
    protected ItvScreenDevice companionDevice;
    /**
     * Dialogs shown over a fullscreen player drop the immersive flags. This restores them on
     * dismiss.
     */
    private DialogInterface.OnDismissListener fullscreenDialogsOnDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            setSystemUiVisibility(FLAGS_FULLSCREEN | getSystemVisibleFlags());
        }
    };

    /**
     * Sent as media custom data: time left in the session and whether playback is parentally
     * restricted.
     */
    private JSONObject getMediaInfoCustomData(long timeUntilSessionStop,  boolean isParentlyRestricted) throws JSONException {
        return new JSONObject()
                .put("timeUntilSessionStop", timeUntilSessionStop)
                .put("isParentlyRestricted", isParentlyRestricted);
    }
    
    /**
     * Returns null instead of throwing when the holder is empty; callers must check.
     */
    public SharedFragment<?> getCurrentFragmentOrNull() {
        try {
            return getCurrentFragment();
        } catch (FragmentDetachedException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Throws when the holder is empty. Any other fragment type there fails the cast.
     */
    public SharedFragment<?> getCurrentFragment() throws FragmentDetachedException {
        SharedFragment f = (SharedFragment) getSupportFragmentManager().findFragmentById(R.id.main_fragment_holder);
        if (f == null) throw new FragmentDetachedException("No fragment attached");
        return f;
    }

    protected void notifyFragmentForPlayable(CommonInfo playable) throws FragmentDetachedException {
        // Compared by reference; a null device skips fragment notification.
        if (companionDevice != null && companionDevice == THIS_SCREEN) {
            if (getPlayerManager().isFullScreen()) {
                // hide title
                setEmptyActionBarTitle();
            }
            getCurrentFragment().notifyPlaybackChanged(playable);
        }

        // A null playable never changes fullscreen state, and PIP keeps its small window.
        if (playable != null) {
            // go to fullscreen if not already
            if (!getPlayerManager().isFullScreen() && !isPipActive()) {
                try {
                    getPlayerManager().goFullScreen();
                } catch (InstantiationException e) {
                    ItvLog.w(TAG, e.toString());
                }
            }
        }
    }

    private void setEmptyActionBarTitle() {
        setActionBarTitle(" ");
    }
    
    public void setActionBarTitle(CharSequence title) {
        try {
            // Details fragments use the activity action bar and re-apply system UI flags; other
            // fragments keep the title themselves. With no fragment attached the title is ignored.
            if (DetailsInfoUtils.isDetailsFragment(getCurrentFragment())) {
                getSupportActionBar().setTitle(title);

                if (isPlayerFullscreen()) {
                    setSystemUiVisibility(FLAGS_FULLSCREEN | getSystemVisibleFlags());
                } else {
                    setSystemUiVisibility(FLAGS_SYSTEM_UI_VISIBLE);
                }
            } else {
                getCurrentFragment().setTitle(title);
            }
        } catch (FragmentDetachedException e) {
            ItvLog.d(TAG, "Fragment detached : setActionBarTitle()");
        }
    }

    @Override
    public void onDataManagerUpdate(AbsDataManager dataManager, CommonInfo item, Exception exception) {
        try {
            getCurrentFragment().notifyDataChanged(dataManager,item, exception);
        } catch (FragmentDetachedException e) {
            ItvLog.d(TAG, "onDataManagerUpdate ignored", e);
        }
    }

    @Override
    protected void play(MseBundle bundle, Playable playable, final PlayableResource resource, CommonInfo playableItem, long timeUntilSessionExpires, boolean isParentlyRestrictedDueToOtherUserSession) {
        if (playableItem != null) {
            // Add parameters for Tok.tv SDK
            TokTvWrapper.setCustomVariable(this, "program", playableItem.getType().toString() + "|" + playableItem.getContentId());
            if (playableItem instanceof ItvSmartHighlightObject) {
                // The bundle position is copied only when the highlight has no position of its own
                // (0) and the bundle carries a nonzero one.
                if (playable.getPosition() == 0 && bundle.position != 0) {
                    playable.setPosition(bundle.position);
                }
            }
        }

        // Branch order matters: a connected or connecting cast session takes the content even if
        // it is not technically playable here. Tok.tv URLs are dropped without any status update.
        try {
            if (isConnectedOrConnectingToGoogleCast()){
                cast(playable, resource, timeUntilSessionExpires, isParentlyRestrictedDueToOtherUserSession, true);
            } else if (!playable.isTechnicallyPlayable()) {
                playbackTechnicallyUnavailable(bundle, 1004);
            } else if (resource.hasPlaybackUrl() && resource.getPlaybackUrl().startsWith("toktv://")) {
                // Tok.tv URLs are not played by the local player
            } else if (mPlayer != null && mPlayer.setItvObject(playable, resource, bundle.notifyStopListener)) {
                // Saved playback data is restored once for the matching playable, then cleared so
                // a later play of the same item starts fresh.
                if (playable != null && playable.equals(resumePlayable)) {
                    mPlayer.restoreSavedPlaybackData();
                    resumePlayable = null;
                }
                // If TrackingDataManager is not instantiated, this throws before currentPlayable
                // is set. The fragment is then not notified and no status is sent; the exception
                // is only logged below.
                requestStream(resource);
                currentPlayable = playable;
                notifyFragmentForPlayable(playable);
                // A true result from invalidatePullCommand means this screen pulled the command,
                // so the local player manager is notified as well as the sender.
                if (bundle.commandSource != null && bundle.commandId != null) {
                    if (playbackHandler.invalidatePullCommand(bundle.commandId)) {
                        getPlayerManager().onNotificationReceived(THIS_SCREEN, bundle.commandId, PlayStatus.OK);
                    }
                    sendStatusUpdate(bundle, PlayStatus.OK);
                }
            } else {
                // When the pull command was still pending, the local notification gets
                // UNKNOWN_ERROR and the sender is told OK. Otherwise the sender itself gets
                // UNKNOWN_ERROR. Nothing is reported unless both command source and id are set.
                if (bundle.commandSource != null && bundle.commandId != null) {
                    if (playbackHandler.invalidatePullCommand(bundle.commandId)) {
                        getPlayerManager().onNotificationReceived(THIS_SCREEN, bundle.commandId, PlayStatus.UNKNOWN_ERROR);
                        sendStatusUpdate(bundle, PlayStatus.OK);
                    } else {
                        sendStatusUpdate(bundle, PlayStatus.UNKNOWN_ERROR);
                    }
                }
            }
        } catch (InstantiationException | FragmentDetachedException e) {
            ItvLog.w(TAG, "Unable to start playback", e);
        }
    }

    @Override
    protected void launchApplication(String source) {
        AppUtils.goToExternalUrl(this,source,getThemedContext());
    }

    public void launchCustomApplication(final String appId) {
        ItvSession.getInstance().getSessionData().getAppListPromise().subscribe(new Promise.AbstractCallback<List<CommonInfo>>() {
            @Override
            protected void onArrival(List<CommonInfo> result) {
                for (CommonInfo info : result) {
                    // Every app-list entry is assumed to be an AppLibraryItem. The first id match
                    // ends the search, even if nothing gets launched.
                    AppLibraryItem appLibraryInfo = (AppLibraryItem) info;
                    if (appLibraryInfo.getId().equals(appId)) {
                        final List<CommonInfo> list = new ArrayList<>();
                        list.add(appLibraryInfo);
                        Pair appLibraryAppEventsPair = AppLibraryItem.needLaunch(AppLibraryItem.AppEvents.Source.NavPanelItem, list, null, null, null);
                        // Launches only when needLaunch returns an app event.
                        if (appLibraryAppEventsPair != null && appLibraryAppEventsPair.second != null) {
                            String url = AppLibraryItem.constructLinkWithParams(appLibraryInfo, (AppLibraryItem.AppEvents) appLibraryAppEventsPair.second);
                            AppUtils.goToExternalUrl(SharedMain.this, url, getThemedContext());
                        }
                        break;
                    }
                }
            }

            @Override
            protected void onError(Exception e) { }
        });
    }

    public DownloadManager getDownloadManager(){
        return downloadManager;
    }

    /**
     * Ensures Player is initialised in case that video service is available.
     */
    protected void ensurePlayer() {
        // The player is created once, and only when the session offers playback. The download
        // manager depends on it, so it is built here too.
        if (mPlayer == null && sessionDataManager.hasPlayback()) {
            mPlayer = new MobilePlayerImpl(this, (RelativeLayout) findViewById(R.id.main_player_holder), hopes);
            ensureDownloadManager();
        }
        ensureTrackingDataManager();
    }

    private void ensureDownloadManager() {
        if (itvSession.isDownloadsFeatureConfigured()) {

            // Without a player or its content downloader, downloadManager keeps its previous
            // value.
            PlayerContentDownloader playerContentDownloader = mPlayer != null ? mPlayer.getPlayerContentDownloader() : null;
            if (playerContentDownloader != null) {
                downloadManager = new DownloadManager(this, findViewById(android.R.id.content), sessionDataManager.getCustomerId(),
                        playerContentDownloader, sessionDataManager, itvSession.getPRM(), itvSession.getVodCategoriesManager(),getAnalyticsListener(), mPlayerType);

                itvSession.setDownloadManager(downloadManager);
            }
        }
    }

    /**
     * Ensures TrackingDataManager
     * If necessary, create it and subscribe it
     */
    protected void ensureTrackingDataManager() {
        try {
            final boolean hasOldStreamManagement = sessionDataManager.hasOldStreamManagement();
            // An instance is created only when a player exists, since its tracking provider comes
            // from the player.
            if (!TrackingDataManager.isInstantiated()) {
                // we must start tracking data manager
                if (mPlayer != null) {
                    TrackingDataManager.instantiate(this, mPlayer.getTrackingProvider(), sessionDataManager, edgeManager, hasOldStreamManagement);
                }
            }
            // The listener is attached whenever an instance exists, including one created
            // elsewhere. InstantiationException is swallowed, so tracking may silently stay
            // absent.
            if (TrackingDataManager.isInstantiated()) {
                // register itself as stream listener
                TrackingDataManager.getInstance().attachListener(this);
            }
        } catch (InstantiationException e) {
        }
    }

    protected void ensureStbManager() {
        // Created and started once, only when the session has MSCS; started with the bundled edge
        // keystore.
        if (sessionDataManager.hasMSCS() && !StbManager.isInstantiated()) {
            try {
                StbManager.instantiate(sessionDataManager, edgeManager);
                StbManager.getInstance().start(this, R.raw.edgekeystore);
            } catch (InstantiationException e) {
                ItvLog.d(TAG, "Unable to instantiate StbManager!", e);
            }

        }
    }

    private void requestStream(PlayableResource resource) throws InstantiationException {
        TrackingDataManager.getInstance().requestStream(resource);
    }

    @Override
    public void onStreamForbidden(int errorCode, int concurrentStreams, List<IdTitle> streams) {
        // Nothing is shown when nothing is playing or the item is an offline asset.
        if (currentPlayable == null) return;
        if (currentPlayable instanceof OfflineAssetObject) return;
        ItvLog.d(TAG, "onStreamForbidden() " + currentPlayable.getTitle());
        final String manageAccountUri = getString(R.string.url_stream_management);
        // The manage-account button is offered only when a concurrency count is known (>= 0) and
        // the URL string is not empty.
        final boolean hasManageAccount = concurrentStreams >= 0 && !TextUtils.isEmpty(manageAccountUri);
        // Two variants: the dialog message joins streams with "<br />", the one handed to the
        // player uses no separator.
        CharSequence message = PRMManager.buildConcurrencyProblemErrorMessage(concurrentStreams, streams, "<br />", this, false);
        CharSequence messageForTv = PRMManager.buildConcurrencyProblemErrorMessage(concurrentStreams, streams, "", this, true);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getThemedContext())
                .setTitle(getString(R.string.unable_to_play_video))
                .setMessage(message);
        builder.setPositiveButton(R.string.generic_btn_ok, null);

        if (hasManageAccount) {
            builder.setNegativeButton(R.string.manage_account, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppUtils.goToExternalUrl(SharedMain.this, manageAccountUri, getThemedContext());
                }
            });
        }
        builder.setOnDismissListener(fullscreenDialogsOnDismissListener);
        // Without a player no dialog is shown at all. In PIP the dialog is shown directly; tablets
        // leave PIP first. Otherwise the player shows the message, passing the builder along with
        // the plain-text variant.
        if (mPlayer != null) {
            if (isPipActive()) {
                if (isTablet)
                    setPipActive(false);
                mPlayer.stop(false);
                builder.show();
            } else {
                mPlayer.stop(false, true);
                mPlayer.showErrorMessage(messageForTv, builder);
            }
        }
    }

    public boolean isInvalidAppState() {
        return invalidAppState;
    }

    @Override
    protected void validate() throws EmergencyReleaseException {
        super.validate();
        // Runs only after super.validate() passes; an EmergencyReleaseException skips marking the
        // user as logged in.
        LoginUtils.setLoggedIn(getLoginPreferences(), true);
    }

    @Override
    public void release() {
        // handle emergency release only once
        if (emergencyRelease) return;
        emergencyRelease = true;
        // show message and return to login
        showEmergencyReleaseDialog(R.string.error, R.string.session_expired_alert_msg);
    }

    private void showEmergencyReleaseDialog(int title, int message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        //Builder building
        builder.setMessage(message);
        builder.setTitle(title);
        builder.setPositiveButton(R.string.generic_btn_ok, (dialog, which) -> {
            // Emergency release happened and Main will be finished.
            // Send user to some safe place - Login
            ItvLog.w(TAG, "Emergency release", new RuntimeException("Emergency release"));
            Intent intent = new Intent(SharedMain.this,
                    isTablet ? TabletLogin.class : SharedLogin.class);
            //In case that device is tablet, show chooser dialog for autologin reset
            if (isTablet) {
                intent.putExtra("auto_login_chooser_tablet", true);
            }
            // Home data is fully forgotten before the login screen starts and this activity
            // finishes.
            ItvSession.getInstance().forgetHome(Promise.Amnesia.FULL);
            startActivity(intent);
            SharedMain.this.finish();
        });
        // Not cancelable, so the OK button is the only way out and always leads to login.
        builder.setCancelable(false);

        //Building Alert Dialog and show it
        builder.create().show();
    }

    /***
     * Sets Menu item according to given parameters.
     *
     * @param itemId - identifier of the menu item
     * @param visible - visibility state of the menu item
     * @param menu Menu object that belongs to parent activity.
     */
    public static void setMenuItemVisible(int itemId, boolean visible, Menu menu) {
        // A null menu or an absent item is ignored.
        if (menu != null) {
            MenuItem item = menu.findItem(itemId);
            if (item != null) {
                item.setVisible(visible);
            }
        }
    }

    /**
     * Shows the actionBar unless the player is fullscreen without a cast session manager.
     */
    private void showActionBar() {
        ActionBar actionBar = getSupportActionBar();

        // Shown when a cast session manager exists or the player is not fullscreen.
        if (actionBar != null && (castSessionManager != null || !isPlayerFullscreen())) {
            ItvLog.d(TAG, "showActionBar()");
            actionBar.show();

            // Padding is adjusted once on the next pre-draw; the listener removes itself first.
            // Its return value decides whether that frame is drawn.
            mToolbar.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    mToolbar.getViewTreeObserver().removeOnPreDrawListener(this);
                    return UIUtils.adjustPadding(isPlayerFullscreen(), mToolbar);
                }
            });
        }
    }

    public void hideActionBar() {

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && (
                isPlayerFullscreen() || isAnonymousLoginFragment() || isCognitoAuthLoginFragment() )) {
            ItvLog.d(TAG, "hideActionBar()");
            actionBar.hide();
        }
    }

    /**
     * Generates and returns LayoutParams for the PIP window.
     *
     * @return LayoutParams for the PIP window.
     */
    private RelativeLayout.LayoutParams getPipLayoutParams() {
        Resources resources = getResources();

        Pair pipSize = LayoutUtils.getPipSize();

        // Generate layout params
        RelativeLayout.LayoutParams lpParams = new RelativeLayout.LayoutParams((Integer) pipSize.first, (Integer) pipSize.second);

        // Anchored bottom-right; ALIGN_PARENT_END is added only on API 17+, where it exists.
        lpParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lpParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            lpParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        }

        // Sets margins
        int marginEnd = (int) resources.getDimension(R.dimen.pip_window_margin_end);
        int marginBottom = (int) resources.getDimension(R.dimen.pip_window_margin_bottom);

        lpParams.setMargins(0, 0, marginEnd, marginBottom);
        return lpParams;
    }

    private int getSystemVisibleFlags() {
        int flags = FLAGS_SYSTEM_UI_VISIBLE;
        // The hide-navigation layout flag is added only while fullscreen and on API 16+.
        if (isPlayerFullscreen() && Build.VERSION.SDK_INT >= 16) {
            flags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        }
        return flags;
    }

    /**
     * Creates ItvScreenDevice object for this device (phone or tablet)
     *
     * @return ItvScreenDevice for current device (phone or tablet)
     */
    protected final ItvScreenDevice createCurrentDevice() {
        ItvScreenDevice currentDevice;
        if (isTablet) {
            currentDevice = getTabletDevice();
        } else {
            currentDevice = getPhoneDevice();
        }
        // The name reads "your device", a line break, then StbManager.deviceName. The identifier
        // is the session's device id.
        currentDevice.setName(getString(R.string.your_device) + System.getProperty("line.separator") + StbManager.deviceName);
        String deviceId = sessionDataManager.getDeviceId();
        currentDevice.setIdentifier(deviceId);
        return currentDevice;
    }

    /**
     * Return phone device object.
     * Return an anonymous class derived from ItvAndroidPhoneDevice
     *
     * @return phone device object.
     */
    private static ItvScreenDevice getPhoneDevice() {
        // Marks this device as the local screen and able to take JSON commands.
        return new ItvAndroidPhoneDevice() {
            @Override
            public boolean isLocal() {
                return true;
            }

            @Override
            public boolean supportsJSON() {
                return true;
            }
        };
    }

    /**
     * Return tablet device object.
     * Return an anonymous class derived from ItvAndroidTabDevice
     *
     * @return tablet device object.
     */
    private static ItvScreenDevice getTabletDevice() {
        return new ItvAndroidTabDevice() {
            @Override
            public boolean isLocal() {
                return true;
            }

            @Override
            public boolean supportsJSON() {
                return true;
            }
        };
    }

    private void notifyParentalLockChange(boolean locked) {
        try {
            // A detached fragment is ignored, but the lock is still handled and the drawer icon
            // updated.
            getCurrentFragment().notifyParentalLockChanged();
        } catch (FragmentDetachedException e) {
        }

        boolean isPlaying = mPlayer != null && mPlayer.isActive();
        if (locked) {
            onParentalLocked(isPlaying);
        } else {
            onParentalUnlocked(isPlaying);
        }
        mDrawerController.setParentalIconState();
    }

    private void onParentalUnlocked(boolean isPlaying) {
        // The cast receiver is told about the unlock only while the session is connected or
        // connecting, and only on a background thread.
        if (castSession != null
                && (castSession.isConnected() || castSession.isConnecting())) {
            new Thread(getNotifyParentalUnlockedRunnable()).start();
        }
    }

    private void onParentalLocked(boolean isPlaying) {
        if (isPlaying) {
            ParentallyRestrictedUnit item = mPlayer.getPlaybackCopy();
            if (item != null) {
                if (item instanceof TvChannel) {
                    try {
                        TvChannel channel = (TvChannel) item;
                        // The permission check runs on the channel's current program when the EPG
                        // has one. If the EPG is not collected, the channel itself is checked.
                        TvProgram tvProgram = epgDataManager.getCurrentScheduledProgram(channel);
                        if (tvProgram != null) {
                            item = tvProgram;
                        }
                    } catch (EpgDataManager.EpgNotCollectedException e) {
                        e.printStackTrace();
                    }
                }
                if (!parentalControlManager.getPermissions(item).isAllowed()) {
                    stopLocalRestrictedPlayback();
                }
            }
        } else {
            // When not playing locally, the remote item's custom data is read on the UI thread;
            // the current queue item's media is preferred over the client's media info. The
            // notification then runs on a new thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(remoteMediaClient != null) {
                        MediaInfo mediaInfo = remoteMediaClient.getCurrentItem() != null ?
                                remoteMediaClient.getCurrentItem().getMedia() : remoteMediaClient.getMediaInfo();
                        if (mediaInfo != null) {
                            JSONObject mediaJson = mediaInfo.getCustomData();
                            new Thread(getNotifyParentalLockedRunnable(mediaJson)).start();
                        }
                    }
                }
            });
        }
    }

}
