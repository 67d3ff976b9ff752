/*
 * Hosts the TV program guide grid and, above it, a horizontal row of channel lists, as the main
 * fragment of a leanback BrowseSupportFragment. onResume registers for data manager updates and
 * calls refresh. refresh fetches the session's ManagerHolder and passes it to
 * selfRefresh(ManagerHolder), which connects the grid, hands it the channel lineup, requests guide
 * data and loads the channel lists. The grid then calls back into this fragment to page guide
 * data, fetch thumbnails, start playback and toggle recordings. mItemForPlay carries the chosen
 * item from selection or a playback request to playChannel, and mEpgPage and mEpgPageData are
 * reused on every page request. The grid starts invisible, and checkChannelListFade reveals it
 * once the channel lists have loaded or failed to load. A child LoadingFragment covers the guide
 * during slow work, and its show and hide steps are timed through runnables on Promise.HANDLER.
 */
package com.vallenex.itvfusion.tv.yourtv.tv;

import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.CallSuper;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.widget.BrowseFrameLayout;
import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.recyclerview.widget.RecyclerView;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.DataUpdateListener;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.backoffice.tv.ChannelListObject;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.tv.EpgPage;
import com.vallenex.android.backoffice.tv.ItvSmartHighlightObject;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ScheduleStatus;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.PlayMode;
import com.vallenex.android.interfaces.Refreshable;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.ppv.Ppv;
import com.vallenex.android.remotescheduler.RecordingsDataManager_v3;
import com.vallenex.android.remotescheduler.SingleRecording;
import com.vallenex.android.throwables.InsufficientQuotaException;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Pipeline;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.ActionListener;
import com.vallenex.itvfusion.tv.yourtv.CustomObjectAdapter;
import com.vallenex.itvfusion.tv.yourtv.GuidanceContainerFragment;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;
import com.vallenex.itvfusion.tv.yourtv.home.HeaderFragmentListener;
import com.vallenex.itvfusion.tv.yourtv.home.MainSecondaryPlaybackIndexListener;
import com.vallenex.itvfusion.tv.yourtv.login.LoadingFragment;
import com.vallenex.itvfusion.tv.yourtv.ppv.PpvUiMgr;
import com.vallenex.itvfusion.tv.yourtv.recordings.InsufficientQuotaFragment;
import com.vallenex.itvfusion.tv.yourtv.recordings.QuotaView;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;

import java.util.List;

/**
 * Serves as the grid's listener for paging, thumbnails, playback, recording and leaving the guide,
 * as the browse host's main fragment, and as a data update, refresh, play mode, header transition
 * and playback index listener.
 */
