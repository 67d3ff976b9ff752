package com.vallenex.android.itvfusion.devices.shared;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.util.Pair;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.vallenex.android.AppLibraryItem;
import com.vallenex.android.ConnectionListener;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.MinervaActivity;
import com.vallenex.android.UxByService;
import com.vallenex.android.backoffice.TrackingDataManager;
import com.vallenex.android.backoffice.configurables.NavigationPage;
import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.android.backoffice.tv.ChannelListObject;
import com.vallenex.android.backoffice.vod.VodStorefrontManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.OnItvScreenChangeListener;
import com.vallenex.android.interfaces.OnResyncCommandReceivedListener;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.cast.CastManager;
import com.vallenex.android.itvfusion.devices.shared.cast.CustomCommunicationChannel;
import com.vallenex.android.itvfusion.devices.shared.cast.notification.VideoCastNotificationService;
import com.vallenex.android.itvfusion.devices.shared.cast.ui.CastMediaStreamSelector;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.fragments.AboutFragment;
import com.vallenex.android.itvfusion.devices.shared.fragments.SearchFragment;
import com.vallenex.android.itvfusion.devices.shared.fragments.SharedFragment;
import com.vallenex.android.itvfusion.devices.shared.fragments.StripeFragment;
import com.vallenex.android.itvfusion.devices.shared.model.AboutViewData;
import com.vallenex.android.itvfusion.devices.shared.players.MobilePlayer;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.itvfusion.devices.shared.utils.AppUtils;
import com.vallenex.android.itvfusion.devices.shared.utils.DetailsInfoUtils;
import com.vallenex.android.multiscreen.ItvScreenDevice;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.playback.Track;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Promise;
import java.util.ArrayList;
import java.util.List;

public abstract class SharedMain extends MinervaActivity implements TrackingDataManager.StreamStatusListener, NfcAdapter.CreateNdefMessageCallback, ConnectionListener, OnItvScreenChangeListener,  OnResyncCommandReceivedListener, UxByService.ResyncContext {
    private static final String TAG = SharedMain.class.getSimpleName();
    protected CommonInfo currentPlayable;

    protected final Promise.Holder hopes = new Promise.Holder(Promise.Fragile.from(this));


    protected <T> Promise<T> hope(Promise<T> promise) {
        return hopes.hold(promise);
    }

    /**
     * -1 means no channel position has been recorded yet.
     */
    private int lastChannelPosition = -1;
    private TvChannel[] channelLineup;

    protected MobilePlayer mPlayer;


    private Stripe mChannelListStripe;

    private ChannelListObject channelListObject;

    protected int mLastRequestedOrientation;


