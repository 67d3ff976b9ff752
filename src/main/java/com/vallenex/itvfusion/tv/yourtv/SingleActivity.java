/*
 * Hosts the TV screens in one frame. HomeFragment is added once, outside the back stack, and stays
 * at the bottom, while search and item details are added over it as back-stack entries. Intents
 * from the first launch and from onNewIntent go through handleIntent to a search, a section, an
 * item's details or playback. Playback first passes unlockParental, which may ask for a PIN and
 * check it through the session's promise; only after that is the playing item recorded and the
 * guide refreshed. Other screens reach the home screen, the guide and the channel list through the
 * public methods here.
 */
package com.vallenex.itvfusion.tv.yourtv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ParentalControlManager;
import com.vallenex.android.analytics.AnalyticsEventListenerImpl;
import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.ChannelListObject;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.throwables.ParentallyRestrictedException;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.home.HomeFragment;
import com.vallenex.itvfusion.tv.yourtv.search.SearchFragment;
import com.vallenex.itvfusion.tv.yourtv.shared.BaseTvActivity;
import com.vallenex.itvfusion.tv.yourtv.tv.EpgFragment;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;

/**
 * The TV program's activity, on the logged-in session (ItvSession.home()): the home screen with
 * the guide, and over it the search and the details of items. Intents: ACTION_SEARCH (query,
 * query_type) opens the search; ACTION_VIEW with a content path ("content/livetv"...) opens a
 * section, with an item's address its details, or with EXTRA_PLAY_MODE plays it.
 */
public class SingleActivity extends BaseTvActivity implements ActionListener {

    private static final String TAG = "SingleActivity";
    private static final String HOME_TAG = "HomeFragment";
    private static final String SEARCH_TAG = "SearchFragment";
    /**
     * The prefix is matched against the whole data string. For example, data "content/vod" opens
     * the "vod" section, and any other data is treated as an item's address.
     */
    private static final String CONTENT_PATH = "content/";
    /**
     * Holds a PlayMode constant's name, which handleIntent turns back into the enum with valueOf.
     */
    public static final String EXTRA_PLAY_MODE = "play_mode";
    public static final String EXTRA_POSITION = "position";

    /** The guide's "back to now" popup; null while none is shown. */
    public PopupWindow popupWindowBackToNow;

