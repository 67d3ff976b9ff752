package com.vallenex.android.itvfusion.devices.shared;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.nfc.NfcAdapter;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;
import com.google.android.gms.cast.MediaInfo;
import com.vallenex.android.AbsPlaybackHandler;
import com.vallenex.android.ConnectionListener;
import com.vallenex.android.ItvSession;
import com.vallenex.android.MinervaActivity;
import com.vallenex.android.UxByService;
import com.vallenex.android.analytics.AnalyticsBundle;
import com.vallenex.android.backoffice.TrackingDataManager;
import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.android.backoffice.tv.ChannelListObject;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.tv.ItvChannelObject;
import com.vallenex.android.backoffice.tv.ItvChannelWithSchedule;
import com.vallenex.android.backoffice.tv.ItvProgramObject;
import com.vallenex.android.backoffice.tv.ItvTvAssetObject;
import com.vallenex.android.backoffice.vod.ItvVodAssetObject;
import com.vallenex.android.backoffice.vod.ItvVodSeriesObject;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.OnItvScreenChangeListener;
import com.vallenex.android.interfaces.OnResyncCommandReceivedListener;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.PlayableCopy;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.TvAsset;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.VodAsset;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.fragments.NoServiceFragment;
import com.vallenex.android.itvfusion.devices.shared.fragments.SharedFragment;
import com.vallenex.android.itvfusion.devices.shared.login.CognitoAuthLoginFragment;
import com.vallenex.android.itvfusion.devices.shared.login.SharedLogin;
import com.vallenex.android.itvfusion.devices.shared.login.TabletLogin;
import com.vallenex.android.itvfusion.devices.shared.login.chooser.AnonymousLoginFragment;
import com.vallenex.android.itvfusion.devices.shared.players.HlsMediaController;
import com.vallenex.android.itvfusion.devices.shared.players.MobilePlayer;
import com.vallenex.android.itvfusion.devices.shared.players.PlayerListener;
import com.vallenex.android.itvfusion.devices.shared.players.PlayerManager;
import com.vallenex.android.itvfusion.devices.shared.smarthighlight.SmartHighlightMenuFragment;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.itvfusion.devices.shared.utils.AppUtils;
import com.vallenex.android.itvfusion.devices.shared.utils.DetailsInfoUtils;
import com.vallenex.android.multiscreen.ItvScreenDevice;
import com.vallenex.android.multiscreen.MseBundle;
import com.vallenex.android.offline.OfflineAssetObject;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Promise;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public abstract class SharedMain extends MinervaActivity implements TrackingDataManager.StreamStatusListener, NfcAdapter.CreateNdefMessageCallback, ConnectionListener, OnItvScreenChangeListener, OnResyncCommandReceivedListener, UxByService.ResyncContext {

    private static final String TAG;
    protected boolean isTablet;
    protected MobilePlayer mPlayer;
    protected CommonInfo currentPlayable;
    protected final Promise.Holder hopes = new Promise.Holder(Promise.Fragile.from(this));
    protected static PlaybackHandler playbackHandler;
    private TvChannel[] channelLineup;
    private AudioManager audioManager;
    private ImageButton backArrowBtn;
    private boolean wasSmartHighlightResumed = false;
    private boolean isPipActive = false;

    /**
     * Sets the drawer indicator, home button and home-as-up state of the action bar
     */
    public void hideActionBarElements(boolean drawerIndicatorEnabled, boolean HomeButtonEnabled, boolean DisplayHomeAsUpEcabled) {

        getDrawerToggle().setDrawerIndicatorEnabled(drawerIndicatorEnabled);
        getSupportActionBar().setHomeButtonEnabled(HomeButtonEnabled);
        getSupportActionBar().setDisplayHomeAsUpEnabled(DisplayHomeAsUpEcabled);
    }

    public void updateDetailsInfo(CommonInfo commonInfo) {

        // A detached fragment leaves the details unchanged and raises no error.
        try {
            SharedFragment<?> fragment = getCurrentFragment();
            ((SharedFragment) fragment).setRootObject(commonInfo);
            fragment.refresh();
        } catch (FragmentDetachedException e) {
        }
    }


    private Promise<TvChannel[]> channelLineupPromise;

    /* Keep reference of the ChannelListObject and its stripe */
    private ChannelListObject channelListObject;
    private Stripe mChannelListStripe;

    public void setChannelListStripe(Stripe stripe) {

        // Unsubscribing the previous promise first keeps an older lineup from reaching
        // epgLineupCallback after a newer one. It also clears the channel list object, so only one
        // of the two sources is set at a time.
        unsetChannelLineup();
        mChannelListStripe = stripe;

        if(stripe != null) {
            // The paged stripe list is turned into an array on the bus cpu executor.
            // unsetChannelLineup later takes this promise out of hopes.
            channelLineupPromise = hope(stripe.getPagingPromise().then(managers.edge.getBus().cpu, list -> list.toArray(new TvChannel[0])));
            channelLineupPromise.subscribe(epgLineupCallback);
        }
    }

    public void setChannelListObject(ChannelListObject channelListObject) {

        // Same as for stripes: this drops any earlier promise and stripe before the new source is
        // stored.
        unsetChannelLineup();
        this.channelListObject = channelListObject;

        if(channelListObject != null) {
            channelLineupPromise = hope(channelListObject.getChannels());
            channelLineupPromise.subscribe(epgLineupCallback);
        }
    }

    public ChannelListObject getChanelListObject() {
        return channelListObject;
    }

    public Stripe getEpgLineupStripe() {return mChannelListStripe; }

    /**
     * After this call, neither source is set. The promise field keeps its old reference.
     */
    public void unsetChannelLineup() {

        if (channelLineupPromise != null) {
            channelLineupPromise.unsubscribe(epgLineupCallback);
            hopes.remove(channelLineupPromise);
        }

        channelListObject = null;
        mChannelListStripe = null;
    }

    /**
     * Sets the same source again so the lineup is requested anew. The channel list object wins
     * over the stripe. This works even though the setter clears the field first, because the
     * reference is passed in before the field is cleared.
     */
    public void refreshLineupOnParental() {

        if(channelListObject != null) {
            setChannelListObject(channelListObject);
        } else if(mChannelListStripe != null) {
            setChannelListStripe(mChannelListStripe);
        }
    }

    private boolean shouldUpdateUi;


    /**
     * Needs both profile management and session id mode turned on.
     */
    private boolean isSessionTokenProfileButton() {
        return getResources().getBoolean(R.bool.enable_profile_management) && getResources().getBoolean(R.bool.profile_management_use_session_id);
    }


    private void resumeResync() {
        ItvSession.getInstance().setResyncCallback(mResyncCallback);
    }

    /**
     * Config collection is switched off before the delayed resync, and the resync callback is
     * registered.
     */
    public void resyncSessionWithDelay() {

        ItvSession.getInstance().setEnableConfigCollection(false);
        ItvSession.getInstance().resyncDelayed();
        ItvSession.getInstance().setResyncCallback(mResyncCallback);
    }

    @Override
    public void selectOkayBeforeUpdate() {

        // While the player is active the dialog is not shown. The flag records that it is still
        // owed.
        if (mPlayer != null && mPlayer.isActive()) {
            ItvLog.d(TAG, "selectOkayBeforeUpdate - postpone the dialog");
            shouldUpdateUi = true;
        } else {
            ItvLog.d(TAG, "selectOkayBeforeUpdate - show the dialog");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.resync_msg_requiredupdate).setTitle(R.string.resync_lbl_requiredupdate);
            builder.setPositiveButton(R.string.generic_btn_ok, (dialog, which) -> {
                ItvLog.d(TAG, "selectOkayBeforeUpdate - OK clicked");
                UxByService.getInstance().updateNow(true);

            });

            // With no cancel and a single button, the dialog can only be closed by confirming the
            // update.
            builder.setCancelable(false);

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Reports false while no fragment is attached.
     */
    public boolean isAnonymousLoginFragment() {
        try {
            return getCurrentFragment() instanceof AnonymousLoginFragment;
        } catch (FragmentDetachedException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Reports false while no fragment is attached.
     */
    public boolean isCognitoAuthLoginFragment() {
        try {
            return getCurrentFragment() instanceof CognitoAuthLoginFragment;
        } catch (FragmentDetachedException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void refreshUi(boolean verbose) {

        Intent intent = new Intent(this, isTablet ? TabletLogin.class : SharedLogin.class);
        intent.putExtra("entitlementChanges.displayToast", verbose);

        if (isTablet) {
            intent.putExtra("auto_login_chooser_tablet", true);
        }

        // The home data is fully forgotten before login starts again. finish() takes this activity
        // off the back stack, and the trigger is reset after that.
        ItvSession.getInstance().forgetHome(Promise.Amnesia.FULL);
        startActivity(intent);
        finish();
        UxByService.getInstance().setUiUpdateTrigger(UxByService.UxByServiceTrigger.UX_BY_SERVICE_TRIGGER_NONE);
    }

    @Override
    public void showToast(int resId, int events) {
        AppUtils.toastLongMessage(findViewById(android.R.id.content), resId);
    }

    @Override
    public boolean isPlaybackActive() {
        return isPlayerFullscreen();
    }

    /**
     * Does nothing until backArrowBtn has been set.
     */
    public void backArrowVisibility(int VISIBILITY) {
        if (backArrowBtn != null) {
            backArrowBtn.setVisibility(VISIBILITY);
        }
    }

    private void showNoServiceFragment() {

        ItvLog.d(TAG, "showNoServiceFragment");
        final NoServiceFragment noServiceFragment = new NoServiceFragment();
        final String fragTag = noServiceFragment.getClass().getName();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.main_fragment_holder, noServiceFragment, fragTag);
        transaction.commit();
        // Hiding the action bar is posted to the drawer's queue instead of done inline with the
        // asynchronous commit. getSupportActionBar may return null.
        mDrawerLayout.post(() -> {
            ActionBar supportActionBar = getSupportActionBar();
            if(supportActionBar != null) {
                supportActionBar.hide();
            }
        });
    }

    protected abstract PlayerManager getPlayerManager();

    public abstract void showDetails(final CommonInfo details, View view);

    public abstract void showMse();

    public void showDebugSettings() {}

    @Override
    public void itvScreenAdded(ItvScreenDevice newScreen) {

    }

    protected abstract Context getThemedContext();

    private DrawerLayout mDrawerLayout;

    public abstract class AbsPlayerListener implements PlayerListener {

        protected AbsPlayerListener() {}

        @Override
        public void startPlayback(final CommonInfo playable, final int fromPositionSec, final boolean resetTrickPlayBar, boolean reportAnalytics) {
            // A reset of the trick play bar first goes through the parental lock check.
            if (resetTrickPlayBar) {
                checkIfShouldLockAndProceed();
            }
            startPlaybackOf(playable, true, fromPositionSec, resetTrickPlayBar, reportAnalytics);
        }

        @Override
        public void onError(PlayableCopy playable, PlayableResource resource, PlayMode playMode, int errorType, Exception exception) {
            showPlaybackError(playable, resource, playMode, SharedMain.this, errorType, exception);
        }

        @Override
        public void onFinish(PlayableCopy playedObject, PlayMode playMode) {
            // Fullscreen is left only when playback was brought to the front. The played object is
            // forgotten and audio focus is released.
            if (playedObject != null) {
                if (getPlayerManager() != null && HlsMediaController.isPlaybackToFront()) {
                    onExitFullscreen();
                }
                currentPlayable = null;
                audioManager.abandonAudioFocus(null);
            }
        }

        @Override
        public void onPlayerStopEvent(PlayableCopy playable, PlayMode playMode, boolean completed, long positionInMs) {
            if (playable != null){
                // 3: start playback analytics, 4: stop playback analytics
                playbackHandler.removeMessages(3);
                AnalyticsBundle bundle = new AnalyticsBundle(playable, getDisplayedDetails(), playMode.ordinal());

                playbackHandler.onMessageReceived(SharedMain.this,
                        playbackHandler.obtainMessage(4, completed ? 0 : 1, (int) (positionInMs / 1000), bundle));
            }
        }

        @Override
        public void onStop(PlayableCopy objectStopped, CommonInfo currentItem, PlayMode playMode, boolean assetFinished, boolean skipDetailsFragment, boolean shouldPresentDetails, int timeSpent) {
            if (objectStopped != null) {
                ItvLog.d(TAG, "Listener notified of Stop at " + objectStopped.getPosition());
                audioManager.abandonAudioFocus(null);
                // Drops any pending Mse start (code 9) so it cannot begin after this stop.
                playbackHandler.removeMessages(9);
            }
            try {
                SharedFragment parentFragment = getCurrentFragment();

                // Recorded on every stop, whichever fragment is showing.
                if (parentFragment instanceof SmartHighlightMenuFragment) {
                    wasSmartHighlightResumed = true;
                } else {
                    wasSmartHighlightResumed = false;
                }

                boolean needUpdate = false;
                Object rootObj = parentFragment.getParentObject();
                // An episode that belongs to the series on screen becomes the fragment's root,
                // with its series attached. currentItem must then be an ItvVodAssetObject.
                // needUpdate stops the details screen from opening again below.
                if (currentItem instanceof VodAsset && rootObj instanceof ItvVodSeriesObject) {
                    ItvVodSeriesObject series = (ItvVodSeriesObject) rootObj;
                    String parentSeriesUri = ((VodAsset) currentItem).getSeriesUri();
                    if (!TextUtils.isEmpty(parentSeriesUri) && parentSeriesUri.equals(series.getUri())) {
                        needUpdate = true;
                        ((ItvVodAssetObject) currentItem).setSeries(series);
                        parentFragment.setRootObject(currentItem);
                    }
                }

                // For live or program items, a details fragment is refreshed in place instead of
                // opening a new screen.
                if (currentItem instanceof ItvTvAssetObject && (rootObj instanceof ItvProgramObject || rootObj instanceof ItvTvAssetObject) && DetailsInfoUtils.isDetailsFragment(parentFragment)) {
                    parentFragment.setRootObject(currentItem);
                    parentFragment.refresh();
                }

                // Opens details only after fullscreen playback of online VOD content. It skips
                // this when the series case above already handled it, when the caller asked to
                // skip, or when the same content is already shown.
                if (isPlayerFullscreen() && (currentItem instanceof ItvVodAssetObject || currentItem instanceof ItvVodSeriesObject) && !(currentItem instanceof OfflineAssetObject) && !needUpdate && !skipDetailsFragment && !(haveSameContentId(rootObj, currentItem))) {
                    showDetails(currentItem, null);
                }
            } catch (FragmentDetachedException fde) {
                ItvLog.w(TAG, "fragment detached!");
            }
        }

        private boolean haveSameContentId(final Object from, final CommonInfo currentItem) {
            // String concatenation turns a null content id on the displayed object into the text
            // "null". A null id on currentItem makes equalsIgnoreCase return false. Ids that
            // differ only in letter case count as the same content.
            return from instanceof CommonInfo && currentItem != null
                    && ("" + ((CommonInfo) from).getContentId()).equalsIgnoreCase(currentItem.getContentId());
        }

        @Override
        public void onStartPlayback(PlayableCopy playableCopy, PlayMode playMode, boolean resetTrickplayBar) {
            if (playableCopy != null && !resetTrickplayBar) {
                ItvLog.d(TAG, "Listener notified of Start at " + playableCopy.getPosition());
                // TV channels report a start only after 30 seconds (30000 ms), and other types
                // report at once. The removeMessages call keeps at most one start report pending.
                // A start caused by a trick play bar reset reports nothing.
                final long delay = playableCopy.getType() == ItvObjectType.TV_CHANNEL ? TimeUnit.SECONDS.toMillis(30) : 0L;
                playbackHandler.removeMessages(3);
                playbackHandler.sendMessageDelayed(playbackHandler.obtainMessage(3,
                                new AnalyticsBundle(playableCopy, getDisplayedDetails(), playMode.ordinal())),
                        delay);
                if (downloadManager != null && mPlayer != null && mPlayer.isCurrentVideoOffline()) {
                    downloadManager.setPlaybackStartTs(mPlayer.getCurrentVideoContentId());
                }
            }
            // Focus is requested on every start callback, even a null or reset one. Pause, stop
            // and finish release it.
            audioManager.requestAudioFocus(null, AudioManager.USE_DEFAULT_STREAM_TYPE, AudioManager.AUDIOFOCUS_GAIN);
        }

        @Override
        public void onPause(PlayableCopy playableCopy, PlayMode playMode) {
            if (playableCopy != null) {
                ItvLog.d(TAG, "Listener notified of Pause at " + playableCopy.getPosition());
                getAnalyticsListener().onTrickplay(playableCopy, getDisplayedDetails(), playMode.ordinal(), 4, playableCopy.getPosition());
            }
            audioManager.abandonAudioFocus(null);
        }

        @Override
        public void onSeek(PlayableCopy playableCopy, PlayMode playMode, boolean rewinding, int position) {
            if (playableCopy != null) {
                ItvLog.d(TAG, "Listener notified of Seek at " + playableCopy.getPosition());
                getAnalyticsListener().onTrickplay(playableCopy, getDisplayedDetails(), playMode.ordinal(), rewinding ? 1 : 2, position);
                try {
                    getCurrentFragment().notifyPlaybackChanged(currentPlayable);
                } catch (FragmentDetachedException e) {

                }
            }
        }

        @Override
        public void onGesture(int gesture) {
            if (getPlayerManager().isFullScreen() && currentPlayable != null && epgDataManager != null) {
                TvChannel[] lineup = getChannelLineup();
                // Anything that is not a TvAsset or ItvChannelWithSchedule must be an
                // ItvChannelObject here, or the cast fails.
                TvChannel tvChannel = currentPlayable instanceof TvAsset ? ((TvAsset) currentPlayable).getChannel()
                        : currentPlayable instanceof ItvChannelWithSchedule ? ((ItvChannelWithSchedule) currentPlayable).getChannel()
                        : (ItvChannelObject) currentPlayable;
                // -1 means no position is stored yet, so it is found from the channel now playing.
                if (getLastChannelPosition() == -1) {
                    setLastChannelPosition(EpgDataManager.findChannel(tvChannel, lineup));
                }

                // Down goes to the previous playable channel and up to the next. Any other gesture
                // tunes to the current channel again.
                switch (gesture) {
                    case View.FOCUS_DOWN:
                        tvChannel = EpgDataManager.getPrevPlayableChannel(lineup, getLastChannelPosition(), true);
                        break;

                    case View.FOCUS_UP:
                        tvChannel = EpgDataManager.getNextPlayableChannel(lineup, getLastChannelPosition(), true);
                        break;
                }

                tuneToChannel(tvChannel, lineup);
            }
        }
    }

    private static class CastMediaInfo {

        final MediaInfo info;
        final int position;

        CastMediaInfo(final MediaInfo info, final int position) {
            this.info = info;
            this.position = position;
        }
    }

    /**
     * Handler for Mse commands calls and Playback interface
     */

    public static class PlaybackHandler extends AbsPlaybackHandler<SharedMain> {

        private final ArrayList<Integer> commandList = new ArrayList<>();

        /**
         * Private, so only SharedMain can build the handler.
         */
        private PlaybackHandler(final SharedMain references) {
            super(references);
        }

        @Override
        public void onMessageReceived(SharedMain context, Message msg) {

            // Message codes: 0 start playback, 1 stop, 3 and 4 start and stop analytics, 5 command
            // status, 7 pull command, 8 parental lock, 9 Mse start.
            switch (msg.what) {

                case 0: // start playback
                    if (msg.obj instanceof MseBundle) {
                        context.startPlaybackOf((MseBundle) msg.obj, true);
                    } else if (msg.obj instanceof CommonInfo) {
                        // arg2 carries the start position. A CommonInfo start passes false where
                        // an MseBundle start passes true.
                        context.startPlaybackOf((CommonInfo) msg.obj, false, msg.arg2);
                    }
                    break;

                case 5: // show Mse command status

                    final String errorMessage = (String) msg.obj;
                    context.showMseCommandStatus(errorMessage);
                    break;

                case 1: // stop playback
                    final MobilePlayer player = context.getPlayer();
                    // Cleared even when there is no player, so the activity no longer treats
                    // anything as playing.
                    context.currentPlayable = null;

                    if (player != null) {
                        player.stop(false);
                        player.hide();
                        try {
                            context.notifyPlaybackChanged();
                        } catch (FragmentDetachedException e) {

                        }
                    }
                    break;

                case 3: // start playback analytics

                    final AnalyticsBundle bundle = (AnalyticsBundle) msg.obj;
                    context.getAnalyticsListener().onStartPlayback(bundle.getPlayable(), context.getDisplayedDetails(), bundle.getPlayMode());
                    break;

                case 4: // stop playback analytics
                    final AnalyticsBundle emBundle = (AnalyticsBundle) msg.obj;
                    context.getAnalyticsListener().onStopPlayback(emBundle.getPlayable(), emBundle.getSubObject(), emBundle.getPlayMode(), msg.arg1 == 0, msg.arg2);
                    break;

                case 8: // lock parental
                    context.lockParental(true);
                    break;

                case 7: // pull command
                    commandList.add(msg.arg1);
                    break;

                case 9: // start Mse playback
                    context.checkIfShouldLockAndProceed();
                    context.startPlaybackOf((MseBundle) msg.obj, true);
                    break;
            }

        }

        /**
         * The Integer parameter makes this call ArrayList.remove(Object), which drops one matching
         * id and returns true only if it was recorded; passing an int would remove by index
         * instead. With duplicate ids, one copy stays behind per call.
         */
        boolean invalidatePullCommand(Integer id) {
            return commandList.remove(id);
        }
    }

    public abstract class AbsPlayerManager implements PlayerManager {
        private CharSequence prevABTitle;
        RelativeLayout.LayoutParams playerLayoutParams = null;
        RelativeLayout.LayoutParams pipLayoutParams = null;

        private final Runnable resetPlayerRunnable = new Runnable() {
            @Override
            public void run() {
                // A local copy is taken after the null check. A playing player hides its
                // controller. A paused, visible player outside picture in picture shows it.
                if (mPlayer == null) {
                    return;
                }
                MobilePlayer player = mPlayer;
                boolean isPaused = player.isPaused();
                if (player.isActive() && !isPaused) {
                    player.hideController(true,false);
                } else if (isPaused && mPlayer.isPlayerViewVisible() && !isPipActive()) {
                    player.showController(false);
                }

                // Fullscreen layout is recomputed only for a visible player outside picture in
                // picture.
                if (!isPipActive() && mPlayer.isPlayerViewVisible()) {
                    player.onFullscreenModeChanged();
                }
            }
        };

        protected AbsPlayerManager() {}
    }
}
