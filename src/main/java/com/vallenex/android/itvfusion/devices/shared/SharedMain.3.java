package com.vallenex.android.itvfusion.devices.shared;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.vallenex.android.AbsDataManager;
import com.vallenex.android.ConnectionListener;
import com.vallenex.android.ItvPlayableObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.MinervaActivity;
import com.vallenex.android.UxByService;
import com.vallenex.android.backoffice.TrackingDataManager;
import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.OnItvScreenChangeListener;
import com.vallenex.android.interfaces.OnResyncCommandReceivedListener;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.cast.CastManager;
import com.vallenex.android.itvfusion.devices.shared.cast.CustomCommunicationChannel;
import com.vallenex.android.itvfusion.devices.shared.cast.MediaRouteActionProviderConnectable;
import com.vallenex.android.itvfusion.devices.shared.cast.ui.CastControllerActivity;
import com.vallenex.android.itvfusion.devices.shared.cast.ui.ThemedMediaRouteDialogFactory;
import com.vallenex.android.itvfusion.devices.shared.fragments.LiveTvFragment;
import com.vallenex.android.itvfusion.devices.shared.fragments.SearchFragment;
import com.vallenex.android.itvfusion.devices.shared.fragments.SharedFragment;
import com.vallenex.android.itvfusion.devices.shared.login.SharedLogin;
import com.vallenex.android.itvfusion.devices.shared.players.MobilePlayer;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.itvfusion.devices.shared.utils.DetailsInfoUtils;
import com.vallenex.android.multiscreen.CompanionScreenType;
import com.vallenex.android.multiscreen.ItvScreenDevice;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.offline.OfflineAssetObject;
import com.vallenex.android.toktv.TokTvWrapper;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.LayoutUtils;
import com.vallenex.android.utils.SharedUtils;
import com.vallenex.android.utils.async.Promise;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SharedMain extends MinervaActivity
        implements TrackingDataManager.StreamStatusListener, NfcAdapter.CreateNdefMessageCallback, ConnectionListener, OnItvScreenChangeListener, OnResyncCommandReceivedListener, UxByService.ResyncContext {

    private final static String TAG;

    /**
     * This is static, so every instance shares it. Removing messages or callbacks here also drops
     * work posted by any other instance.
     */
    protected static PlaybackHandler playbackHandler;
    
    protected Bundle mCastMedia = null;
    private Playable playableOfPlayer = null;

    protected CastManager castManager;
    protected CastSession castSession;

    /**
     * Every pending promise is dropped on each pause.
     */
    protected final Promise.Holder hopes = new Promise.Holder(Promise.Fragile.from(this));

    protected NfcAdapter mAdapter;
    protected PendingIntent pendingIntent;
    protected IntentFilter[] intentFiltersArray;
    protected String[][] techListsArray;

    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerController mDrawerController;
    private DrawerLayout mDrawerLayout;
    private boolean wasSmartHighlightResumed = false;
    protected boolean resumingFromPause;
    protected ItvPlayableObject resumePlayable;
    private long resumedTs;
    private boolean forceLogin;

	/**
	 * A value of -1 means the receiver has reported no progress. onApplicationDisconnected relies
	 * on this value.
	 */
	private int chromecastProgressPosition = -1;
	private int chromecastProgressDuration = -1;

    private MediaRouteActionProviderConnectable mCastActionProvider;

    protected SessionManager castSessionManager;
    protected RemoteMediaClient remoteMediaClient;
    protected RemoteMediaClient.Callback remoteMediaClientListener;
    protected RemoteMediaClient.ProgressListener remoteMediaClientProgressListener;

    protected boolean isTablet;

    private MenuItem mseMenuItem;

    protected Menu menuHandle;

    private boolean isPipActive = false;

    protected MobilePlayer mPlayer;

    protected ItvScreenDevice companionDevice;

    private final Runnable mOnTokTvPanelOpenRunnable = () -> mPlayer.onPlaybackObscured();

    private SharedPreferences getLoginPreferences() {
        return getSharedPreferences(SharedLogin.getLoginClassName(), MODE_PRIVATE);
    }

    /**
     * Fullscreen is inferred from the fragment holder being hidden. If the view is missing, the
     * result is false.
     */
    protected boolean isPlayerFullscreen() {
        View playerFragment = findViewById(R.id.main_fragment_holder);
        return (playerFragment != null) && (playerFragment.getVisibility() != View.VISIBLE);
    }

    /*
     * Player methods allows access to specific playing video
     */
    public MobilePlayer getPlayer() {
        return mPlayer;
    }

    private void setSystemUiVisibility(int flags) {
        View decorView = getWindow().getDecorView();
        ItvLog.d(TAG, "Toggle SystemUIVisibility from " + decorView.getSystemUiVisibility() + " to " + flags);
        decorView.setSystemUiVisibility(flags);
    }

    /**
     * mPlayer must be non-null. For offline assets, the player's own copy is returned with the
     * saved position applied to it. Otherwise the saved playable is returned as is.
     */
    public Playable getRealResumePlayable(ItvPlayableObject resumePlayable) {
        Playable playbackCopy = mPlayer.getPlaybackCopy();
        if (playbackCopy instanceof OfflineAssetObject) {
            playbackCopy.setPosition(resumePlayable.getPosition());
            return playbackCopy;
        }
        return resumePlayable;
    }

    //////////////////////////////////////////////////////////////////////////
    // Application lifecycle
    //////////////////////////////////////////////////////////////////////////

    private void onApplicationConnected(CastSession castSession) {

        // Data from an earlier session is cleared so that a later disconnect does not report a
        // stale concurrency check or bookmark.
        castManager.setConcurrencyCheckData(null);
        castManager.setBookmarkData(null);

        this.castSession = castSession;

        remoteMediaClient = castSession.getRemoteMediaClient();
        remoteMediaClient.registerCallback(remoteMediaClientListener);
        remoteMediaClient.addProgressListener(remoteMediaClientProgressListener, 1000);

        if (mCastActionProvider != null) {
            mCastActionProvider.onApplicationConnected();
        }

        parentalStatusUpdatedOnUiThread();
        //create and add Custom Communication Channel
        try {
            // Any failure while registering the channel or sending the device id is dropped here,
            // and the connect flow still continues.
            castSession.setMessageReceivedCallbacks(CustomCommunicationChannel.getNamespace(), new CustomCommunicationChannel());

            JSONObject castJson = new JSONObject();
            castJson.put("type", CustomCommunicationChannel.MessageTypes.deviceId.name());
            castJson.put(CustomCommunicationChannel.MessageTypes.deviceId.name(), sessionDataManager.getDeviceId());
            sendCastMessage(castJson.toString());

        } catch (Exception x) {}

        // Stop local playback and start again what was playing, from its current position
        if (mPlayer != null) {
	        // The position is read before stop(), so casting resumes where local playback was. The
	        // copy is kept in playableOfPlayer and cleared once handed to startPlaybackOf, so it
	        // is started only once.
	        if (mPlayer.isActive()) {
		        Playable playableCopy = mPlayer.getPlaybackCopy();
		        if (playableCopy != null) {
			        playableCopy.setPosition(mPlayer.getPositionSeconds());
			        playableOfPlayer = playableCopy;
		        }
		        mPlayer.stop();
	        }
	        if (playableOfPlayer != null) {
                startPlaybackOf(playableOfPlayer, false, playableOfPlayer.getPosition());
                playableOfPlayer = null;
            }
        }

        try {
            getCurrentFragment().refresh();
        } catch (FragmentDetachedException e) {}

        castManager.setCastParentalStatus(CastManager.CastParentalStatus.LOADING);
	    //update the options menu
	    invalidateOptionsMenu();

	    startNotificationService();
    }

    private void onApplicationDisconnected() {
	    // A pending concurrency check is reported only when one was recorded during the session.
	    if (castManager.getConcurrencyCheckData() != null)
            itvSession.getPRM().concurrencyCheckChromecast(castManager.getConcurrencyCheckData()).poke();


	    // A bookmark is sent only if the cast receiver reported progress (position not -1) and a
	    // client is still attached. It applies only to assets, TV schedules and single recordings
	    // that are Playable.
	    if (chromecastProgressPosition != -1 && remoteMediaClient != null) {
		    CommonInfo streamRecord = castManager.getCommonInfo();
			if (streamRecord instanceof Playable && (streamRecord.getType().equals(ItvObjectType.ASSET) || streamRecord.getType().equals(ItvObjectType.TV_SCHEDULE) || streamRecord.getType().equals(ItvObjectType.SINGLE_RECORDING))) {

			    boolean isNearingEnd = false;

	            if(streamRecord.getType().equals(ItvObjectType.ASSET)) {

	                Playable playable = (Playable) streamRecord;

	                if (playable.getEndCreditsDuration() != 0)
	                {
	                    // The end is counted as near once the position passes the duration minus
	                    // the end credits. For example, duration 3600, credits 120 and position
	                    // 3500 give 3480 < 3500, so true. A credits length of 0 leaves it false.
	                    isNearingEnd = (chromecastProgressDuration - playable.getEndCreditsDuration()) < chromecastProgressPosition;
                    }
                }
			    edgeManager.setChromeCastBookmark(castManager.getBookmarkData(), streamRecord.getType(), ((Playable)streamRecord).getPlayableId(),  chromecastProgressPosition, isNearingEnd).poke();
			}
		}

        parentalStatusUpdatedOnUiThread();

	    stopNotificationService();
        if (remoteMediaClient != null) {
            remoteMediaClient.unregisterCallback(remoteMediaClientListener);
            remoteMediaClient.removeProgressListener(remoteMediaClientProgressListener);
        }
        // The progress is reset only after the bookmark has read it, so the next session starts
        // from the -1 "no progress" state.
        chromecastProgressPosition = -1;
	    chromecastProgressDuration = -1;

        playableOfPlayer = null;
        castManager.setUri(null);
        castManager.setExternalSourceType(null);

        castSession = null;

        try {
            getCurrentFragment().refresh();
        } catch (FragmentDetachedException e) {}

        //update the options menu
        invalidateOptionsMenu();
    }

	@Override
    protected void onPause() {
        AbsDataManager.setDataUpdateListener(null);
        ItvSession.getInstance().setResyncCallback(null);

        if (sessionDataManager != null && sessionDataManager.hasMSCS()) {
            try {
                StbManager.getInstance().removeOnItvScreenChangeListener(this);
                StbManager.getInstance().removeOnResyncCommandReceivedListener();
            } catch (InstantiationException ignore) {}
        }

        // The restriction is recorded only when no cast controller screen is being opened and
        // parental control is enabled. Restricted content is then shown as LOCKED on the cast
        // side.
        if(castManager!= null && !castManager.isShowCastActivity() && !parentalControlManager.isDisabled()) {
            boolean isParentalEnabled = castManager.isContentParentalRestricted();
	        castManager.setDeviceParentalRestricted(isParentalEnabled);
	        if(isParentalEnabled){
                castManager.onParentalStatusUpdated(CastManager.CastParentalStatus.LOCKED);
            }
        }
        ItvLog.d(TAG, "onPause() called");
        if (mAdapter != null) {
            mAdapter.disableForegroundDispatch(this);
        }
        // Message 9 is removed on every pause. Message 8 is removed only when the activity is
        // finishing.
        playbackHandler.removeMessages(9);

        if (isFinishing()) {
            playbackHandler.removeMessages(8);
        }

        if (mPlayer != null) {
            // The playable is pulled before the player is stopped for background. onResume
            // restarts it from this value.
            resumePlayable = mPlayer.pullPlayable();
            mPlayer.stopForGoingInBackground();
        } else {
            resumePlayable = null;
        }
        analyticsDataManager.pause();
        if (TrackingDataManager.isInstantiated()) {
            try {
                TrackingDataManager.getInstance().detachListener(this);
            } catch (InstantiationException e) {}
        }
        // Both managers are released on every pause. onResume recreates them through
        // ensureStbManager and ensureTrackingDataManager before listeners are added again.
        TrackingDataManager.release();
        StbManager.release();

        hopes.drop();

        // dismiss any loading dialogs
        hidePlaybackLoadingDialog();

	    cancelPromisePlayback();
        TokTvWrapper.onActivityPause(this);

	    super.onPause();
    }

    @Override
    protected void onResume() {
        ItvLog.d(TAG, "onResume() called");

	    super.onResume();
        resumedTs = System.currentTimeMillis();

        // An early return here also skips setting resumingFromPause and clearing the
        // in-app-activity flag.
        if (isInvalidAppState()) {
            return;
        }

	    // The drawer controller is created once per instance. The landing page is chosen only at
	    // that point.
	    if (mDrawerController == null) {
		    mDrawerController = new DrawerController(mDrawerLayout, this);
            mDrawerController.companionDeviceUpdated();
		    // With no features and no services, the no-service screen is shown instead of a
		    // landing page.
		    if (sessionDataManager.hasAnyFeature() || sessionDataManager.hasAnyService()) {
			    mDrawerController.selectLandingPage(SharedUtils.isConnectedOrConnectingToInternet(this), itvSession.isDownloadsFeatureConfigured());
		    } else {
			    // no features and no services
			    showNoServiceFragment();
		    }
	    }

        AbsDataManager.setDataUpdateListener(this);

        analyticsDataManager.resume();
        onUserInteraction();
        ensureStbManager();
        ensureTrackingDataManager();

        if (castManager != null) {
            //add cast session
            if(castSessionManager != null) {
		        addSessionManagerListener();

                castManager.setCastListener(mCastManagerMessageListener);
                // A session may already exist, for example one connected while the activity was
                // paused. Its callbacks are registered again here, because onPause does not keep
                // them.
                castSession = castSessionManager.getCurrentCastSession();
                if (castSession != null) {
                    remoteMediaClient = castSession.getRemoteMediaClient();
                    if (remoteMediaClient != null) {
                        remoteMediaClient.registerCallback(remoteMediaClientListener);
                        remoteMediaClient.addProgressListener(remoteMediaClientProgressListener, 1000);

                        startNotificationService();

                        if (remoteMediaClient.hasMediaSession() && remoteMediaClient.getMediaInfo() != null) {
                            try {
                                JSONObject customData = remoteMediaClient.getMediaInfo().getCustomData();
                                String uri = customData.getString("uri");

                                ExternalSourceType externalSourceType = ExternalSourceType.parse(customData.getString("type"));
                                castManager.createParentalCheckThread(uri, externalSourceType);
                            }catch (JSONException ex){
                            ItvLog.d(TAG, ex.getMessage());
	                        }
                        }
                    }
                }
            }
            //reset the show cast activity state
            castManager.setShowCastActivity(false);
        }

        onConnectionChanged(SharedUtils.isConnectedOrConnectingToInternet(this));

        try {
            StbManager.getInstance().addOnItvScreenChangeListener(this);
            StbManager.getInstance().setOnResyncCommandReceivedListener(this);
        } catch (InstantiationException ignore) {}

        LayoutUtils.initialize(this, getResources().getDisplayMetrics(), isTablet, null);

        if (mAdapter != null) {
            // re-register this activity after suspend
            mAdapter.enableForegroundDispatch(this, pendingIntent, intentFiltersArray, techListsArray);
        }

		// This is false on the first resume, because the field defaults to false, so a fresh start
		// never restarts playback. It becomes true below for every later resume.
		if (resumingFromPause) {
            // The lock state is captured before lockParental() changes it. The branches below use
            // this value to decide whether to show the unlock dialog or restart playback directly.
            boolean wasParentalLocked = parentalControlManager.isLocked();

			// lock parental control again unless returning from an in-app activity or already locked
			if (!isResumingFromInAppActivity() && !wasParentalLocked) {
                lockParental();
				onResumeParentalUpdate();
			}

            if (resumePlayable != null) {
                if (wasSmartHighlightResumed) {
                    if (!isResumingFromInAppActivity() && !wasParentalLocked) {
                        showUnlockDialog();
                    } else {
                        resumeSmartHighlightPlayback();
                    }
                } else {
	                Playable playable = getRealResumePlayable(resumePlayable);
                    startPlaybackOf(playable, true, playable.getPosition());
                }
            } else {
                if (!isResumingFromInAppActivity() && !wasParentalLocked) {
                    showUnlockDialog();
                }
			}
		}
        resumingFromPause = true;

        // The cast media bundle is consumed once. It is cleared before the controller activity
        // starts, so a later resume does not open it again.
        if (mCastMedia != null) {
            Intent cast = new Intent(this, CastControllerActivity.class);
            cast.putExtra("media", mCastMedia);
            mCastMedia = null;
            startActivity(cast);
        }

		// flag off
		setResumingFromInAppActivity(false);

        TokTvWrapper.onActivityResume(this);
        if (TokTvWrapper.isSocialPanelShown()) {
            // The runnable is posted rather than run, so it executes after the resume work has
            // finished.
            playbackHandler.post(mOnTokTvPanelOpenRunnable);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
	    ItvLog.d(TAG, "onDestroy() called");
	    removeSessionManagerListener();

        if (mPlayer != null) {
            mPlayer.cleanup();
            mPlayer = null;
        }
        if (mDrawerLayout != null) {
            mDrawerLayout.removeDrawerListener(mDrawerToggle);
	    }
        mDrawerController = null;

        companionDevice = null;

        // All pending callbacks and messages are cleared, including the TokTv runnable posted in
        // onResume.
        playbackHandler.removeCallbacksAndMessages(null);

        unregisterOneSignalReceiver();
		TokTvWrapper.removeOnPanelOpenedListener(mOnTokTvPanelOpenRunnable);
		TokTvWrapper.removeOnPanelClosedListener(mOnTokTvPanelClosedRunnable);
        TokTvWrapper.onActivityDestroy(this);
        if (itvSession != null){
            itvSession.setDownloadManager(null);
            // A forced login also makes the session forget its home fully when the activity is
            // destroyed.
            if(forceLogin)
                itvSession.forgetHome(Promise.Amnesia.FULL);
        }

        if (downloadManager != null) {
            downloadManager.release();
            downloadManager = null;
        }

		super.onDestroy();
        ItvLog.d(TAG, "onDestroy() finished");
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        TokTvWrapper.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public CompanionScreenType getCompanionScreenType() {
        if (companionDevice == null) {
            return CompanionScreenType.UNAVAILABLE;
        } else if(companionDevice == THIS_SCREEN) {
            return CompanionScreenType.LOCAL;
        } else {
            return CompanionScreenType.COMPANION;
        }
    }

    @Override
    public ItvScreenDevice getCompanionDevice() {
        return companionDevice;
    }

    /**
     * Remote control needs a companion with the REMOTE capability and a soft remote enabled for
     * the session.
     */
    public boolean hasRemoteControlledCompanion() {
        return companionDevice != null
                && companionDevice.hasCapability(ItvScreenDevice.ItvScreenCapability.REMOTE)
                && sessionDataManager.hasSoftRemote();
    }

// -----------------------------------
//  Options menu
// -----------------------------------
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);

		getMenuInflater().inflate(R.menu.main_menu, menu);
        // The cast button is used when casting is available. The multiscreen menu is shown only
        // without it.
        if (castSessionManager != null) {
            mCastActionProvider = addCastButton(menu, new ThemedMediaRouteDialogFactory(
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    // Picker dialogs pause and resume an active player, except in
                                    // picture-in-picture mode.
                                    if (mPlayer != null && mPlayer.isActive() && !isPipActive()) {
                                        mPlayer.resumeOnOverlayViewHidden();
                                    }
                                }
                            },
                            new DialogInterface.OnShowListener() {
                                @Override
                                public void onShow(DialogInterface dialog) {
                                    if (mPlayer != null && mPlayer.isActive() && !isPipActive()) {
                                        mPlayer.pauseOnOverlayViewShown();
                                    }
                                }
                            },
                            null
                    )
            );
        } else {
            if (sessionDataManager.hasMultiScreen()) {
                getMenuInflater().inflate(R.menu.mse_menu, menu);

                mseMenuItem = menu.findItem(R.id.main_menu_mse_list);

                ItvScreenDevice[] screens = getAvailableDevices();
                // If no device list is available, the item keeps the visibility it was inflated
                // with. An empty list hides it.
                if (screens != null) {
                    updateMseMenuItem();
                    mseMenuItem.setVisible(screens.length > 0);
                }
            }
        }
        this.menuHandle = menu;

        updateToolbarSearchMenuVisibility();

	    return true;
	}

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (castManager != null) {
            // The cast context gets volume keys first, and the default dispatch runs only if it
            // does not consume them.
            return CastContext.getSharedInstance(this).onDispatchVolumeKeyEventBeforeJellyBean(event)
                    || super.dispatchKeyEvent(event);
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean isHandled = false;

		switch (itemId) {
        // After opening the multiscreen list, the item is still offered to the drawer toggle and
        // to super.
        case R.id.main_menu_mse_list: {
            showMse();
            break;
		}
        case R.id.main_menu_search:
			// any search should have this behaviour
            presentSearch(null, null);
			return true;
            default:
        }

        if (mDrawerToggle.onOptionsItemSelected(item)
                || super.onOptionsItemSelected(item)) {
			isHandled = true;
        }

        return isHandled;
    }

    public void presentSearch(final String searchQuery, final String searchFilters) {
        try {
            // protection level to avoid multiple search fragments/tabs
            SharedFragment<?> currentFragment = getCurrentFragment();

            // From a details screen, the toolbar is reset before searching.
            if (DetailsInfoUtils.isDetailsFragment(currentFragment)) {
                setResetToolbar(true);
            }
            // An existing search screen is reused so that only one is open. If the fragment is
            // detached, a new one is created instead.
            if (currentFragment instanceof SearchFragment) {
                SearchFragment searchFragment = (SearchFragment) currentFragment;
                searchFragment.startSearch(searchQuery, searchFilters);
                return;
            }
        } catch (FragmentDetachedException e) {}
        // The new search fragment is presented later through the handler, not inside this call.
        playbackHandler.post(new Runnable() {
            @Override
            public void run() {
                SearchFragment searchFragment = SearchFragment.newInstance();
                Bundle args = new Bundle();

                args.putString("search_query", searchQuery);
                args.putString("search_filters", searchFilters);
                searchFragment.setArguments(args);
                presentFragment(searchFragment.setActionBarTitle(""), null);
            }
        });
    }

    //////////////////////////////////////////////////////////////////////////
    // Resync
    //////////////////////////////////////////////////////////////////////////

    private void resyncEpgChannelLineup() {
        Callable<Void> workerRunnable = new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                epgDataManager.reloadChannelLineup();
                return null;
            }
        };

        // The fragment is refreshed on the UI thread only after the lineup has reloaded on the
        // worker. Errors are only printed.
        Promise.UICallback<Void> uiRunnable = new Promise.UICallback<Void>(this) {

            @Override
            protected void onArrival(Void ignored) {
                refreshLiveTVFragment();
            }

            @Override
            protected void onError(Exception e) {
                e.printStackTrace();
            }
        };

        itvSession.makePromise("resyncEpgChannelLineup", workerRunnable)
                .subscribe(uiRunnable);
    }

    private void refreshLiveTVFragment() {
        try {
            SharedFragment<?> fragment = getCurrentFragment();
            // Only a visible live TV screen is refreshed. Other screens are left unchanged.
            if (fragment instanceof LiveTvFragment) {
                ((LiveTvFragment) fragment).reloadEpgView();
                fragment.notifyDataChanged(epgDataManager, null, null);
            }
        } catch (FragmentDetachedException e) {
            e.printStackTrace();
        }
    }
}
