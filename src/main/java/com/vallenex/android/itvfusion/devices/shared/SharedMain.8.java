package com.vallenex.android.itvfusion.devices.shared;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.nfc.NfcAdapter;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import com.vallenex.android.AppLibraryItem;
import com.vallenex.android.ConnectionListener;
import com.vallenex.android.ItvPageAd;
import com.vallenex.android.ItvSession;
import com.vallenex.android.MinervaActivity;
import com.vallenex.android.UxByService;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.TrackingDataManager;
import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.android.backoffice.configurables.StripeItem;
import com.vallenex.android.backoffice.configurables.StripeItemParent;
import com.vallenex.android.backoffice.tv.ItvProgramObject;
import com.vallenex.android.backoffice.tv.ItvTvAssetObject;
import com.vallenex.android.backoffice.tv.TvInfoBundleObject;
import com.vallenex.android.backoffice.vod.ItvVodSeriesObject;
import com.vallenex.android.backoffice.vod.VodStorefrontManager;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.OnItvScreenChangeListener;
import com.vallenex.android.interfaces.OnResyncCommandReceivedListener;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.TvAsset;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.downloads.DownloadsEpisodesFragment;
import com.vallenex.android.itvfusion.devices.shared.downloads.DownloadsFragment;
import com.vallenex.android.itvfusion.devices.shared.downloads.settings.DownloadSettingsFragment;
import com.vallenex.android.itvfusion.devices.shared.fragments.SettingsFragment;
import com.vallenex.android.itvfusion.devices.shared.fragments.SharedFragment;
import com.vallenex.android.itvfusion.devices.shared.fragments.SharedFragmentWrapper;
import com.vallenex.android.itvfusion.devices.shared.fragments.VodFilteredListSharedFragment;
import com.vallenex.android.itvfusion.devices.shared.players.MobilePlayer;
import com.vallenex.android.itvfusion.devices.shared.smarthighlight.SmartHighlightMenuFragment;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.multiscreen.ItvScreenDevice;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.throwables.ParentallyRestrictedException;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Promise;
import java.util.ArrayList;
import java.util.List;

/**
 * Abstract activity that holds the shared parental unlock flow, the routing of stripe and asset
 * taps, and navigation to downloads and settings screens.
 */
public abstract class SharedMain extends MinervaActivity implements TrackingDataManager.StreamStatusListener, NfcAdapter.CreateNdefMessageCallback, ConnectionListener, OnItvScreenChangeListener, OnResyncCommandReceivedListener, UxByService.ResyncContext {

    private static final String TAG;
    private static final int FLAGS_FULLSCREEN;
    protected ItvScreenDevice companionDevice;
    private DrawerController mDrawerController;
    protected MobilePlayer mPlayer;
    private Promise<Void> mPromiseUnlockParental;
    private CommonInfo mPromiseUnlockParentalInfo;
    private ProgressDialog playbackLoadingDialog;
    private AlertDialog unlockParentalDialog;
    private boolean wasSmartHighlightResumed = false;

    private List<Runnable> unlockRunnablesArr = new ArrayList<>();

    protected CommonInfo currentPlayable;
    protected boolean isTablet;

    private Promise<TvInfoBundleObject> presentTvPromise;
    private Promise<VideoDetails> videoDetailsPromise;

    private boolean isPipActive = false;
    private boolean isPipShown = false;