    private void openAppLibraryItem(String appId, AppLibraryItem.AppEvents.Source action) {
        // Unknown app ids and any failure are ignored, so nothing opens.
        try {
            AppLibraryItem item = sessionDataManager.getAppById(appId);
            if (item != null) {
                openAppLibraryItem(item, action);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openAppLibraryItem(AppLibraryItem item, AppLibraryItem.AppEvents.Source action) {
        ArrayList<CommonInfo> apps = new ArrayList<>();
        apps.add(item);
        // A null pair, or a null event in second, means the item must not be launched.
        Pair pair = AppLibraryItem.needLaunch(action, apps, null, null, null);
        if (pair != null && pair.second != null) {
            String itemUrl = AppLibraryItem.constructLinkWithParams(item, (AppLibraryItem.AppEvents) pair.second);
            AppUtils.goToExternalUrl(SharedMain.this, itemUrl, getThemedContext());
        }
    }


    @Override
    public void onUserInteraction() {
        // Tells the player the user is active on any touch or key, before normal handling.
        if (mPlayer != null) {
            mPlayer.setUserActive();
        }
        super.onUserInteraction();
    }

    public CommonInfo getCurrentPlayback() {
        return currentPlayable;
    }

    public void goToPage(String pageTitle, Stripe stripe) {
        String title = pageTitle;
        // Pages reachable from the drawer are selected there. Otherwise, a configured page is
        // shown as a storefront, and only if it has at least one stripe. stripe must be non-null
        // because its title becomes the action bar title.
        if (!mDrawerController.selectPage(title)) {
            NavigationPage page = configurationManager.getPage(title);
            if (page != null && page.getStripes() != null && page.getStripes().size() > 0) {
                SharedFragment fragment = StripeFragment.newInstance(ItvFragmentType.VOD_STOREFRONT, page.getStripes(), false);

                fragment.setActionBarTitle(stripe.getTitle());

                presentFragment(fragment, title);
            }

        }
    }

    private Stripe createDownloadableStripe() {
        VodStorefrontManager.VodStorefrontFilterStripe stripeData =
                new VodStorefrontManager.VodStorefrontFilterStripe("1201", R.string.dl_downloads, null, VodStorefrontManager.StripeType.FILTER);

        List stripeDataList = new ArrayList<>();
        stripeDataList.add(stripeData);

        // Exactly one stripe definition goes in, so the first built stripe is the downloads
        // stripe.
        return (Stripe) Stripe.buildStripes(this, stripeDataList, false, false, 20).get(0);
    }


    public void goToDownloadableGOP(boolean isNavMenu) {
        // From the navigation menu, the downloads screen is pushed untagged. Otherwise, the VOD
        // drawer item is selected.
        if (isNavMenu) {
            Stripe fakeStripe = createDownloadableStripe();
            SharedFragment fragment;
            fragment = makeGOPFragment(fakeStripe);
            presentFragment(fragment, null);
        } else {
            mDrawerController.selectVodNavItem();
        }

    }

    public void presentFragment(SharedFragment<?> fragment, String tag) {
        presentFragment(fragment, tag, -1, -1);
    }

    /**
     * Fills only the animation slots passed as -1 with defaults chosen by fragment kind. Filters
     * slide from the bottom, non-root screens other than new-style details and search slide from
     * the right, and everything else fades. Passing one real animation keeps that one and defaults
     * only the other.
     */
    protected void presentFragment(SharedFragment<?> fragment, String tag, int enterAnim, int exitAnim) {
        if (enterAnim == -1 || exitAnim == -1) {
            int denterAnim, dexitAnim;
            if (fragment.getType() == ItvFragmentType.VOD_FILTERS) {
                denterAnim = R.anim.fragment_enter_from_bottom;
                dexitAnim = R.anim.fragment_exit_to_bottom;
            } else if (!isRootFragment(fragment) && !AppUtils.isUsingNewDetailsInfo(fragment)
                    && !(fragment instanceof SearchFragment)
            ) {
                denterAnim = R.anim.fragment_enter_from_right;
                dexitAnim = R.anim.fragment_exit_to_right;
            } else {
                denterAnim = android.R.anim.fade_in;
                dexitAnim = android.R.anim.fade_out;
            }

            if (enterAnim == -1) {
                enterAnim = denterAnim;
            }
            if (exitAnim == -1) {
                exitAnim = dexitAnim;
            }
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Back stack entries are named with the same tag as the fragment (see addToBackStack
        // below). Popping with flags 0 therefore returns to the existing entry and keeps it, so
        // the same root screen is never stacked twice.
        if (fragment.isRootFragment() && fragmentManager.findFragmentByTag(tag) != null) {
            // if a root fragment is being added, and an "equivalent" is on the back stack somewhere,
            // don't add it to the back stack, but go back to it

            fragmentManager.popBackStack(tag, 0);
            ItvLog.d(TAG, "Not adding fragment as it .isRootFragment, exists and is on the bottom of the stack");
            return;
        } else {
            // A root fragment clears the whole back stack, because the null name with INCLUSIVE
            // pops every entry. A tagged non-root fragment removes its earlier entry and
            // everything above it. An untagged non-root fragment pops nothing.
            if (tag != null || fragment.isRootFragment()) {
                // when a root fragment is added, its "equivalent" gets flushed "above" it on the back stack
                fragmentManager.popBackStack(fragment.isRootFragment() ? null : tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }
        // Any navigation stops playback unless picture-in-picture is active, so PiP video survives
        // screen changes.
        if(!isPipActive()) {
            getPlayerManager().stopPlayback(0);
        }
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The order is enter, exit, popEnter, popExit. The outgoing screen always fades out and
        // the screen revealed by back always fades in. Only the new fragment's own enter and
        // pop-exit use the chosen animations.
        fragmentTransaction.setCustomAnimations(
                enterAnim,
                android.R.anim.fade_out,
                android.R.anim.fade_in,
                exitAnim
        );
        fragmentTransaction.replace(R.id.main_fragment_holder, fragment, tag);
        ItvLog.d(TAG, "Adding fragment with tag: " + tag);
        // The entry name must equal the fragment tag, or the popBackStack(tag, ...) calls above
        // will not find this entry.
        fragmentTransaction.addToBackStack(tag);
        fragmentTransaction.commit();
    }

    public TvChannel[] getChannelLineup() {
        // A lineup set on this activity takes precedence over the EPG manager's. Returns null when
        // neither exists.
        if (channelLineup != null) {
            return channelLineup;
        } else if (epgDataManager != null) {
            return epgDataManager.getChannelLineup();
        }
        return null;
    }

    private void playChannel(CommonInfo chanCurrentProgram, Stripe stripe) {
        // A stripe of UNKNOWN content type does not replace the current channel list stripe.
        if (stripe != null && !stripe.contentType.equals(Stripe.ContentType.UNKNOWN)) {
            setChannelListStripe(stripe);
        }
        startPlaybackOf(chanCurrentProgram, false);
    }

    private void setChannelLineup(TvChannel[] lineup) {
        this.channelLineup = lineup;
        if (managers != null && managers.epg != null) {
            if (channelListObject != null) {
                // The all-channels list is stored as a null lineup name, not by its own name.
                String lineupName = channelListObject.isAllChannels() ? null : channelListObject.getName();
                managers.epg.setCurrentLineupName(lineupName);
            } else if (mChannelListStripe != null) {
                managers.epg.promiseChannelLists().subscribe(new Promise.UICallback<List<ChannelListObject>>(this) {
                    @Override
                    protected void onArrival(List<ChannelListObject> result) {
                        ChannelListObject channelListObject = ChannelListObject.findChannelListByStripe(mChannelListStripe, result);
                        managers.epg.setCurrentLineupName(channelListObject.getName());
                    }

                    @Override
                    protected void onError(Exception error) {
                        ItvLog.e(TAG, "Unable to get channel list for stripe " + mChannelListStripe, error);
                    }
                });
            }
        }
    }

    private boolean isRootFragment(SharedFragment<?> fragment) {
        // A fragment counts as root if the drawer treats its parent object as root or if it
        // declares itself root.
        return getDrawerController().isRoot(fragment.getParentObject()) || fragment.isRootFragment();
    }

    public void showUnlockDialog() {
        showUnlockDialog(null);
    }


    /***
     * ChromeCast Data
     */
    protected SessionManagerListener<CastSession> sessionManagerListener;
    protected CastSession castSession;
    protected CastManager castManager;
    protected ItvScreenDevice companionDevice;

    protected RemoteMediaClient remoteMediaClient;



    private void sendCastMessage(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The session is checked when the runnable executes on the UI thread, so the
                // message is dropped if the session ended in between.
                if (null != castSession) {
                    castSession.sendMessage(CustomCommunicationChannel.getNamespace(), msg);
                }
            }
        });

    }

    private void parentalStatusUpdatedOnUiThread() {
        // Does nothing when no media is loaded on the receiver.
        if (remoteMediaClient != null && remoteMediaClient.getMediaInfo() != null) {
            castManager.parentalStatusUpdated(remoteMediaClient.getMediaInfo());
        }
    }

    protected void onResumeParentalUpdate() {
        if (castManager != null) {
            boolean contentParentalRestricted = castManager.isContentParentalRestricted();
            // Device restriction mirrors the content state. LOCKED is pushed only when restricted,
            // and unrestricted content sends no status.
            castManager.setDeviceParentalRestricted(contentParentalRestricted);
            if (contentParentalRestricted) {
                castManager.onParentalStatusUpdated(CastManager.CastParentalStatus.LOCKED);
            }
        }
    }

    protected SessionManager castSessionManager;
    private boolean isSessionManagerListenerAdded = false;

    private void startNotificationService() {
        Intent intent = new Intent(this, VideoCastNotificationService.class);
        // The package and component are set explicitly, so only this app's service receives the
        // visibility action.
        intent.setPackage(getPackageName());
        intent.setAction("com.google.android.libraries.cast.companionlibrary.action.notificationvisibility");
        intent.putExtra("visible", true);
        startService(intent);
    }

    private void stopNotificationService() {
        Intent intent = new Intent(this, VideoCastNotificationService.class);
        stopService(intent);
    }

    public boolean isGooglePlayServicesAvailable(Context context) {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int availability = googleApiAvailability.isGooglePlayServicesAvailable(context);
        // Only SUCCESS counts. Every other result, including one that needs an update, reports
        // unavailable.
        return availability == ConnectionResult.SUCCESS;
    }

    public static ItvScreenDevice[] getAvailableDevices() {
        /* get the available devices */
        try {
            List<ItvScreenDevice> list = StbManager.getInstance().getDevicesWithAnyCapability(
                    ItvScreenDevice.ItvScreenCapability.PUSH_PULL_REMOTE);
            // Returns an empty array when no device is found, but null if StbManager cannot be
            // instantiated, so callers must handle both.
            ItvScreenDevice [] devices = new ItvScreenDevice[list.size()];
            list.toArray(devices);
            return devices;
        } catch (InstantiationException e) {
            ItvLog.e(TAG, "unable to get available devices " + e.toString());
        }
        return null;
    }

    public int getLastRequestedOrientation() {
        return mLastRequestedOrientation;
    }


    public void notifyFragmentExit(ItvFragmentType type, boolean enabled) {
        ItvLog.d(TAG, "Fragment destroyed " + type +  " count " + getSupportFragmentManager().getBackStackEntryCount());

        if (enabled) {
            // Analytics receives the enum ordinal, so reordering ItvFragmentType changes the
            // reported values.
            getAnalyticsListener().onTabExit(type.ordinal());
        }
    }

    private String getCustomerId() {
        return ItvSession.getInstance().getSessionData().getCustomerId();
    }

    private String getAccountId()
    {
        return ItvSession.getInstance().getSessionData().getAccountId();
    }

    public void presentAboutFragment() {

        // Player-related fields are null when no player exists.
        AboutViewData aboutViewData = new AboutViewData(
                AppUtils.getAppVersion(),
                AppUtils.getAppBuild(),
                "21.0.1",
                (mPlayer != null) ? mPlayer.getPlayerVersion() : null,
                (mPlayer != null) ? mPlayer.getMediaMelon() : null,
                (mPlayer != null) ? mPlayer.getDrmVersion() : null,
                (sessionDataManager != null) ? sessionDataManager.getDeviceId() : null,
                getCustomerId(),
                getAccountId()
        );

        // Tagged with the ABOUT type name, so presenting it again first removes the earlier About
        // entry and everything above it.
        presentFragment(SharedFragment.newInstance(AboutFragment.class, aboutViewData).setActionBarTitle(getString(R.string.about)), ItvFragmentType.ABOUT.name());
    }

    public boolean canSwitchAccount() {
        // Switching requires the feature flag and more than one account. A single account is not
        // enough.
        return getResources().getBoolean(R.bool.support_subaccounts) && ItvSession.getInstance().getUsers().areAccountsAvailable() && ItvSession.getInstance().getUsers().getAccounts().size() > 1;
    }

    @Override
    public void itvScreenRemoved(ItvScreenDevice device) {
        // Only losing the current companion device triggers the warning. Other removals are
        // ignored.
        if (device.equals(companionDevice)) {
            showCompanionDeviceUnavailable();
        }
    }


    @Override
    public void itvScreenListUpdated(ItvScreenDevice[] itvScreenList) {
        onMultiscreenUpdate(itvScreenList);
        mseDevicesUpdated(itvScreenList);
    }

    @Override
    public void itvScreenAddCompanionDeviceIfPresentedToList() {
        changeCompanionDeviceIfNotPresented();
    }

    public void onFragmentResumed(SharedFragment fragment) {
        // The drawer lock is applied for every fragment, while toolbar and action bar handling is
        // skipped for details screens.
        setDrawerLockMode(fragment.isDrawerSupported());
        if (!DetailsInfoUtils.isDetailsFragment(fragment)) {
            if (fragment != null && fragment.usesMainToolbar()) {
                setResetToolbar(true);
            }
            resetToolbar();
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                if (fragment.isActionBarEnabled()) {
                    actionBar.show();
                } else {
                    actionBar.hide();
                }
            }
        }
    }


    private void setDrawerLockMode(boolean supportedFrag) {
        // Unsupported screens keep the drawer closed and block swiping it open. syncState
        // refreshes the toggle icon to match.
        int lockMode = supportedFrag ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED;
        mDrawerLayout.setDrawerLockMode(lockMode);
        mDrawerToggle.syncState();
    }


    private void hideSearchKeyboard() {
        try {
            if (getCurrentFragment() instanceof SearchFragment) {
                ((SearchFragment) getCurrentFragment()).hideKeyboard();
            }
        } catch (FragmentDetachedException e) {
        }
    }

    public ManagerHolder getManagers() {
        return managers;
    }

    @Override
    public void onResyncCommandReceived(StbManager.ResyncCommand resyncCommand) {
        ItvLog.d(TAG, "Resync command received: " + resyncCommand.toString());

        switch (resyncCommand.getType()) {
            case DEVICE:
            case ACCOUNT:
                // Device and account resyncs act only when service recheck is enabled. Channel
                // resyncs always reload the lineup.
                if (enableServiceRecheckOnResume) {
                    UxByService.getInstance().setUiUpdateTrigger(UxByService.UxByServiceTrigger.UX_BY_SERVICE_TRIGGER_RESYNC);
                    resyncSessionWithDelay();
                }
                break;
            case CHANNELS:
                resyncEpgChannelLineup();
                break;
            default:
                break;
        }
    }

    private BroadcastReceiver oneSignalReceiver;
    private boolean isOneSignalReceiverRegister;

    private void registerOneSignalReceiver() {
        // A message stored before this receiver existed is shown first and then cleared, so it
        // appears only once.
        if (App.oneSignalMessageData != null) {
            showOneSignalDialog(App.oneSignalMessageData);
            App.oneSignalMessageData = null;
        }
        oneSignalReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Pair<String, String> data = new Pair<>(intent.getStringExtra("one_signal_notification_title"), intent.getStringExtra("one_signal_notification_msg"));
                showOneSignalDialog(data);
            }
        };
        registerReceiver(oneSignalReceiver, new IntentFilter("com.vallenex.itvfusion.tv.yourtv.ONE_SIGNAL_NOTIFICATION_OPENED"));
        isOneSignalReceiverRegister = true;
    }

    private void unregisterOneSignalReceiver() {
        // Unregisters only once per registration; a second call does nothing.
        if (isOneSignalReceiverRegister) {
            unregisterReceiver(oneSignalReceiver);
            isOneSignalReceiverRegister = false;
        }
    }

    private void showOneSignalDialog(Pair<String, String> data) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(data.first);
        builder.setMessage(data.second);
        builder.setPositiveButton(R.string.generic_btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /** Toolbar & Navigation Drawer Data*/

    private DrawerController mDrawerController;
    private DrawerLayout mDrawerLayout;
    private Toolbar mToolbar;

    private ActionBarDrawerToggle mDrawerToggle;



    public ActionBarDrawerToggle getDrawerToggle() {
        return mDrawerToggle;
    }

    private boolean resetToolbar = false;

    public void setResetToolbar(boolean resetToolbar) {
        this.resetToolbar = resetToolbar;
    }

    public boolean isResetToolbar() {
        return resetToolbar;
    }


    private void resetToolbar() {
        // One-shot: the toolbar is re-installed as the action bar only after
        // setResetToolbar(true). The flag is then cleared.
        if (resetToolbar) {
            setSupportActionBar(mToolbar);
            ActionBar actionbar = getSupportActionBar();
            if (actionbar != null) {
                actionbar.setDisplayHomeAsUpEnabled(true);
                actionbar.setDisplayShowTitleEnabled(false);
                getDrawerToggle().syncState();
            }
            resetToolbar = false;
        }
    }

    private MenuItem mseMenuItem;


    public void mseDevicesUpdated(ItvScreenDevice [] deviceList) {
        if (mseMenuItem != null) {
            // The menu item is visible only when at least one device is listed. A null list hides
            // it.
            mseMenuItem.setVisible(deviceList != null && deviceList.length > 0);
        }
    }

    public void setLastChannelPosition(int lastChannelPosition) {
        this.lastChannelPosition = lastChannelPosition;
    }

    public int getLastChannelPosition() {
        return lastChannelPosition;
    }


    /** Fullscreen handling */
    private DialogInterface.OnDismissListener fullscreenDialogsOnDismissListener = new DialogInterface.OnDismissListener() {

        @Override
        public void onDismiss(DialogInterface dialog) {
            // One shared listener restores fullscreen system UI flags after any dialog that uses
            // it is dismissed.
            setSystemUiVisibility(FLAGS_FULLSCREEN | getSystemVisibleFlags());
        }
    };

    public DialogInterface.OnDismissListener getFullscreenDialogsOnDismissListener() {
        return fullscreenDialogsOnDismissListener;
    }

    /*** Cast session manager listener registration ***/
    private void removeSessionManagerListener() {
        if (castSessionManager != null && isSessionManagerListenerAdded) {
            castSessionManager.removeSessionManagerListener(sessionManagerListener, CastSession.class);
        }
        // Cleared even when the manager is null, so a later add registers again instead of
        // assuming it is still registered.
        isSessionManagerListenerAdded = false;
    }

    private void addSessionManagerListener() {
        // The flag prevents registering the same listener twice. castSessionManager must already
        // be set, because it is not null-checked here.
        if (!isSessionManagerListenerAdded) {
            castSessionManager.addSessionManagerListener(sessionManagerListener,
                    CastSession.class);
            isSessionManagerListenerAdded = true;
        }
    }

    private void selectPreferredAudioAndSubtitle() {
        if (remoteMediaClient == null || remoteMediaClient.getMediaInfo() == null || remoteMediaClient.getMediaInfo().getMediaTracks() == null) {
            return;
        }


        Pair<Pair<Integer, List<Track>>, Pair<Integer, List<Track>>> pPair =
                CastMediaStreamSelector.getAudioSubsPair(remoteMediaClient.getMediaInfo().getMediaTracks(),
                        getApplicationContext(), itvSession);
        Pair<Integer, List<Track>> aPair = pPair.first;
        Pair<Integer, List<Track>> sPair = pPair.second;

        // Index -1 means no preferred track. A track is switched only when there is more than one
        // to choose from.
        if (aPair.first != -1 && remoteMediaClient != null && aPair.second.size() > 1) {
            remoteMediaClient.setActiveMediaTracks(new long[]{aPair.second.get(aPair.first).getArrIndex()});
        }

        if (sPair.first != -1 && remoteMediaClient != null && sPair.second.size() > 1)
            remoteMediaClient.setActiveMediaTracks(new long[]{sPair.second.get(sPair.first).getArrIndex()});

        // Set even when no track was changed, as long as media tracks were present.
        isAudioAndSubtitleUpdated = true;
    }

    private boolean isAudioAndSubtitleUpdated=false;

    /**
     * Picture in Picture
     */
    private boolean isPipEnabled = false;
    private boolean isPipActive = false;

    public boolean isPipEnabled() {
        return isPipEnabled;
    }


    public boolean isPipActive() {
        // Reports active only while PiP is enabled. setPipActive ignores changes while it is
        // disabled.
        return isPipEnabled && isPipActive;
    }

    public void setPipActive(boolean pipActive) {
        if(isPipEnabled) {
            isPipActive = pipActive;
        }
    }


    private boolean enableServiceRecheckOnResume = false;



}