    /**
     * Created on first use by getAnalyticsListener.
     */
    private AnalyticsEventListenerImpl analyticsListener;
    /**
     * Null until setChannelListObject is first called.
     */
    private ChannelListObject channelListObject;
    /**
     * Set only when play gets past the parental check. hasPlayback reports whether it is set.
     */
    private CommonInfo playing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tv_single_activity);
        // Runs only on first creation: after recreation the fragment manager restores HomeFragment
        // and the back stack, and handling the intent again would open the search or the details a
        // second time. commitNow makes HomeFragment findable before handleIntent calls getHome.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.tv_main_frame, new HomeFragment(), HOME_TAG)
                    .commitNow();
            handleIntent(getIntent());
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the newest intent so that later getIntent calls return it rather than the launch
        // intent.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            showSearch(intent.getStringExtra(SearchManager.QUERY), intent.getStringExtra("query_type"));
        } else if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            String address = intent.getData().toString();
            if (address.startsWith(CONTENT_PATH)) {
                openContent(address.substring(CONTENT_PATH.length()));
            } else {
                String playMode = intent.getStringExtra(EXTRA_PLAY_MODE);
                // valueOf throws IllegalArgumentException for a name that is not a PlayMode. The
                // position defaults to 0 when the extra is missing.
                openItem(address, playMode != null ? PlayMode.valueOf(playMode) : null, intent.getIntExtra(EXTRA_POSITION, 0));
            }
        }
    }

    private void openContent(String section) {
        // Nothing is opened when the fragment state is already saved, because the screens over
        // home cannot be closed then.
        if (!tryCloseTopFragments()) {
            return;
        }
        switch (section) {
            case "livetv":
                handleGuideKeyPress();
                break;
            case "vod":
                selectVod();
                break;
            case "recordings":
                selectRecordings();
                break;
            // An unknown section falls back to the home screen.
            default:
                selectHome();
        }
    }

    /**
     * Fetches the item at the address, then plays it in the mode, or without one shows its
     * details.
     */
    private void openItem(final String uri, final PlayMode playMode, final int position) {
        // The lookup runs inside the session's promise. The result arrives through a UICallback
        // tied to this activity, which either plays the item or shows its details.
        ItvSession.getInstance().makePromise("open " + uri, new Callable<Promise<CommonInfo>>() {
            @Override
            public Promise<CommonInfo> call() throws Exception {
                return Promise.forValue(AbsDataManager.get(uri, ItvSession.getInstance().getEdgeManager()));
            }
        }).subscribe(new Promise.UICallback<CommonInfo>(this) {
            @Override
            protected void onArrival(CommonInfo item) {
                if (playMode != null) {
                    play(item, position, playMode);
                } else {
                    presentDetails(item, null);
                }
            }

            @Override
            protected void onError(Exception e) {
                ItvLog.w(TAG, "Can't open " + uri, e);
                // A failed lookup shows the full-screen ErrorActivity with TvUtils' error message.
                ErrorActivity.showError(SingleActivity.this, TvUtils.getErrorMessage(SingleActivity.this));
            }
        });
    }

    private void showSearch(String query, String queryType) {
        FragmentManager fm = getSupportFragmentManager();
        // Pops any earlier search entry together with everything above it, so only one search
        // screen is ever on the stack, now holding the new query.
        fm.popBackStackImmediate(SEARCH_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        SearchFragment search = new SearchFragment();
        Bundle arguments = new Bundle();
        arguments.putString("query", query);
        arguments.putString("query_type", queryType);
        search.setArguments(arguments);
        fm.beginTransaction()
                .add(R.id.tv_main_frame, search, SEARCH_TAG)
                .addToBackStack(SEARCH_TAG)
                .commit();
    }

    /**
     * The analytics of the logged-in customer.
     */
    public AnalyticsEventListenerImpl getAnalyticsListener() {
        // Built once. The customer id is read at the first call, and is null when the session has
        // no session data at that moment.
        if (analyticsListener == null) {
            SessionDataManager sessionData = ItvSession.getInstance().getSessionData();
            analyticsListener = new AnalyticsEventListenerImpl(sessionData != null ? sessionData.getCustomerId() : null);
        }
        return analyticsListener;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are checked. The search, guide and home handlers are tried in that
        // order, and the first one that takes the key consumes it; every other event goes on to
        // the normal dispatch.
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && (TvUtils.handleSearchKey(this, event.getKeyCode())
                || TvUtils.handleGuideKey(this, event.getKeyCode())
                || TvUtils.handleHomeKey(this, event.getKeyCode()))) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onSearchRequested() {
        return TvUtils.onSearchRequested(this);
    }

    // ---------------------------------------------------------------------------------------
    // Navigation

    /**
     * Closes the screens over the home screen; false when that cannot be done now.
     */
    public boolean tryCloseTopFragments() {
        FragmentManager fm = getSupportFragmentManager();
        // FragmentManager throws IllegalStateException when popping after the state is saved, so
        // the method returns false instead.
        if (fm.isStateSaved()) {
            return false;
        }
        // Pops every back-stack entry. HomeFragment was added without addToBackStack, so it stays.
        fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        return true;
    }

    /**
     * Shows the guide with the channel playing (or the first) selected.
     */
    public void handleGuideKeyPress() {
        getHome().showSection(HomeFragment.SECTION_GUIDE);
        EpgFragment guide = getGuide();
        // The guide may have no view yet right after the section switch; the schedule is then not
        // selected.
        if (guide != null && guide.getView() != null) {
            guide.selectCurrentOrFirstSchedule(true);
        }
    }

    /**
     * Shows the home screen's sections.
     */
    public void selectHome() {
        HomeFragment home = getHome();
        home.setSelectedPosition(0);
        if (!home.isShowingHeaders()) {
            home.startHeadersTransition(true);
        }
    }

    /**
     * This program has no on-demand section; its content is found through search.
     */
    public void selectVod() {
        ItvLog.i(TAG, "No on-demand section in this program");
        selectHome();
    }

    /**
     * This program has no recordings section.
     */
    public void selectRecordings() {
        ItvLog.i(TAG, "No recordings section in this program");
        selectHome();
    }

    /**
     * Whether the home screen's fragments may take the focus: nothing lies over them.
     */
    public boolean allowChildFragmentReceiveFocus() {
        // HomeFragment is not on the back stack, so a count of 0 means nothing has been added over
        // it.
        return getSupportFragmentManager().getBackStackEntryCount() == 0;
    }

    private HomeFragment getHome() {
        return (HomeFragment) getSupportFragmentManager().findFragmentByTag(HOME_TAG);
    }

    private EpgFragment getGuide() {
        HomeFragment home = getHome();
        Fragment main = home != null ? home.getMainFragment() : null;
        // Null unless the home screen's main fragment is currently the guide.
        return main instanceof EpgFragment ? (EpgFragment) main : null;
    }

    // ---------------------------------------------------------------------------------------
    // Guide

    /**
     * The channels of the chosen channel list.
     */
    public TvChannel[] getChannelLineup() {
        EpgDataManager epg = ItvSession.getInstance().getEpg();
        // Returns an empty array when the session has no EPG.
        return epg != null ? epg.getChannelLineup() : new TvChannel[0];
    }

    public ChannelListObject getChanelListObject() {
        return channelListObject;
    }

    /**
     * Chooses the channel list the guide shows, and shows it.
     */
    public void setChannelListObject(ChannelListObject list) {
        channelListObject = list;
        EpgDataManager epg = ItvSession.getInstance().getEpg();
        if (epg != null) {
            // The all-channels list sets the lineup name to null; any other list sets it by its
            // name.
            epg.setCurrentLineupName(list.isAllChannels() ? null : list.getName());
        }
        EpgFragment guide = getGuide();
        if (guide != null && guide.getView() != null) {
            // The guide is refreshed only while it has a view.
            guide.selfRefresh();
        }
    }

    /**
     * The channel stripe the guide was opened from: none, as this program opens the guide only
     * from its header.
     */
    public Stripe getChannelListStripe() {
        return null;
    }

    /**
     * The item selected in a screen: its image goes behind the screens.
     */
    public void setFocusedAsset(CommonInfo item) {
        showBackground(item);
    }

    // ---------------------------------------------------------------------------------------
    // Playback and details

    public boolean hasPlayback() {
        return playing != null;
    }

    /**
     * Gives the item once parental control allows it: at once when it is not restricted or
     * parental control is unlocked, else after the PIN is entered. It fails when the PIN is
     * wrong or the user cancels.
     */
    public Promise<CommonInfo> unlockParental(final CommonInfo item) {
        final ParentalControlManager parental = ItvSession.getInstance().getParental();
        // The item passes at once when there is no parental manager, when parental control is
        // unlocked, or when the item is not restricted.
        if (parental == null || !parental.isLocked() || !item.isRestricted()) {
            return Promise.forValue(item);
        }
        // Resolved later from the dialog. OK hands the PIN to checkPin, and cancelling fails the
        // promise with CancellationException.
        final Promise<CommonInfo> unlocked = Promise.forLater();
        final EditText pin = new EditText(this);
        // A numeric password field, so the PIN's digits are hidden as they are typed.
        pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.tv_parental_pin_title, item.getTitle()))
                .setView(pin)
                .setPositiveButton(R.string.tv_ok, (dialog, which) -> checkPin(parental, pin.getText().toString(), item, unlocked))
                .setOnCancelListener(dialog -> unlocked.resolve(Promise.<CommonInfo>forError(new CancellationException("PIN not entered"))))
                .show();
        return unlocked;
    }

    private void checkPin(final ParentalControlManager parental, final String pin, final CommonInfo item, final Promise<CommonInfo> unlocked) {
        ItvSession.getInstance().makePromise("unlockParental", new Callable<Promise<Boolean>>() {
            @Override
            public Promise<Boolean> call() {
                // The PIN check runs inside the session's promise, and its result comes back to
                // this activity through the UICallback below.
                return Promise.forValue(parental.unlock(pin));
            }
        }).subscribe(new Promise.UICallback<Boolean>(this) {
            @Override
            protected void onArrival(Boolean ok) {
                // A wrong PIN shows a toast and fails the promise with
                // ParentallyRestrictedException, which play's onError then logs.
                if (ok) {
                    unlocked.resolve(Promise.forValue(item));
                } else {
                    Toast.makeText(SingleActivity.this, R.string.tv_parental_pin_wrong, Toast.LENGTH_SHORT).show();
                    unlocked.resolve(Promise.<CommonInfo>forError(new ParentallyRestrictedException("Wrong PIN for " + item.getTitle())));
                }
            }

            @Override
            protected void onError(Exception e) {
                unlocked.resolve(Promise.<CommonInfo>forError(e));
            }
        });
    }

    /**
     * Plays the item from the position (ms; -2 from the bookmark) in the mode, once parental
     * control allows it. From another context SingleActivity is started to play it.
     */
    public static void startPlayback(Context context, CommonInfo item, int position, PlayMode playMode) {
        // Inside SingleActivity the item plays directly. Elsewhere, the intent sends the item's
        // address and extras to handleIntent, and openItem fetches the item again by that address.
        // For example, GuidanceContainerFragment passes -2 with VOD for assets and 0 with LIVE
        // otherwise.
        if (context instanceof SingleActivity) {
            ((SingleActivity) context).play(item, position, playMode);
        } else {
            Intent intent = new Intent(context, SingleActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(item.getUri()));
            intent.putExtra(EXTRA_PLAY_MODE, playMode.name());
            intent.putExtra(EXTRA_POSITION, position);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }

    private void play(final CommonInfo item, final int position, final PlayMode playMode) {
        unlockParental(item).subscribe(new Promise.UICallback<CommonInfo>(this) {
            @Override
            protected void onArrival(CommonInfo allowed) {
                ItvLog.i(TAG, "Playing %s (%s) from %d", allowed.getTitle(), playMode, position);
                // Recorded only after the parental check, so hasPlayback turns true only for an
                // allowed item.
                playing = allowed;
                ItvFusionApp.getInstance().setSelectedMovie(allowed);
                EpgFragment guide = getGuide();
                // Refreshes the guide when it has a view, so it picks up the new playing item.
                if (guide != null && guide.getView() != null) {
                    guide.selfRefresh();
                }
            }

            @Override
            protected void onError(Exception e) {
                // Logs a cancelled PIN, a wrong PIN and a failed check alike, at debug level.
                ItvLog.d(TAG, "Not playing " + item.getTitle(), e);
            }
        });
    }

    /**
     * Shows the details of the programme.
     */
    public static void presentDetails(Activity activity, TvProgram program, int position, boolean fromGuide) {
        // The position and fromGuide are not used; the program opens the same details step as any
        // other item.
        GuidanceContainerFragment.show((FragmentActivity) activity, program);
    }

    @Override
    public void presentDetails(CommonInfo item, View origin) {
        // The origin view is not used.
        GuidanceContainerFragment.show(this, item);
    }
}
