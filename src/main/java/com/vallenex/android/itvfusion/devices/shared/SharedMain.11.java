package com.vallenex.android.itvfusion.devices.shared;
import android.graphics.drawable.Drawable;
import android.nfc.NfcAdapter;
import android.view.Menu;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import com.vallenex.android.ConnectionListener;
import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvPlayableObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.MinervaActivity;
import com.vallenex.android.UxByService;
import com.vallenex.android.backoffice.TrackingDataManager;
import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.constants.PlayStatus;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.OnItvScreenChangeListener;
import com.vallenex.android.interfaces.OnResyncCommandReceivedListener;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.fragments.RecordingOptionFragment;
import com.vallenex.android.itvfusion.devices.shared.fragments.SharedDetailsInfo;
import com.vallenex.android.itvfusion.devices.shared.fragments.SharedFragment;
import com.vallenex.android.itvfusion.devices.shared.players.MobilePlayer;
import com.vallenex.android.itvfusion.devices.shared.players.PlayerManager;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.itvfusion.devices.shared.utils.DetailsInfoUtils;
import com.vallenex.android.multiscreen.ItvScreenDevice;
import com.vallenex.android.multiscreen.MseBundle;
import com.vallenex.android.offline.OfflineAssetObject;
import com.vallenex.android.remotescheduler.RecordingsDataManager_v3;
import com.vallenex.android.toktv.TokTvWrapper;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.RecordingsUtils;
import com.vallenex.android.utils.UIUtils;
import com.vallenex.android.utils.async.Promise;
import java.util.concurrent.Callable;