public class EpgFragment extends Fragment implements GridView.EpgListener, GridView.AppNavigationFromEPGListener,
        Promise.Hopeful, BrowseSupportFragment.MainFragmentAdapterProvider, DataUpdateListener, Refreshable, OnPlayModeSelectedListener,
        HeaderFragmentListener, MainSecondaryPlaybackIndexListener{

    /**
     * How long the channel list row runs without an item animator after a click, so the re-bind
     * caused by selecting a list is not animated.
     */
    private static final long SELECTED_ITEM_ANIMATION_DELAY_MS = 500;

    static final String TAG = "EpgFragment";
    /**
     * Cleared in onDestroyView along with the other view references, so callbacks that arrive
     * later must check for null.
     */
    private BrowseFrameLayout rootView;
    /**
     * Set by newInstance and used to open the details screen when an item cannot be played
     * directly.
     */
    private ActionListener clickListener;
    private GridView grid;
    /**
     * Registered in selfRefresh(ManagerHolder) only while null, and reset to null in onPause, so
     * each resume registers one fresh listener.
     */
    private RecordingsDataManager_v3.RecordingsDataListener recordingsDataListener;
    /**
     * Null until the first selfRefresh(ManagerHolder); that null state is what makes the first
     * refresh select the current playback item.
     */
    private EpgDataManager mEpg;
    /**
     * The item last selected or requested for playback; playChannel starts whatever this holds, so
     * it must be set before playChannel runs.
     */
    private CommonInfo mItemForPlay;
    /**
     * Copied from the session on each refresh; when false, playbackRequested opens details instead
     * of playing.
     */
    private boolean isPlaybackEnabled;
    private RecordingsDataManager_v3 recordingsDataManager;
    /**
     * Connects this fragment to its BrowseSupportFragment host, which it uses to hide the title
     * and report that its view and data are ready.
     */
    private BrowseSupportFragment.MainFragmentAdapter<EpgFragment> mMainFragmentAdapter =
            new BrowseSupportFragment.MainFragmentAdapter<>(this);
    /**
     * The loading runnables are kept as fields so hideLoadingFragment can remove exactly these
     * instances from Promise.HANDLER.
     */
    private final Runnable mShowLoadingRunnable = this::showLoadingFragment;
    private final Runnable mHideLoadingRunnable = this::hideLoadingFragment;
    private ViewGroup childGroup;
    /**
     * Keeps the promises passed through hope(), tied to this fragment through Promise.Fragile.
     */
    private Promise.Holder hopes = new Promise.Holder(Promise.Fragile.from(this));
    /**
     * Previous-page state passed to hasNewData and optEpgPage; it is reset to zeros on every
     * selfRefresh(ManagerHolder).
     */
    private final EpgPage mEpgPage = new EpgPage(0, 0, 0);
    /**
     * Payload sent to the grid on each scroll stop; this same instance is overwritten by set()
     * before each send.
     */
    private final EpgPage.EpgData mEpgPageData = new EpgPage.EpgData(new Rect(), mEpgPage);
    /**
     * Both quota outcomes dismiss the loading overlay; continuing also asks the grid for fresh
     * data so any recording change shows.
     */
    private QuotaView.QuotaViewListener mQuotaResponseListener = new QuotaView.QuotaViewListener() {
        @Override
        public void onInsufficientQuotaCancel() {
            hideLoadingFragment();
        }

        @Override
        public void onInsufficientQuotaContinue() {
            hideLoadingFragment();
            grid.requestEpgData();
        }
    };
    private View clockView;
    /**
     * The channel list row is built by hand from a ListRowPresenter, using this presenter and the
     * view holder below.
     */
    private ListRowPresenter channeListRowPresenter;
    private Presenter.ViewHolder channeListViewHolder;
    private CustomObjectAdapter mChannelListsAdapter;
    /**
     * Last channel lists received; a new result replaces it only when it is not equal() to this
     * list.
     */
    private List<ChannelListObject> channelLists;
    /**
     * Compared by reference in updateLook to choose the selected item's look.
     */
    private ChannelListObject selectedChannelList;
    private BrowseFrameLayout channelListsContainer;


    /**
     * Creates the fragment with the listener used to present details; the listener is stored
     * directly on the instance.
     */
    public static EpgFragment newInstance(final ActionListener clickListener) {
        EpgFragment epgFragment = new EpgFragment();
        epgFragment.clickListener = clickListener;

        return epgFragment;
    }

    /**
     * Returns null before onCreateView and after onDestroyView.
     */
    public View getRootView() {
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is created here, not in onCreateView, so it survives view re-creation and is
        // re-bound to each new row.
        mChannelListsAdapter = new CustomObjectAdapter(new ChannelListObjectPresenter());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (BrowseFrameLayout) inflater.inflate(R.layout.epg_item, container, false);
        childGroup = rootView.findViewById(R.id.child_group);
        grid = rootView.findViewById(R.id.grid);
        // Stays invisible until checkChannelListFade reveals it after the first channel list load
        // or load failure.
        grid.setVisibility(View.INVISIBLE);
        clockView = rootView.findViewById(R.id.clock_view);
        // setVerticalPadding is private in leanback 1.0.0, so the row takes the presenter's padding.
        channeListRowPresenter = new ListRowPresenter(Gravity.NO_GRAVITY, false);
        // Shadow and selection dimming are turned off, so the channel list items are drawn flat.
        channeListRowPresenter.setShadowEnabled(false);
        channeListRowPresenter.setSelectEffectEnabled(false);

        channelListsContainer = rootView.findViewById(R.id.channel_lists_container);
        // Creates and binds the row view holder directly, as a rows fragment would; the ListRow
        // has a null header.
        channeListViewHolder = channeListRowPresenter.onCreateViewHolder(channelListsContainer);
        ListRow listRow = new ListRow(null, mChannelListsAdapter);
        channeListRowPresenter.onBindViewHolder(channeListViewHolder, listRow);

        // The row view holder gives access to the HorizontalGridView that holds the channel list
        // items.
        ListRowPresenter.ViewHolder rowVH = (ListRowPresenter.ViewHolder) channeListRowPresenter.getRowViewHolder(channeListViewHolder);
        HorizontalGridView gridView = rowVH.getGridView();
        // Fading edge lengths match the safe zone, while checkChannelListFade decides whether
        // fading is switched on.
        rowVH.getGridView().setFadingLeftEdgeLength(rootView.getResources().getDimensionPixelSize(R.dimen.safe_zone));
        rowVH.getGridView().setFadingRightEdgeLength(rootView.getResources().getDimensionPixelSize(R.dimen.safe_zone));

        int safeZone = rootView.getResources().getDimensionPixelSize(R.dimen.safe_zone);
        // Safe-zone padding on the left and right keeps the first and last items inside the
        // screen's safe area.
        gridView.setPadding(safeZone, gridView.getPaddingTop(), safeZone, gridView.getPaddingBottom());

        gridView.setItemSpacing(getResources().getDimensionPixelSize(R.dimen.spacing5));
        // On click, the item animator is removed so re-binding the new selection does not animate,
        // then restored after SELECTED_ITEM_ANIMATION_DELAY_MS.
        rowVH.setOnItemViewClickedListener((OnItemViewClickedListener) (itemViewHolder, item, rowViewHolder, row) -> {
            final RecyclerView.ItemAnimator itemAnimator = gridView.getItemAnimator();
            gridView.setItemAnimator(null);

            selectChannelListObject(((ChannelListObject) item));

            Promise.HANDLER.postDelayed(() -> gridView.setItemAnimator(itemAnimator), SELECTED_ITEM_ANIMATION_DELAY_MS);
        });
        // Marks the row as selected so its items get the selected-row state.
        channeListRowPresenter.setRowViewSelected(rowVH, true);
        // Each selection change cancels the pending poke before posting a new one, so fast
        // scrolling pokes only the list the user stops on.
        rowVH.setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
            Promise.HANDLER.removeCallbacks(mPokeFocusedChannelList);
            // Poke the focused channel list after a short delay.
            Promise.HANDLER.postDelayed(mPokeFocusedChannelList, 750);
        });

        channelListsContainer.addView(channeListViewHolder.view);

        // When focus enters the row, it scrolls to the selected channel list; returning false lets
        // the normal focus search continue.
        channelListsContainer.setOnChildFocusListener(new BrowseFrameLayout.OnChildFocusListener() {
            @Override
            public boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
                scrollToSelectedChannelObject();
                return false;
            }

            @Override
            public void onRequestChildFocus(View child, View focused) {

            }
        });

        // On Back key-up that is not a cancelled long press, focus jumps from the guide to the
        // channel list row and the key is consumed. This happens only when there is more than one
        // list and the row lacks focus; otherwise false lets the host handle Back.
        rootView.setOnDispatchKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(keyCode == KeyEvent.KEYCODE_BACK
                    && event.getAction() == KeyEvent.ACTION_UP
                    && (event.getFlags() & KeyEvent.FLAG_CANCELED_LONG_PRESS) == 0
                    && channelLists != null && channelLists.size() > 1
                    && !channelListsContainer.hasFocus()) {

                    channelListsContainer.requestFocus();
                    return true;
                }
                return false;
            }
        });

        return rootView;
    }

    @CallSuper
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The title is hidden, and the grid takes focus only when the host activity lets child
        // fragments take focus.
        getMainFragmentAdapter().getFragmentHost().showTitleView(false);
        if (getActivity() instanceof SingleActivity) {
            if (((SingleActivity)getActivity()).allowChildFragmentReceiveFocus()) {
                tryFocusOnGrid();
            }
        }

        if (getMainFragmentAdapter().getFragmentHost() != null) {
            // Tells the browse host that this main fragment's view exists.
            getMainFragmentAdapter().getFragmentHost().notifyViewCreated(mMainFragmentAdapter);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ItvLog.d(TAG, "onResume()");
        // Registers this fragment through AbsDataManager's static setter, so data manager updates
        // reach onDataManagerUpdate.
        AbsDataManager.setDataUpdateListener(this);

        refresh();
        // Auto refresh starts after the reload is requested and is switched off again in onPause
        // or when onIndexViewChanged reports a nonzero index.
        grid.enableAutoRefresh(true);

    }

    @Override
    public void refresh() {
        ItvLog.d(TAG, "refresh()");
        // Notifies the grid first, then reloads everything through selfRefresh().
        grid.onParentResumed();

        selfRefresh();
    }

    /**
     * Applies a freshly loaded ManagerHolder, and does nothing once the view is destroyed or the
     * fragment is detached. It hides any loading overlay, connects the grid and hands it the
     * lineup. On the first call it also selects the current playback item, then requests guide
     * data and channel lists and reports the data as ready.
     */
    public void selfRefresh(ManagerHolder m) {

        if (grid != null && getActivity() != null) {
            ItvLog.d(TAG, "selfRefresh()");
            hideLoadingFragment();
            boolean needSelectDefault = this.mEpg == null;
            mEpg = m.epg;
            // The recordings listener is registered once per resume; its update re-runs the whole
            // refresh on the UI thread.
            if (null != (recordingsDataManager = m.recordings_v3) && null == recordingsDataListener) {
                recordingsDataListener = new RecordingsDataManager_v3.RecordingsDataListener() {
                    @Override
                    public void onUpdate() {
                        getActivity().runOnUiThread(EpgFragment.this::selfRefresh);
                    }
                };
                recordingsDataListener.setDebugTag(TAG);
                recordingsDataManager.registerListener(recordingsDataListener);
            } else {
                ItvLog.d(TAG, "home().onArrival() | not registering for recording data because: " + recordingsDataManager + ", " + recordingsDataListener);
            }
            // The flag is read later by playbackRequested to decide between playing and showing
            // details.
            isPlaybackEnabled = m.sessionData.hasPlayback();
            grid.setEpgListener(this);
            grid.setAppNavigationFromEPGListener(this);
            // Clears the previous page, so the next onScrollStopped compares against an empty
            // page.
            mEpgPage.reset(0,0, 0);
            grid.setChannelData(getChannelLineup());
            // On the first refresh, a playing channel or live program (not a recording) is
            // selected without taking focus, keeping the grid's selected time.
            if(needSelectDefault) {
                CommonInfo currentPlaybackItem = ItvFusionApp.getInstance().getSelectedMovie();
                if (currentPlaybackItem instanceof TvProgram && !(currentPlaybackItem instanceof SingleRecording)
                        || currentPlaybackItem instanceof TvChannel) {
                    ItvLog.d(TAG, "selfRefresh-selectCurrentSchedule: %s", currentPlaybackItem);
                    selectCurrentSchedule(currentPlaybackItem, false, true);
                }
            }
            grid.setHasPlayback(((SingleActivity) getActivity()).hasPlayback());
            grid.requestEpgData();

            loadChannelLists();

            // Reports to the browse host that this fragment's data is ready.
            getMainFragmentAdapter().getFragmentHost().notifyDataReady(getMainFragmentAdapter());
        }
    }

    /**
     * Fetches the session's manager holder and applies it on arrival. On error it still reports
     * data ready to the host, with no data applied.
     */
    public void selfRefresh() {
        ItvSession.getInstance().home().subscribe(new Promise.UICallback<ManagerHolder>(EpgFragment.this) {
            @Override
            protected void onArrival(ManagerHolder m) {
                selfRefresh(m);
            }


            @Override
            protected void onError(Exception e) {
                getMainFragmentAdapter().getFragmentHost().notifyDataReady(getMainFragmentAdapter());
            }
        });

    }

    /**
     * Does nothing before channel lists arrive or when the selected list is not in them, because
     * indexOf then returns -1.
     */
    private void scrollToSelectedChannelObject() {
        if (channelLists == null) {
            return;
        }

        int position = channelLists.indexOf(selectedChannelList);

        if (position >= 0) {
            getChannelListGridView().setSelectedPositionSmooth(position);
        }
    }

    /**
     * Returns null once onDestroyView has cleared the presenter.
     */
    private HorizontalGridView getChannelListGridView() {
        if (channeListRowPresenter == null) {
            return null;
        }
        ListRowPresenter.ViewHolder rowVH = (ListRowPresenter.ViewHolder) channeListRowPresenter.getRowViewHolder(channeListViewHolder);
        return rowVH.getGridView();
    }

    /**
     * Chooses the selected channel list in this order: the activity's stored object, then a match
     * by the activity's stripe, then the first list. A fallback to the first list is written back
     * to the activity.
     */
    private void updateChannelListsUI() {
        SingleActivity activity = (SingleActivity) getActivity();
        if (null == activity) {
            return;
        }

        selectedChannelList = activity.getChanelListObject();
        if (selectedChannelList == null) {
            selectedChannelList = ChannelListObject.findChannelListByStripe(activity.getChannelListStripe(), channelLists);
            if (selectedChannelList == null) {
                selectedChannelList = channelLists.get(0);
                activity.setChannelListObject(selectedChannelList);
            }
        } else {
            // The stored object is matched with equals(), then swapped for the instance held in
            // channelLists. For example, if a stored B equals the new list's element at index 2,
            // that element becomes selected, so the reference check in updateLook matches the
            // bound item.
            int channelListIndex = channelLists.indexOf(selectedChannelList);
            if (channelListIndex >= 0) {
                selectedChannelList = channelLists.get(channelListIndex);
            } else {
                selectedChannelList = channelLists.get(0);
                activity.setChannelListObject(selectedChannelList);
            }
        }

        // Re-binding all items lets each one redraw with the current selection.
        mChannelListsAdapter.replaceAll(channelLists, true);
    }

    /**
     * Loads channel lists at CRITICAL priority through hope(). A changed result replaces
     * channelLists and rebuilds the row; an equal result only refreshes the selection. On the
     * first load channelLists is null, so equals() is false and the full path runs.
     */
    public void loadChannelLists() {
        hope(mEpg.promiseChannelLists())
                .subscribe(new Promise.UICallback<List<ChannelListObject>>(EpgFragment.this) {
                    @Override
                    protected void onArrival(List<ChannelListObject> channelListObjects) {
                        // We got a new set of channel lists so we have to update all in the channels adapter
                        if(!channelListObjects.equals(channelLists)) {
                            channelLists = channelListObjects;
                            updateChannelListsUI();

                            // Check if channel lists changed and show/hide UI appropriately
                            rootView.postDelayed(EpgFragment.this::checkChannelListFade, 500);

                        }
                        // Otherwise only refresh the selection state
                        else {
                            // An unchanged list still re-runs the selection, because the
                            // activity's chosen list may have changed.
                            rootView.post(EpgFragment.this::updateChannelListsUI);
                        }
                    }

                    @Override
                    protected void onError(Exception e) {
                        Log.e(TAG, "Failed to load channel lists", e);
                        // Even when loading fails, this reveals the grid, which would otherwise
                        // stay invisible.
                        checkChannelListFade();
                    }
                }, Pipeline.Priority.CRITICAL);
    }


    @Override
    public void onPause() {
        super.onPause();

        ItvLog.d(TAG, "onPause()");
        if (grid != null) {
            // Stops auto refresh while paused; onResume turns it back on.
            grid.enableAutoRefresh(false);
        }
        if (null != recordingsDataManager) {
            // Unregisters from recordings, cancels any delayed mark for recording, and clears the
            // listener so the next refresh registers a new one.
            recordingsDataManager.unregisterListener(recordingsDataListener);
            recordingsDataManager.cancelDelayedMarkForRecording();
            recordingsDataListener = null;
        }
    }

    @Override
    public void onDestroyView() {
        // Drops view references; the adapter, the channel lists and the selection are kept for the
        // next view.
        grid = null;
        clockView = null;
        rootView = null;
        channelListsContainer = null;
        channeListRowPresenter = null;
        channeListViewHolder = null;
        super.onDestroyView();
    }

    /**
     * The focus request is posted to the grid and re-checks isAdded, since the fragment may be
     * detached before it runs.
     */
    private void tryFocusOnGrid() {
        if (grid != null && !grid.hasFocus()) {
            grid.post(() -> {
                if (isAdded()) {
                    grid.requestFocus();
                }
            });
        }
    }

    /**
     * rect is a window in guide coordinates: left is the first channel column, and top is scaled
     * by 1000 and added to the guide start time. Width and height are inclusive, hence +1. For
     * example, with left 3, right 7, top 1800 and bottom 5400, startTime is start + 1,800,000,
     * with 5 columns and 3601 rows.
     */
    @Override
    public void onScrollStopped(Rect rect, TvChannel channels[], Handler handler) {
        long startTime = mEpg.getStartTime() + (long) rect.top * 1000L;
        int left = rect.left;
        int columns = rect.width() + 1;
        int rows = rect.height() + 1;
        if (mEpg.hasNewData(left, columns, startTime, mEpgPage)) {
            // When the window holds new data, the page available now is sent to the grid with what
            // -1, then getMultithreadedEpgPage is started for the same window.
            EpgPage epgPage = mEpg.optEpgPage(left, columns, startTime, rows, channels, mEpgPage);

            mEpgPageData.set(rect, epgPage);
            handler.sendMessage(handler.obtainMessage(-1, mEpgPageData));

            mEpg.getMultithreadedEpgPage(left, columns, startTime, rows, channels);

        }
    }

    @Override
    public void needThumbnail(CommonInfo item, ImageUsage usage, int width, int height, Message msg) {
        // Forwards the grid's request, along with its Message, to the EPG data manager.
        mEpg.getBitmap(item, usage, width, height, msg);
    }

    @Override
    public void playbackRequested(final CommonInfo item, final boolean usedPlayButton) {
        mItemForPlay = item;
        ((SingleActivity)getActivity()).unlockParental(item).subscribe(new Promise.UICallback<CommonInfo>(this) {
            @Override
            protected void onArrival(CommonInfo unlocked) {
                if (EpgFragment.this.isPlaybackEnabled
                        && item.isTechnicallyPlayable()
                        && (item instanceof TvChannel
                            || (item instanceof TvProgram
                            && (((TvProgram) item).isCurrentlyRunning() || usedPlayButton)))) {
                    Ppv.PpvItemStatus ppvItemStatus = PpvUiMgr.getInstance().getPpvItemStatus(item);
                    if (Ppv.PpvItemStatus.PPV_ITEM_NEED_PURCHASE != ppvItemStatus
                            && Ppv.PpvItemStatus.PPV_ITEM_IN_FREE_PREVIEW != ppvItemStatus) {
                        PlayMode playMode = PlayMode.LIVE;
                        // The play button on a program that is not running uses CUTV; everything
                        // else plays LIVE. For example, play on a program that ended an hour ago
                        // gives CUTV, while OK on it fails the check above and opens details.
                        if (usedPlayButton && item instanceof TvProgram && !((TvProgram)item).isCurrentlyRunning()) {
                            playMode = PlayMode.CUTV;
                        }
                        playChannel(playMode);
                    } else {
                        clickListener.presentDetails(item, null);
                    }
                } else {
                    clickListener.presentDetails(item, null);
                }
            }

            @Override
            protected void onError(Exception e) {

            }
        });

    }


    @Override
    public void focusSchedule(CommonInfo item) {
        SingleActivity activity = (SingleActivity) getActivity();
        if (activity != null) {
            activity.setFocusedAsset(item);
        }
    }

    @Override
    public BrowseSupportFragment.MainFragmentAdapter getMainFragmentAdapter() {
        return mMainFragmentAdapter;
    }

    @Override
    public void onDataManagerUpdate(AbsDataManager dataManager, CommonInfo objectList, Exception exception) {
        if(dataManager == mEpg) {
            if(grid != null) {
                if (grid.isShown()) {
                    grid.requestEpgData();
                }
            }
        }
    }

    /**
     * Uses the same current-playback test as the first refresh; with no playing channel or live
     * program, it falls back to the first channel in the lineup.
     */
    public void selectCurrentOrFirstSchedule(boolean requestFocus) {
        CommonInfo currentPlaybackItem = ItvFusionApp.getInstance().getSelectedMovie();
        if (currentPlaybackItem instanceof TvProgram && !(currentPlaybackItem instanceof SingleRecording)
                || currentPlaybackItem instanceof TvChannel) {
            selectCurrentSchedule(currentPlaybackItem, requestFocus);
        } else {
            selectFirstFromSchedule(requestFocus);
        }
    }

    public TvChannel[] getChannelLineup() {
        return ((SingleActivity) getActivity()).getChannelLineup();
    }

    public void selectFirstFromSchedule(boolean requestFocus) {
        // Selects the lineup's first channel.
        selectCurrentSchedule(getChannelLineup()[0], requestFocus);
    }

    public void selectCurrentSchedule(CommonInfo item, boolean requestFocus) {
        selectCurrentSchedule(item, requestFocus, false);
    }

    /**
     * Records the item as mItemForPlay before asking the grid to select it.
     */
    public void selectCurrentSchedule(CommonInfo item, boolean requestFocus, boolean preserveSelectedTime) {
        ItvLog.d(TAG, "setCurrentSchedule() currentPlayback: %s", item);
        mItemForPlay = item;
        setCurrentSchedule(requestFocus, preserveSelectedTime);
    }

    /**
     * With requestFocus the grid selects the item outright; without it, it selects only if the
     * user has not scrolled, so background refreshes don't move the view. Nothing happens once the
     * view is destroyed or no item is set.
     */
    private void setCurrentSchedule(boolean requestFocus, boolean preserveSelectedTime) {
        ItvLog.d(TAG, "setCurrentSchedule() force: %s, preserveSelectedTime: %s", requestFocus, preserveSelectedTime);
        if (grid != null && mItemForPlay != null) {
            if (requestFocus) {
                grid.selectCurrentSchedule(mItemForPlay, preserveSelectedTime);
            } else {
                grid.selectCurrentScheduleIfNotScrolled(mItemForPlay, preserveSelectedTime);
            }
        }
    }

    @Override
    public void onPlayModeSelected(PlayMode playmode) {
        GuidanceContainerFragment.removeInstance(getActivity());
        playChannel(playmode);
    }

    private void playChannel(PlayMode playMode) {
        // Starts mItemForPlay at offset 0.
        SingleActivity.startPlayback(getActivity(), mItemForPlay, 0, playMode);
    }

    public boolean isUserNavigatedInEPGAfterResume() {
        return grid != null && grid.isUserNavigatedInEPGAfterResume();
    }

    @Override
    public <T, P extends Promise<T>> P hope(P promise) {
        return hopes.hold(promise);
    }

    @Override
    public void onRecord(TvProgram schedule) {
        if (isRecordableAsset(schedule)) {
            showLoadingFragment();
            hope(schedule.getFutureTaskPromise())
                    .subscribe(new Promise.UICallback<RecordingsDataManager_v3.RecordChunk>(EpgFragment.this) {

                        @Override
                        protected void onArrival(RecordingsDataManager_v3.RecordChunk record) {
                            ItvLog.d(TAG, "schedule.getFutureTaskPromise().onArrival()");
                            boolean isRecorded = record != null && record.status != ScheduleStatus.TASK_DISABLED;
                            if (isRecorded) {
                                stopRecording(schedule, record.id);
                            } else {
                                startRecording(schedule, record);
                            }
                        }

                        @Override
                        protected void onError(Exception ex) {
                            // The overlay shown above is left to the timeout posted by
                            // showLoadingFragment.
                            toast(R.string.error_fragment_message, Toast.LENGTH_LONG);
                        }
                    });
        }
    }

    /**
     * True only when the start time is strictly later than now; it picks the "scheduled" or
     * "cancelled" wording over "started" or "stopped".
     */
    private boolean isFuture(TvProgram program) {
        long nowMillis = System.currentTimeMillis();
        long startMillis = program.getStartDateTime();
        return nowMillis < startMillis;
    }

    private boolean isRecordableAsset(TvProgram program) {
        return !(program instanceof ItvSmartHighlightObject) && recordingsDataManager != null && RecordingsDataManager_v3.isRecordable(program);
    }

    /**
     * On success, shows a toast, refreshes the grid and hides the overlay. On an
     * InsufficientQuotaException it opens the quota screen, whose listener dismisses the overlay
     * and may reload. Other errors show a generic message.
     */
    private void startRecording(final TvProgram schedule, RecordingsDataManager_v3.RecordChunk record) {
        final Promise recordPromise = recordingsDataManager.promiseRecord(schedule, record);
        recordPromise.subscribe(new Promise.UICallback<String>(EpgFragment.this) {

            @Override
            protected void onArrival(String id) {
                toast(
                        isFuture(schedule) ? R.string.program_scheduled_for_recording : R.string.recording_started,
                        Toast.LENGTH_SHORT);
                ItvLog.d(TAG, "startRecording()." + recordPromise.getTag() + ".onArrival()");
                grid.requestEpgData();
                hideLoadingFragment();
            }

            @Override
            protected void onError(Exception ex) {
                hideLoadingFragment();

                ItvLog.d(TAG, "startRecording()." + recordPromise.getTag() + ".onError()");

                if (ex instanceof InsufficientQuotaException) {
                    InsufficientQuotaFragment.showQuotaFragment((SingleActivity) getActivity(), mQuotaResponseListener, schedule, new RecordingsDataManager_v3.RecordParameters());
                } else {
                    toast(R.string.error_fragment_message, Toast.LENGTH_LONG);
                }
            }
        });
    }

    /**
     * Stops the recording by id and refreshes the grid. It does nothing when no recordings manager
     * is set.
     */
    private void stopRecording(final TvProgram schedule, String recordId) {
        if (null != recordingsDataManager) {
            hope(recordingsDataManager.promiseStopRecording(recordId))
                    .subscribe(new Promise.UICallback<String>(EpgFragment.this) {

                        @Override
                        protected void onArrival(final String nothing) {
                            ItvLog.d(TAG, "stopRecording().promiseStopRecording().onArrival()");
                            toast(
                                    isFuture(schedule) ? R.string.recording_cancelled : R.string.recording_stopped,
                                    Toast.LENGTH_SHORT);
                            grid.requestEpgData();
                            hideLoadingFragment();
                        }

                        @Override
                        protected void onError(Exception ex) {
                            ItvLog.d(TAG, "stopRecording().promiseStopRecording().onError()");
                            hideLoadingFragment();
                            toast(R.string.error_fragment_message, Toast.LENGTH_LONG);
                        }
                    });
        }
    }

    private void toast(int stringId, int toastDurationFlag) {
        TvUtils.showToast(getActivity(), stringId, toastDurationFlag);
    }

    /**
     * Both pending runnables are cancelled first, so a show delayed by a channel list click does
     * not appear after its data has arrived. The back stack is then popped to undo the entry added
     * by showLoadingFragment.
     */
    private void hideLoadingFragment() {
        Promise.HANDLER.removeCallbacks(mHideLoadingRunnable);
        Promise.HANDLER.removeCallbacks(mShowLoadingRunnable);

        FragmentManager fm = getChildFragmentManager();
        Fragment loadingFragment = fm.findFragmentByTag("LoadingFragment");
        if (loadingFragment != null) {
            fm.beginTransaction().remove(loadingFragment).commit();
            fm.popBackStack();
        }
    }

    /**
     * Adds at most one overlay, found by tag, and adds it to the back stack. Each call posts a
     * hide after LOADING_TIMEOUT, so the overlay is removed even when no result ever arrives.
     */
    private void showLoadingFragment() {
        FragmentManager fm = getChildFragmentManager();
        if (fm.findFragmentByTag("LoadingFragment") == null) {
            Fragment loadingFragment = LoadingFragment.newInstance(false);
            fm.beginTransaction()
                    .replace(R.id.fl_epg_item, loadingFragment, "LoadingFragment")
                    .addToBackStack("LoadingFragment")
                    .commit();
        }
         // Each call posts a further hide; hideLoadingFragment's removeCallbacks cancels all of
         // them together.
         Promise.HANDLER.postDelayed(mHideLoadingRunnable, LoadingFragment.LOADING_TIMEOUT);
    }

    @Override
    public void onMoveToDetailsInfoPage(TvProgram tvProgram) {
        SingleActivity.presentDetails(getActivity(), tvProgram, 0, true);
    }

    @Override
    public void onMoveToApplication(String appLink) {
        if(getActivity() != null){
            TvUtils.startApplication(getActivity(), appLink);
        }
    }

    @Override
    public void onMoveToParentalControl(TvProgram tvProgram, final String appLink) {
        SingleActivity activity = (SingleActivity) getActivity();
        if(activity != null) {
            activity.unlockParental(tvProgram).subscribe(new Promise.UICallback<CommonInfo>(this) {
                @Override
                protected void onArrival(CommonInfo item) {
                        onMoveToApplication(appLink);
                }

                @Override
                protected void onError(Exception e) {

                }
            });
        }
    }

    @Override
    public void onHeaderFragmentTransitionStart(boolean isHidden) {
        if (clockView != null) {
            clockView.setVisibility(isHidden ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * Posts the loading overlay 750 ms later; a hideLoadingFragment call within that window
     * cancels it. It then resets the grid's selected channel and stores the choice on the
     * activity.
     */
    private void selectChannelListObject(ChannelListObject clo) {
        Promise.HANDLER.postDelayed(mShowLoadingRunnable, 750);
        grid.resetSelectedChannel();
        ((SingleActivity) this.getActivity()).setChannelListObject(clo);
    }

    /**
     * Pokes the channel collection of the list at the row's selected position. Position 0, and any
     * position outside the adapter, is skipped.
     */
    private final Runnable mPokeFocusedChannelList = () -> {
        HorizontalGridView epgChannelGrid = getChannelListGridView();
        int focus = epgChannelGrid != null ? epgChannelGrid.getSelectedPosition() : 0;
        if (focus > 0 && focus < mChannelListsAdapter.size()) {
            ChannelListObject clo = (ChannelListObject) mChannelListsAdapter.get(focus);
            clo.getChannels().poke();
        }
    };


    @Override
    public void onIndexViewChanged(int index) {
        if(grid != null) {
            grid.enableAutoRefresh(index == 0);
        }
    }

    /**
     * Fading is switched on for both edges when either end of the row runs off-screen or is not
     * laid out. For example, with 6 lists and only items 0 to 3 laid out, item 5 has no holder, so
     * both edges fade; with no lists, neither edge fades. The first call also reveals the guide,
     * and later calls skip that step because the grid is already visible.
     */
    void checkChannelListFade() {
        if (grid == null) {
            return;
        }

        int size = channelLists != null ? channelLists.size() : 0;
        boolean fadingLeft = false;
        boolean fadingRight = false;
        if (size != 0) {
            HorizontalGridView epgChannelGrid = getChannelListGridView();
            RecyclerView.ViewHolder viewHolder = epgChannelGrid.findViewHolderForLayoutPosition(size - 1);
            fadingRight = viewHolder == null || viewHolder.itemView.getRight() > epgChannelGrid.getWidth();

            viewHolder = epgChannelGrid.findViewHolderForLayoutPosition(0);
            fadingLeft = viewHolder == null || viewHolder.itemView.getLeft() < 0;
        }

        boolean fading = fadingLeft || fadingRight;
        HorizontalGridView epgChannelGrid = getChannelListGridView();
        epgChannelGrid.setFadingLeftEdge(fading);
        epgChannelGrid.setFadingRightEdge(fading);

        if (grid.getVisibility() != View.VISIBLE)
        {
            // Moves focus into the grid when the child group holds focus, and scrolls the row to
            // the selected list.
            channelListsContainer.setVisibility(View.VISIBLE);
            grid.setVisibility(View.VISIBLE);
            if (childGroup != null && childGroup.hasFocus()) {
                grid.requestFocus();
            }
            scrollToSelectedChannelObject();
        }
    }

    /**
     * Presents each channel list as a name plus a checkmark that appears on the selected list.
     */
    class ChannelListObjectPresenter extends Presenter {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent) {
            View view = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.epg_channel_list_item, parent, false);

            return new ChannelListObjectVH(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, Object item) {
            ChannelListObjectVH vh = (ChannelListObjectVH) viewHolder;
            vh.bind(((ChannelListObject) item));
        }

        @Override
        public void onUnbindViewHolder(ViewHolder viewHolder) {
            ChannelListObjectVH vh = (ChannelListObjectVH) viewHolder;
            vh.unbind();
        }

        public class ChannelListObjectVH extends Presenter.ViewHolder {
            TextView textView;
            AppCompatImageView markView;
            ChannelListObject item;

            ChannelListObjectVH(View v) {
                super(v);
                markView = v.findViewById(R.id.epg_channel_list_checkmark_image);
                textView = v.findViewById(R.id.epg_channel_list_name_view);
            }

            /**
             * Redraws on each focus change, so colors follow focus.
             */
            View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    updateLook();
                }
            };

            /**
             * Stores the item before updateLook runs, because updateLook compares it with the
             * selected list.
             */
            public void bind(ChannelListObject item) {
                this.item = item;
                view.setTag(item);

                updateLook();
                textView.setText(item.getName());
                view.setOnFocusChangeListener(focusChangeListener);
            }

            /**
             * Clears the item, tag, text and focus listener so a recycled view keeps nothing from
             * its last item.
             */
            private void unbind() {
                item = null;
                view.setTag(null);
                textView.setText(null);
                view.setOnFocusChangeListener(null);
            }

            /**
             * The selected list gets the selected background, a visible checkmark, and the focused
             * or the selected color for both text and mark. Other lists hide the mark, and their
             * text uses the background color when focused and gray_20 otherwise.
             */
            private void updateLook() {
                if (item == selectedChannelList) {
                    view.setBackground(ContextCompat.getDrawable(requireContext(), R.drawable.epg_channel_list_bg_selector_selected));
                    markView.setVisibility(View.VISIBLE);
                    if (view.isFocused()) {
                        ImageViewCompat.setImageTintList(
                                markView,
                                ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.epg_channel_list_focused_color))
                        );
                        textView.setTextColor(
                                ContextCompat.getColor(requireContext(),R.color.epg_channel_list_focused_color));
                    }else{
                        ImageViewCompat.setImageTintList(
                                markView,
                                ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.epg_channel_list_selected_color))
                        );
                        textView.setTextColor(
                                ContextCompat.getColor(requireContext(),R.color.epg_channel_list_selected_color));
                    }
                } else {
                    view.setBackground(ContextCompat.getDrawable(requireContext(), R.drawable.epg_channel_list_bg_selector));
                    markView.setVisibility(View.GONE);
                    if (view.isFocused()) {
                        textView.setTextColor(
                                ContextCompat.getColor(requireContext(),R.color.epg_background_color));
                    }else{
                        textView.setTextColor(
                                ContextCompat.getColor(requireContext(),R.color.gray_20));
                    }
                }
            }
        }
    }
}