    /**
     * At most one unlock promise is pending at a time. A call made while one is pending returns
     * that same promise, does no UI work and keeps the first commonInfo.
     */
    @Override
    protected Promise<Void> promiseUnlockParental(CommonInfo commonInfo){
        if(mPromiseUnlockParental == null) {
            mPromiseUnlockParental = Promise.forLater();
            // The UI work is posted, so the promise and its info are set before the dialog or
            // player reacts.
            runOnUiThread(() ->{
                // An open loading dialog is swapped for its after-unlock variant, so it stays
                // visible while the PIN is asked for.
                if(playbackLoadingDialog != null && playbackLoadingDialog.isShowing()){
                    hidePlaybackLoadingDialog();
                    showPlaybackLoadingDialogAfterParentalUnlock();
                }
                // A fullscreen player shows its own restricted overlay instead of the dialog. In
                // picture-in-picture the player is stopped first and the dialog is used.
                if (mPlayer != null && isPlayerFullscreen()) {
                    if (!isPipActive())
                        mPlayer.showRestrictedContent();
                    else {
                        mPlayer.stop(false);
                        showUnlockDialog();
                    }
                } else {
                    showUnlockDialog();
                }
            });
            mPromiseUnlockParentalInfo = commonInfo;
        }
        return mPromiseUnlockParental;
    }

    /**
     * Does nothing when no unlock is pending. Fields are cleared after resolving, so the next
     * request creates a new promise.
     */
    private void resolveUnlockParental(boolean unlocked){
        if(mPromiseUnlockParental !=null) {
            // A cancel resolves the promise with a ParentallyRestrictedException; a success
            // resolves it with null.
            Promise<Void> promise = unlocked ? Promise.forValue(null) :  Promise.forError(new ParentallyRestrictedException("Unlock cancelled!"));
            // A cancel is ignored while the player's parental overlay is visible. The promise and
            // its info then stay pending.
            if (!unlocked && mPlayer != null && mPlayer.isParentalControlVisible()) {
                return;
            }
            mPromiseUnlockParental.resolve(promise);
            mPromiseUnlockParental = null;
            mPromiseUnlockParentalInfo = null;
        }
    }

    /**
     * Returns true only when no PIN is needed and the runnable has already run. False means the
     * dialog was presented and the runnable was queued.
     */
    @Override
    public boolean showUnlockDialog(final Runnable runnable) {
        if (runOnUnlockIfParentalDisabled(runnable)){
            resolveUnlockParental(true);
            return true;
        }
        presentUnlockDialog(runnable);
        return false;
    }

    /**
     * Parental control counts as off when the session has no unlock string or the manager reports
     * it disabled. The runnable then runs at once on the calling thread.
     */
    protected boolean runOnUnlockIfParentalDisabled(Runnable runnable) {
        if ((sessionDataManager.getParentalUnlockString() == null)
                || parentalControlManager.isDisabled()) {
            if (runnable != null) {
                runnable.run();
            }
            return true;
        }
        return false;
    }

    /**
     * Runnables pile up across calls while the dialog is open. The dialog is built once and then
     * reused.
     */
    protected void presentUnlockDialog(Runnable runnable) {
        if (runnable != null) {
            unlockRunnablesArr.add(runnable);
        }
        if (unlockParentalDialog == null) {
            initUnlockParentalDialog();
        }
        // A pending unlock promise is only requested when the dialog actually appears. If one
        // already exists, that call changes nothing.
        if (!unlockParentalDialog.isShowing()) {
            unlockParentalDialog.show();
            promiseUnlockParental(null);
        }
    }

    /**
     * Cancel path. It may leave the promise pending; see resolveUnlockParental.
     */
    public void resetParentalPromise() {// canceled
        resolveUnlockParental(false);
    }