public abstract class SharedMain extends MinervaActivity implements TrackingDataManager.StreamStatusListener, NfcAdapter.CreateNdefMessageCallback,
        ConnectionListener, OnItvScreenChangeListener, OnResyncCommandReceivedListener, UxByService.ResyncContext {

    /**
     * Holder for the promises hoped on by this activity.
     */
    protected final Promise.Holder hopes =
            new Promise.Holder(Promise.Fragile.from(this));


    private static final String TAG;

    private static final int FLAGS_FULLSCREEN;
    /**
     * Static, so every instance of the activity sends to the same handler.
     */
    protected static PlaybackHandler playbackHandler;

    protected MobilePlayer mPlayer;

    private Drawable abBackgroundFullscreen;

    private DrawerController mDrawerController;

    protected Menu menuHandle;

    protected boolean isTablet;

    private Toolbar mToolbar;

    private boolean resetToolbar = false;
    private boolean isPipActive = false;
    private boolean isPipShown = false;
    private Playable lastBookmark;

    /**
     * Moves the player between embedded, PiP and fullscreen layouts for this activity, and turns
     * multiscreen commands into playbackHandler messages.
     */
    public abstract class AbsPlayerManager implements PlayerManager {

        private CharSequence prevABTitle;
        //needed for resizing player from PIP to fullscreen and back
        RelativeLayout.LayoutParams playerLayoutParams = null;
        RelativeLayout.LayoutParams pipLayoutParams = null;

        public void goFullScreen() throws InstantiationException {
            if (mPlayer == null)
                throw new InstantiationException("MobilePlayer is not instantiated");

            // Already fullscreen: repeat calls do nothing.
            if (isPlayerFullscreen()) return;

            ItvLog.d(TAG, "goFullScreen()");
            // The drawer is locked while the player fills the screen; restoreSize sets it back
            // from the fragment.
            setDrawerLockMode(false);

            final View fragments = findViewById(R.id.main_fragment_holder);
            final View player = findViewById(R.id.main_player_holder);

            fragments.setVisibility(View.GONE);
            // Saved only on the first switch, so repeated fullscreen calls keep the original
            // embedded layout for restoreSize to put back.
            if (playerLayoutParams == null) {
                playerLayoutParams = (RelativeLayout.LayoutParams) player.getLayoutParams();
            }
            player.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

            if (mPlayer != null) {
                mPlayer.removePipLayoutElements();
            }

            // With PiP active the PiP elements and surface are left as they are; otherwise the
            // surface is reset after the new layout.
            if (!isPipActive()) {
                mPlayer.hidePipElements();
                resetPlayerSurface();
            }

            try {
                final SharedFragment<?> currentFragment = getCurrentFragment();

                // Kept so restoreSize can put the title back after fullscreen empties it.
                prevABTitle = currentFragment.getActionbarTitle();
                // Details screens get the activity toolbar for fullscreen, with its title view
                // hidden.
                if (DetailsInfoUtils.isDetailsFragment(currentFragment)) {
                    setSupportActionBar(mToolbar);
                    mToolbar.findViewById(R.id.toolbar_title).setVisibility(View.GONE);
                    resetToolbar = false;
                }

                final ActionBar ab = getSupportActionBar();
                if (ab != null) {

                    ab.setBackgroundDrawable(abBackgroundFullscreen);
                    ab.setDisplayHomeAsUpEnabled(false);
                    setEmptyActionBarTitle();

                    // The cast button is hidden in fullscreen only for non-anonymous sessions with
                    // cast integration; restoreSize shows it again whenever cast integration
                    // exists.
                    if (sessionDataManager.hasCastIntegration() && !managers.sessionData.isAnonymousLogin()) {
                        setMenuItemVisible(false, R.id.media_route_menu_item);
                    }
                }

                currentFragment.onFullScreenPlaybackStarted();
            } catch (FragmentDetachedException e) {
                ItvLog.w(TAG, e.getMessage());
            }

            updateToolbarSearchMenuVisibility();

            // On tablets fullscreen replaces PiP, so the flag is cleared here.
            if(isTablet) {
                setPipActive(false);
            }
        }

        /**
         * Argument order differs from the static helper it calls.
         */
        void setMenuItemVisible(final boolean isVisible, final int menuItemId) {
            SharedMain.setMenuItemVisible(menuItemId, isVisible, menuHandle);
        }

        public void restoreSize() {
            // Without saved params, with the player not fullscreen, or with the social panel
            // shown, nothing is restored unless PiP is active; on tablets PiP is then cleared, so
            // the normal embedded layout is restored instead.
            if (playerLayoutParams == null || !isPlayerFullscreen() || TokTvWrapper.isSocialPanelShown()) {
                if (!isPipActive()) {
                    return;
                }
                if (isTablet) {
                    setPipActive(false);
                }
            }

            ItvLog.d(TAG, "restoreSize()");

            final View fragments = findViewById(R.id.main_fragment_holder);
            final View player = findViewById(R.id.main_player_holder);
            fragments.setVisibility(View.VISIBLE);

            // PiP shows the player in a small window over the visible fragments; otherwise the
            // saved embedded layout is restored and PiP overlays are removed.
            if(isPipActive()) {
                isPipShown = true;

                pipLayoutParams = getPipLayoutParams();
                player.setLayoutParams(pipLayoutParams);
                if(mPlayer != null) {
                    if (mPlayer.isPlayerViewVisible()) {
                        mPlayer.addPipLayoutElements();
                    }
                }
            } else {
                isPipShown = false;
                player.setLayoutParams(playerLayoutParams);
                // Remove the layout elements from PiP mode
                if(mPlayer != null) {
                    mPlayer.removePipLayoutElements();
                }
            }

            final ActionBar ab = getSupportActionBar();
            if (ab != null) {
                ab.setBackgroundDrawable(null);

                if (sessionDataManager.hasCastIntegration()) {
                    setMenuItemVisible(true, R.id.media_route_menu_item);
                }
            }

            mDrawerController.setParentalIconState();
            try {
                final SharedFragment<?> currentFragment = getCurrentFragment();

                if (!DetailsInfoUtils.isDetailsFragment(currentFragment)) {
                    showStatusBar();
                }

                // Only a running player outside PiP is told to leave its fullscreen state.
                if ((mPlayer != null) && mPlayer.isActive() && !isPipActive()) {
                    mPlayer.goFullScreen(false, true);
                }

                setDrawerLockMode(currentFragment.isDrawerSupported());

                if (currentFragment.isTitleAndLogoShouldBeDisabled()) {
                    currentFragment.disableTitleAndLogo();
                } else if (prevABTitle != null) {
                    setActionBarTitle(prevABTitle);
                }
                // Cleared so a later restore does not reuse a stale title.
                prevABTitle = null;

                UIUtils.adjustPadding(false, mToolbar);

                if(!DetailsInfoUtils.isDetailsFragment(currentFragment)) {
                    if (ab != null) {
                        ab.setDisplayHomeAsUpEnabled(true);
                        ab.show();
                    }
                } else if (isPipActive()){
                    if (currentFragment instanceof SharedDetailsInfo) {
                        ((SharedDetailsInfo)currentFragment).replaceToolbar();
                    } else if (currentFragment instanceof RecordingOptionFragment) {
                        ((RecordingOptionFragment)currentFragment).replaceToolbar();
                    }
                }

                // In PiP the player keeps playing in its small window; otherwise leaving
                // fullscreen stops it.
                if (mPlayer != null && !isPipActive()) {
                    mPlayer.stop(false);
                }
                currentFragment.onFullScreenPlaybackStopped();
            } catch (FragmentDetachedException e) {
                ItvLog.w(TAG, e.getMessage());
            } catch (InstantiationException e) {
                ItvLog.w(TAG, e.getMessage());
            }

            updateToolbarSearchMenuVisibility();

            checkIfShouldLockAndProceed();

            // Done last so the posted reset sees the final layout params chosen above.
            resetPlayerSurface();
        }

        // Posts the player surface reset to run after the pending layout changes
        private void resetPlayerSurface() {
            // Posting defers the reset until the layout changes above are applied.
            findViewById(R.id.main_fragment_holder).post(resetPlayerRunnable);
        }

        public boolean isFullScreen() {
            return isPlayerFullscreen();
        }

        public void showStatusBar() {
            setSystemUiVisibility(getSystemVisibleFlags());

            showActionBar();
        }

        public void hideStatusBar() {
            setSystemUiVisibility(FLAGS_FULLSCREEN | getSystemVisibleFlags());

            hideActionBar();
        }

        public Playable pullContent() {
            return mPlayer != null ? mPlayer.pullPlayable() : null;
        }

        @Override
        public void onNotificationReceived(ItvScreenDevice stb, int commandId, PlayStatus result) {
            ItvLog.d(TAG, "Notification received from " + stb + ": " + result.toString());

            String msg = null;

            switch (result) {
                case DEVICE_TYPE_DENIED:
                    msg = getString(R.string.playback_platform_denied);
                    break;
                case CANNOT_EXECUTE:
                    msg = getString(R.string.push_failed_device_busy);
                    break;
                case NO_CONTENT:
                    msg = getString(R.string.pull_failed_no_content);
                    break;
                case NOT_PURCHASED:
                    msg = getString(R.string.push_failed_not_purchased);
                    break;
                case PARENTAL:
                    msg = getString(R.string.push_failed_parental);
                    break;
                case RESTRICTED:
                    msg = getString(R.string.push_failed_legal);
                    break;
                case STANDBY:
                    msg = getString(R.string.push_failed_standby);
                    break;
                case TECHNICALLY_UNPLAYABLE:
                    msg = getString(R.string.push_failed_technically_unplayable);
                    break;
                case REQUEST_REJECTED:
                    msg = getString(R.string.command_failed_rejected);
                    break;
                case UNKNOWN_ERROR:
                    msg = getString(R.string.command_failed_unknown);
                    break;
            }
            // Statuses without a mapped message, or devices without a name, are only logged.
            if(msg != null && stb != null && stb.getName() != null) {
                ItvLog.d(TAG, "Notification received from " + stb.getName() + " result " + result.toString());
                String receivedName = stb.getName();
                // invalidatePullCommand runs first and so is called for every mapped notification;
                // only when it returns true for an UNKNOWN_ERROR is the device name replaced by
                // the generic "your device" text.
                if(playbackHandler.invalidatePullCommand(commandId) && result == PlayStatus.UNKNOWN_ERROR) {
                    receivedName = getString(R.string.your_device).toLowerCase();
                }
                // 5: show a simple status message
                playbackHandler.sendMessage(playbackHandler.obtainMessage(5, msg.replace("##STB_NAME##", receivedName)));
            }
        }

        @Override
        public void stopPlayback(int commandId) {
            // 1: stop playback
            playbackHandler.sendMessage(playbackHandler.obtainMessage(1, commandId, 0));
        }

        @Override
        public void pushContent(ItvScreenDevice stb, int commandId, String id, int time, String externalType) {

            ItvLog.d(TAG, "pushContent: " + id);
            ItvLog.d(TAG, "" + time);

            RecordingsDataManager_v3 recordingsDataManager_v3 = ItvSession.getInstance().getRecordings_v3();
            ExternalSourceType externalSourceType = ExternalSourceType.parse(externalType);
            CommonInfo itvCommonObject;
            // Non-backoffice sources are looked up among memorized recordings when the recordings
            // manager exists; otherwise a bare object carrying only the id as URI and the source
            // type is sent.
            if (externalSourceType != ExternalSourceType.BACKOFFICE && recordingsDataManager_v3 != null) {
                itvCommonObject = RecordingsUtils.getMemorizedObject(id, externalSourceType.name(), recordingsDataManager_v3);
            } else {
                ItvCommonObject commonObject = new ItvCommonObject();
                commonObject.setUri(id);
                commonObject.setExternalSourceType(externalSourceType);
                itvCommonObject = commonObject;
            }

            MseBundle bundle = new MseBundle(itvCommonObject, time, stb, commandId);
            // 0: playback command
            playbackHandler.sendMessage(playbackHandler.obtainMessage(0, commandId, time, bundle));
        }

        @Override
        public void availableContent(ItvScreenDevice stb, int commandId, String id, String url) {
            ItvLog.d(TAG,"received transcoded content from " + stb.getName() + " uri: " + id + " url: " + url);
            // Transcoded content always starts from position 0.
            ItvPlayableObject itvCommonObject = new ItvPlayableObject(id, 0);
            itvCommonObject.setUri(id);
            itvCommonObject.setExternalSourceType(ExternalSourceType.TRANSCODED_CONTENT);
            itvCommonObject.setPlaybackUrl(url);
            MseBundle bundle = new MseBundle(itvCommonObject, 0, stb, commandId);
            // 0: playback command
            playbackHandler.sendMessage(playbackHandler.obtainMessage(0, commandId, 0, bundle));
        }

        @Override
        public void setBookmark(final Playable playable, final int bookMark, final CommonInfo commonInfo) {
            // A repeat of the last bookmark skips the network call, but the fragment is still
            // notified, later on the handler, with a failed promise.
            if (ItvPlayableObject.bookmarkEquals(playable, lastBookmark)) {
                playbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyFragment(Promise.forError(new RuntimeException("SKIPPED " + "")));
                    }
                });
                return;
            } else {
                lastBookmark = ItvPlayableObject.from(playable);
            }

            final Promise<Void> bookmarkPromise = itvSession.makePromise(
                    "Set Bookmark",
                    new Callable<Promise<Void>>() {
                        @Override
                        public Promise<Void> call() throws Exception {
                            ItvLog.d(TAG, "");
                            edgeManager.setBookmark(playable);

                            ItvLog.d(TAG, "Setting bookmark succeded");
                            return null;
                        }
                    }
            );

            // Success and error both notify the fragment, which also drops the promise from hopes.
            hope(bookmarkPromise).subscribe(new Promise.UICallback<Void>(SharedMain.this) {
                @Override
                protected void onArrival(Void v) {
                    notifyFragment(bookmarkPromise);
                }

                @Override
                protected void onError(Exception e) {
                    notifyFragment(bookmarkPromise);
                }
            });

            // The offline copy is updated right away, without waiting for the network result, and
            // only for downloaded assets.
            if (downloadManager != null) {
                if (commonInfo instanceof OfflineAssetObject) {
                    downloadManager.updateBookmark(playable);
                }
            }
        }

        private void notifyFragment(Promise<?> bookmarkPromise) {
            hopes.remove(bookmarkPromise);

            // Only a visible fragment outside PiP is told to refresh its playable.
            if (findViewById(R.id.main_fragment_holder).getVisibility() == View.VISIBLE && !isPipActive()) {
                try {
                    getCurrentFragment().notifyPlayableUpdated();
                } catch (FragmentDetachedException e) {
                    ItvLog.w(TAG, e.toString());
                }
            }
        }

        @Override
        public Promise<Void> setWatched(final Playable playableObject, final int updatedBookMark, final boolean toPostTracker) {
            ItvLog.d(TAG, "Setting watched to " + playableObject.getPlayableId());

            // The offline watched state is updated before, and independently of, the network call.
            if (downloadManager != null) {
                downloadManager.updateWatched(playableObject);
            }

            Promise<Void> watched = itvSession.makePromise("Set Watched", new Callable<Promise<Void>>() {
                @Override
                public Promise<Void> call() throws Exception {
                    // Failures are only logged, so the returned promise settles without an error
                    // whether or not the call succeeded.
                    try {
                        // The passed playable itself becomes lastBookmark and gets its position
                        // overwritten, so later setBookmark calls for it compare as equal and are
                        // skipped.
                        lastBookmark = playableObject;
                        lastBookmark.setPosition(updatedBookMark);
                        edgeManager.setWatched(playableObject, updatedBookMark, toPostTracker);
                        ItvLog.d(TAG, "Setting watched succeeded");
                    } catch (Exception e) {
                        ItvLog.w(TAG, "Setting watched failed");
                    }
                    return null;
                }
            });
            watched.poke();
            return watched;
        }

        @Override
        public void onStoppingPlayback() {
            // The lock check runs before the UI update.
            checkIfShouldLockAndProceed();
            checkIfShouldUpdateUi();
        }
    }
}