    /**
     * Both buttons get null listeners here. The positive click is set in onShow instead, because
     * the button exists only after show. That listener does not dismiss, so a wrong PIN keeps the
     * dialog open.
     */
    private void initUnlockParentalDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.unlock_title);
        final AppCompatEditText edit = new AppCompatEditText(this);
        // Edge API level 4 and above asks for a PIN; lower levels ask for a password. The same
        // choice is repeated for the error hint.
        @StringRes final int hint = ItvEdgeManager.getApiLevel() >= 4 ? R.string.generic_lbl_enter_pin : R.string.password_hint;
        edit.setHint(hint);
        edit.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
        builder.setView(edit);
        builder.setPositiveButton(R.string.unlock, null);
        builder.setNegativeButton(R.string.generic_btn_cancel, null);
        unlockParentalDialog = builder.create();
        // The soft keyboard is forced visible whenever the field gains focus inside the dialog.
        edit.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                unlockParentalDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });
        edit.requestFocus();

        unlockParentalDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                Button b = unlockParentalDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (tryToUnlockParental(edit.getEditableText().toString())) {
                            // Resolve before dismiss. The dismiss listener then calls
                            // resolveUnlockParental(false), which is a no-op because the promise
                            // is already cleared.
                            resolveUnlockParental(true);
                            unlockParentalDialog.dismiss();
                            if (wasSmartHighlightResumed) {
                                resumeSmartHighlightPlayback();
                            }
                        } else {
                            // A wrong entry clears the field and shows the error hint. The promise
                            // stays pending.
                            final int hint = ItvEdgeManager.getApiLevel() >= 4 ? R.string.wrong_pin : R.string.wrong_password;
                            edit.setHint(hint);
                            edit.setText("");
                        }
                    }
                });
                edit.requestFocus();
            }
        });

        // Runs on every dismissal: success, cancel or back. It restores the normal hint, empties
        // the field and drops queued runnables.
        unlockParentalDialog.setOnDismissListener(dialog -> {
            edit.setHint(hint);
            edit.setText("");
            unlockRunnablesArr.clear();

            // Fullscreen system UI flags are applied again when the player is still fullscreen.
            if (SharedMain.this.isPlayerFullscreen()) {
                setSystemUiVisibility(FLAGS_FULLSCREEN | getSystemVisibleFlags());
            }
            // Still locked with a picture-in-picture player that is no longer active, such as
            // after the stop in promiseUnlockParental. The player is hidden and fullscreen is
            // left. On phones the current playable is also cleared, and a detached fragment is
            // ignored.
            if (parentalControlManager.isLocked() && mPlayer != null && isPipShown && !mPlayer.isActive()) {
                mPlayer.hide();
                onExitFullscreen();
                if (!isTablet) {
                    try {
                        currentPlayable = null;
                        getCurrentFragment().notifyPlaybackChanged(currentPlayable);
                    } catch (FragmentDetachedException e) {
                    }
                }
            }
            // After a successful unlock this is a no-op, since the promise was already resolved
            // and cleared.
            resolveUnlockParental(false);
        });
    }


    /**
     * Assumes the current fragment is a SmartHighlightMenuFragment; any other type throws
     * ClassCastException. The resume flag is cleared even if the fragment is detached.
     */
    private void resumeSmartHighlightPlayback() {
        try {
            ((SmartHighlightMenuFragment) getCurrentFragment()).resumePlayback();
        } catch (FragmentDetachedException e) {
            e.printStackTrace();
        }
        wasSmartHighlightResumed = false;
    }

    /**
     * Same cast assumption as resumeSmartHighlightPlayback.
     */
    public void setSmartHighlightPositionForResume(int positionMs) {
        try {
            ((SmartHighlightMenuFragment) getCurrentFragment()).setCurrentPlaybackPosition(positionMs);
        } catch (FragmentDetachedException e) {
            e.printStackTrace();
        }
    }

    public void showDownloads(String title){
        presentFragment(SharedFragment.newInstance(DownloadsFragment.class, null).setActionBarTitle(title), DownloadsFragment.TAG);
    }

    public void showDownloadsEpisodes(String title, ItvVodSeriesObject seriesObject) {
        presentFragment(SharedFragment.newInstance(DownloadsEpisodesFragment.class, seriesObject).setActionBarTitle(title), DownloadsEpisodesFragment.TAG);
    }

    public void showSettings() {
        presentFragment(SharedFragment.newInstance(SettingsFragment.class, null)
                .setActionBarTitle(getString(R.string.menu_settings)), ItvFragmentType.SETTINGS.name());
    }

    public void presentDownloadSettingsFragment() {
        presentFragment(SharedFragmentWrapper.newInstance(new DownloadSettingsFragment(), ItvFragmentType.SETTINGS_DOWNLOAD, false).setActionBarTitle(getString(R.string.download_setting_title)), ItvFragmentType.SETTINGS_DOWNLOAD.name());
    }

    public void deeplinkToDownloadsSettingsFragment() {
        // The download settings screen opens only when the drawer managed to select its settings
        // item.
        if (mDrawerController.selectSettingsNavItem()) {
            presentDownloadSettingsFragment();
        }
    }

    private void resetDecoderType() {
        ItvLog.d(TAG, "Restore default media decoder");
        ItvSession.getInstance().restoreDefaultMediaDecoder();
    }


    /**
     * THIS_SCREEN is always first. It is followed by devices with at least one of push, pull or
     * remote capability.
     */
    public List<ItvScreenDevice> getMseDevices() throws InstantiationException {
        List<ItvScreenDevice> screenDevices = new ArrayList<>();
        screenDevices.add(THIS_SCREEN);
        screenDevices.addAll(StbManager.getInstance().getDevicesWithAnyCapability(ItvScreenDevice.ItvScreenCapability.PUSH,
                ItvScreenDevice.ItvScreenCapability.PULL,
                ItvScreenDevice.ItvScreenCapability.REMOTE));
        return screenDevices;
    }

    /**
     * Adds the companion device back to the manager. Skipped when the manager is not instantiated,
     * no companion is set, or the companion is this screen.
     */
    public void changeCompanionDeviceIfNotPresented(){
        if(StbManager.isInstantiated()) {
            try {
                if (companionDevice != null && companionDevice != THIS_SCREEN) {
                    StbManager.getInstance().add(companionDevice);
                }
            } catch (InstantiationException e) {
                e.printStackTrace();
            }
        }
    }

    protected void onExitFullscreen(){
        // Size is restored only when the player is fullscreen or in picture-in-picture.
        if(getPlayerManager() != null && (getPlayerManager().isFullScreen() || isPipActive())) {
            getPlayerManager().restoreSize();
        }
    }

    /**
     * Programs and TV assets are resolved first to decide between playback and details. Any other
     * object is played directly.
     */
    private void startPlayOrDetailsForProgramOrSeries(CommonInfo object) {
        if ((object instanceof ItvProgramObject) || (object instanceof ItvTvAssetObject)) {
            // The earlier lookup is unsubscribed, so only the latest tap acts on its result.
            if (presentTvPromise != null) {
                presentTvPromise.unsubscribe(this);
            }
            presentTvPromise = edgeManager.createBrowseProgramPromise(new TvInfoBundleObject(null, null, null), object);
            presentTvPromise.subscribe(new Promise.UICallback<TvInfoBundleObject>(this) {
                @Override
                protected void onArrival(TvInfoBundleObject tvInfoBundleObject) {
                    VideoDetails details = tvInfoBundleObject.getAsset();
                    // An asset that is not a TvAsset gives no action at all.
                    if (details instanceof TvAsset) {
                        TvAsset asset = (TvAsset) details;
                        TvChannel channel = null;
                        if (asset.isCurrentlyRunning()) {
                            channel = asset.getChannel();
                        }
                        // The show has ended. With catchup it plays, passing -1 when a saved
                        // position exists and 0 otherwise; without catchup it opens details.
                        if (asset.getEndDateTime() < System.currentTimeMillis()) {
                            if (asset.isCatchupEnabled(System.currentTimeMillis())) {
                                startPlaybackOf((Playable) asset, false, ((Playable) asset).getPosition() > 0 ? -1 : 0);
                            } else {
                                showDetails(object, null);
                            }
                        } else if (asset.isCurrentlyRunning()) {
                            startPlaybackOf(channel, false);
                        }
                        else {
                            showDetails(object, null);
                        }
                    }
                }

                @Override
                protected void onError(Exception error) {
                    // A failed lookup falls back to details.
                    ItvLog.e(TAG, "Failed to get TvInfoBundleObject!", error);
                    showDetails(object, null);
                }
            });
        }
        else {
            startPlaybackOf(object, false);
        }
    }

    /**
     * Only acts when a category stripe is given and its button target type is not -1. The stripe's
     * onClick style picks the action.
     */
    private void handlePageAd(ItvPageAd pageAd, View sharedView, Stripe categoryStripe) {
        pageAd.promiseTarget().subscribe(new Promise.UICallback<Object>(this) {
            @Override
            protected void onArrival(Object o) {
                if(categoryStripe != null) {
                    if (categoryStripe.button.targetType != -1) {
                        switch (categoryStripe.style.onClick) {
                            case PLAY:
                                if (o instanceof TvProgram) {
                                    playChannel(TvChannel.getChannel((CommonInfo) o), null);
                                } else if (o instanceof CommonInfo) {
                                    startPlayOrDetailsForProgramOrSeries((CommonInfo) o);
                                } else if (o instanceof Stripe) {
                                    Stripe stripe = (Stripe) o;
                                    presentFragment(makeGOPFragment(stripe), null);
                                }
                                break;
                            case DETAILED_PAGE:
                                if (o instanceof Stripe) {
                                    Stripe stripe = (Stripe) o;
                                    handleShowStripeDetails(stripe);
                                } else if (o instanceof CommonInfo) {
                                    showDetails((CommonInfo) o, sharedView);
                                }
                            // DETAILED_PAGE reaches default with no break of its own; default only
                            // breaks.
                            default:
                                break;
                        }
                    }
                }
            }

            @Override
            protected void onError(Exception error) {
                ItvLog.e(TAG, "Failed to get Page Ad target!", error);
            }
        });
    }

    public void handleStripeItem(StripeItem stripeItem, View sharedView, Stripe categoryStripe) {
        stripeItem.promiseTarget().subscribe(new Promise.UICallback<Object>(this) {
            @Override
            protected void onArrival(Object o) {
                onAssetClick(o, sharedView, categoryStripe);
            }
            @Override
            protected void onError(Exception error) {
                ItvLog.e(TAG, "Failed to get Stripe Item target!", error);
            }
        });
    }

    public void handleShowStripeDetails(Stripe mCategoryStripe) {
        // target types: 3 = page, 5 = EPG, 6 = app library item
        switch (mCategoryStripe.button.targetType) {
            case 3:
                goToPage(mCategoryStripe.button.targetObjectId, mCategoryStripe);
                break;
            case 6:
                openAppLibraryItem(mCategoryStripe.button.targetObjectId, AppLibraryItem.AppEvents.Source.AppStripe);
                break;
            case 5:
                getDrawerController().selectItemByContentType(Stripe.ContentType.EPG);
                break;
            default:
                onAssetClick(mCategoryStripe.category, null, mCategoryStripe);
                break;
        }
    }

    /**
     * Routing order: page ads first, then stripe items in MIXED stripes, then by object type. Data
     * that is neither CommonInfo nor Stripe is ignored.
     */
    public void onAssetClick(Object data, View view, Stripe categoryStripe) {
        if (data instanceof CommonInfo) {
            CommonInfo object = (CommonInfo) data;
            if (object instanceof ItvPageAd) {
                handlePageAd((ItvPageAd) object, view, categoryStripe);
            } else if (object instanceof StripeItem && categoryStripe != null && categoryStripe.contentType == Stripe.ContentType.MIXED){
                handleStripeItem((StripeItem) object, view, categoryStripe);
            } else {
                switch (object.getType()) {
                    case APP_LIBRARY_ITEM:
                        if (object instanceof AppLibraryItem) {
                            openAppLibraryItem((AppLibraryItem) object, AppLibraryItem.AppEvents.Source.AppStripe);
                        }
                        break;
                    case TV_CHANNEL:
                        playChannel(object, categoryStripe);
                        break;
                    case CATEGORY:
                        presentFragment(makeGOPFragment(categoryStripe), null);
                        break;
                    default:
                        VodStorefrontManager.VodStorefrontCategoryStripe stripe = null;
                        // Stripe parents, and VOD, live or DVR objects under a category whose root
                        // has a search stripe, open the filtered list instead of details.
                        if (object instanceof StripeItemParent) {
                            presentFragment(makeGOPFragment(categoryStripe), null);
                            break;
                        } else if (categoryStripe != null &&
                                categoryStripe.category.getRoot() != null &&
                                categoryStripe.category.getRoot().searchStripeObject != null &&
                                (object.getType() == ItvObjectType.VOD ||
                                        object.getType() == ItvObjectType.LIVE_TV ||
                                        object.getType() == ItvObjectType.LIVE_CHANNEL ||
                                        object.getType() == ItvObjectType.DVR)) {
                            presentFragment(makeGOPFragment(categoryStripe), null);
                            break;
                        } else if (categoryStripe != null && VodStorefrontManager.isSmartHighlightLiveStripe(categoryStripe)) {
                            presentFragment(SmartHighlightMenuFragment.newInstance(object), "SmartHighlightMenuFragment");
                            // Return, not break: the superhero and fixed live TV handling below
                            // must not run as well.
                            return;
                        }
                        // Superhero stripes pass no view on to details or playback.
                        if (categoryStripe != null && categoryStripe.style.isSuperhero()) {
                            view = null;
                        }
                        if (categoryStripe != null && categoryStripe.category instanceof VodStorefrontManager.VodStorefrontCategoryStripe) {
                            stripe = (VodStorefrontManager.VodStorefrontCategoryStripe) categoryStripe.category;
                        }
                        // Fixed live TV stripes try playback first and fall back to details.
                        if (stripe != null && VodStorefrontManager.StripeType.FIXED_LIVE_TV == stripe.getStripeType()) {
                            tryPlayFixedLiveTv(object, view);
                        } else {
                            showDetails(object, view);
                        }
                        break;
                }
            }
        } else if (data instanceof Stripe) {
            handleShowStripeDetails((Stripe) data);
        }
    }

    /**
     * A running asset restarts when restart is enabled; otherwise its channel plays live. An ended
     * asset plays only with catchup. Everything else, including a playback failure, shows details.
     */
    private void tryPlayFixedLiveTv(final CommonInfo object, final View view) {
        videoDetailsPromise = edgeManager.createPresentDetailsPromise(object);
        videoDetailsPromise.subscribe(new Promise.UICallback<VideoDetails>(this) {
            @Override
            protected void onArrival(VideoDetails arrival) {
                // The field is cleared on arrival and on error, so it stays non-null only while a
                // lookup is in flight.
                videoDetailsPromise = null;
                if (arrival instanceof ItvTvAssetObject) {
                    long currentTime = System.currentTimeMillis();
                    ItvTvAssetObject asset = (ItvTvAssetObject) arrival;
                    boolean canPlaybackCatchup = asset.isCatchupEnabled(currentTime);
                    boolean canRestart = asset.isRestartEnabled();
                    if (asset.isCurrentlyRunning()) {
                        if (canRestart) {
                            startPlaybackOf(asset, false, true, e -> showDetails(object, view));
                        } else {
                            startPlaybackOf(asset.getChannel(), false, true, e -> showDetails(object, view));
                        }
                    } else if (canPlaybackCatchup) {
                        startPlaybackOf(asset, false, true, e -> showDetails(object, view));
                    } else {
                        showDetails(object, view);
                    }
                } else {
                    showDetails(object, view);
                }
            }

            @Override
            protected void onError(Exception error) {
                videoDetailsPromise = null;
                showDetails(object, view);
            }
        });
    }

    /**
     * Tablets and phones use different filtered list fragment classes. Both are built from the
     * given stripe.
     */
    public VodFilteredListSharedFragment makeGOPFragment(Stripe stripe) {
        return SharedFragment.newInstance(isTablet ?
                com.vallenex.android.itvfusion.devices.tablets.fragments.VodFilteredListFragment.class : com.vallenex.android.itvfusion.devices.phones.fragments.VodFilteredListFragment.class, stripe);
    }
}
