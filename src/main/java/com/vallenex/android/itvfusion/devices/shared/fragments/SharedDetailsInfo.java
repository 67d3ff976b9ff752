/*
 * Shows the details of its root object together with its play, trailer, record and download
 * actions. load picks the path: a downloaded OfflineAssetObject is drawn at once, a VOD series is
 * fetched through an edge network promise and drawn by showSeries and showSeason, and any other
 * item goes through a VideoDetailsTask whose result show draws. show stores the details in
 * displayedAsset and in the main activity, builds the buttons, lets the download helper add its
 * button and refresh its item, and fetches the series airings of a TV programme that is not a
 * recording. Tapping an episode or an airing makes it the root object and calls refresh.
 */
package com.vallenex.android.itvfusion.devices.shared.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.backoffice.vod.ItvVodAssetObject;
import com.vallenex.android.backoffice.vod.ItvVodSeasonObject;
import com.vallenex.android.backoffice.vod.ItvVodSeriesObject;
import com.vallenex.android.backoffice.vod.VodDataManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.interfaces.VodAsset;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.SharedMain;
import com.vallenex.android.itvfusion.devices.shared.adapters.BaseMultipleSourcesAdapter;
import com.vallenex.android.itvfusion.devices.shared.adapters.VodSeriesSeasonAdapter;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.itvfusion.devices.shared.utils.DetailsInfoUtils;
import com.vallenex.android.itvfusion.devices.shared.utils.RecordingOptions;
import com.vallenex.android.itvfusion.devices.shared.utils.VideoDetailsTask;
import com.vallenex.android.offline.OfflineAssetObject;
import com.vallenex.android.remotescheduler.RecAsset;
import com.vallenex.android.remotescheduler.RecordingsDataManager_v3;
import com.vallenex.android.utils.DetailedInfoProvider;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.LayoutUtils;
import com.vallenex.android.utils.async.Promise;

import java.util.ArrayList;
import java.util.List;

/**
 * The details of an item: its picture, titles, progress and description, and its actions: play
 * (from the bookmark), trailer, record (the recording options) and download (through the
 * download helper). A VOD series lists its seasons and the chosen season's episodes; a TV
 * programme lists the episodes of its series. The details are fetched first (VideoDetailsTask),
 * except for a downloaded asset, which is shown as stored.
 */
public class SharedDetailsInfo extends SharedFragment<CommonInfo> {
    private static final String TAG = "SharedDetailsInfo";

    /** The details shown; null until they arrive. */
    VideoDetails displayedAsset;
    /**
     * The spinner, shown while a series or details load and hidden by every result callback.
     */
    View loadingView;

    /**
     * Created together with the fragment and started and stopped with it; show asks it to add a
     * download button and to refresh its item.
     */
    private final SharedDetailsInfoDownloadHelper downloadHelper = new SharedDetailsInfoDownloadHelper(this);
    /**
     * The running details fetch; cancelling it in onDestroyView means AsyncTask runs onCancelled
     * instead of onPostExecute.
     */
    private VideoDetailsTask detailsTask;
    /**
     * The fetched series, set by showSeries and read by season taps and by showSeason.
     */
    private ItvVodSeriesObject series;
    /**
     * The chosen season: the first one by default, and kept across later showSeries calls.
     */
    private ItvVodSeasonObject selectedSeason;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.details_info, container, false);
        loadingView = view.findViewById(R.id.details_loading);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        DetailsInfoUtils.setTabletLayoutParameters(view);
        replaceToolbar();
        // Runs after the toolbar is in place; load needs the view for the spinner and for drawing
        // results.
        load();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The helper starts after the fragment starts and stops before it stops.
        downloadHelper.onStart();
    }

    @Override
    public void onStop() {
        downloadHelper.onStop();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        if (detailsTask != null) {
            // cancel(true) may interrupt the fetching thread; the field is cleared so no stale
            // task is kept.
            detailsTask.cancel(true);
            detailsTask = null;
        }
        super.onDestroyView();
    }

    @Override
    public ItvFragmentType getType() {
        return ItvFragmentType.MX_DETAILS_INFO;
    }

    @Override
    protected View getContentView(ViewGroup rootView) {
        return rootView.findViewById(R.id.asset_info_section);
    }

    @Override
    protected View getTitleView(ViewGroup rootView) {
        return null;
    }

    @Override
    public boolean usesMainToolbar() {
        return false;
    }

    /**
     * Puts the screen's own toolbar in place of the main one.
     */
    public void replaceToolbar() {
        try {
            SharedMain main = getMainActivity();
            if (getView() != null) {
                DetailsInfoUtils.replaceToolbar(getView(), main, false);
            }
        } catch (FragmentDetachedException e) {
            ItvLog.w(TAG, e.toString());
        }
    }

    /**
     * The item was bought: its details are shown anew from what the purchase gave.
     */
    @Override
    public void refresh(Pair<VideoDetails, Playable> purchase) {
        // Only the details half of the purchase pair becomes the root object; its playable is not
        // used here.
        setRootObject(purchase.first);
        refresh();
    }

    private void load() {
        final CommonInfo item = getRootObject();
        // A downloaded asset is drawn as stored, with no spinner and no fetch.
        if (item instanceof OfflineAssetObject) {
            show((VideoDetails) item);
            return;
        }
        final SharedMain main;
        try {
            main = getMainActivity();
        } catch (FragmentDetachedException e) {
            // When detached, nothing is loaded and the spinner is never shown.
            return;
        }
        loadingView.setVisibility(View.VISIBLE);
        if (item instanceof ItvVodSeriesObject) {
            final VodDataManager vod = ItvSession.getInstance().getVodCategoriesManager();
            // The series is read from the VOD manager inside a promise made by the edge network,
            // and the result is cast to the series type.
            hopes.hold(main.getManagers().edge.getNetwork().makePromise(() -> Promise.forValue((ItvVodSeriesObject) vod.get(item))))
                    .subscribe(new Promise.UICallback<ItvVodSeriesObject>(this) {
                        @Override
                        protected void onArrival(ItvVodSeriesObject seriesObject) {
                            loadingView.setVisibility(View.GONE);
                            showSeries(seriesObject);
                        }

                        @Override
                        protected void onError(Exception error) {
                            loadingView.setVisibility(View.GONE);
                            // A failed series load only hides the spinner and shows the error
                            // dialog, leaving the screen empty.
                            CommonDialog.createNew(getContext(), getString(R.string.error), getString(R.string.details_unavailable)).show();
                        }
                    });
            // Series take only this path, and no VideoDetailsTask is started for them.
            return;
        }
        detailsTask = new VideoDetailsTask(main.getManagers().edge) {
            @Override
            protected void onPostExecute(VideoDetails details) {
                loadingView.setVisibility(View.GONE);
                // show ignores a null result, so a fetch that yields nothing only hides the
                // spinner.
                show(details);
            }

            @Override
            protected void onCancelled(VideoDetails details) {
                loadingView.setVisibility(View.GONE);
                // The dialog appears only while the fragment is still added, because getString
                // needs an attached context.
                if (isAdded()) {
                    CommonDialog.createNew(getContext(), getString(R.string.error), getString(R.string.details_unavailable)).show();
                }
            }
        };
        // Runs on the thread pool executor, so it does not queue behind other AsyncTasks on the
        // default serial executor.
        detailsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item);
    }

    private void show(VideoDetails details) {
        View view = getView();
        SharedMain main;
        try {
            main = getMainActivity();
        } catch (FragmentDetachedException e) {
            return;
        }
        // A gone view or null details draw nothing, and displayedAsset keeps its previous value.
        if (view == null || details == null) {
            return;
        }
        displayedAsset = details;
        main.setDisplayedDetails(details);
        ManagerHolder managers = main.getManagers();
        DetailedInfoProvider infoProvider = managers.sessionData.getInfoProvider();

        DetailsInfoUtils.setTitles(details, view.findViewById(R.id.details_title), view.findViewById(R.id.details_subtitle), infoProvider);
        ((TextView) view.findViewById(R.id.details_metadata)).setText(infoProvider.getMetadataText(details));
        ((TextView) view.findViewById(R.id.details_description)).setText(details.isRestricted() ? "" : details.getDescription());
        ((TextView) view.findViewById(R.id.details_cast_text)).setText(details.isRestricted() ? "" : details.getCast());
        // Progress is drawn for the current time; the last argument is whether the item is a TV
        // programme.
        DetailsInfoUtils.setProgressBar(details, infoProvider, view.findViewById(R.id.details_progress_bar_title),
                System.currentTimeMillis(), details instanceof TvProgram);
        final ImageView image = view.findViewById(R.id.details_image);
        // Posted so the image view has been laid out first; a VOD episode with a series uses that
        // series for the picture and passes its season, and other items use themselves with no
        // season.
        image.post(() -> DetailsInfoUtils.promiseLoadImages(image, view.findViewById(R.id.details_image_blur),
                details instanceof ItvVodAssetObject && ((ItvVodAssetObject) details).getSeries() != null
                        ? ((ItvVodAssetObject) details).getSeries() : details,
                details instanceof ItvVodAssetObject ? ((ItvVodAssetObject) details).getSeason() : null,
                details, this, managers.edge));

        LinearLayout buttons = view.findViewById(R.id.details_buttons);
        // Cleared first, because show runs again for each new root object.
        buttons.removeAllViews();
        addButtons(main, buttons, details);
        // The download button is added after the others, so it comes last in the row.
        downloadHelper.tryAddDownloadButton(buttons);
        downloadHelper.tryRefreshItem(details);

        // Recordings are TV programmes too, but they get no airings list.
        if (details instanceof TvProgram && !(details instanceof RecAsset)) {
            showSeriesAirings(main, view, (TvProgram) details);
        }
    }

    private void addButtons(final SharedMain main, LinearLayout buttons, final VideoDetails details) {
        // Play needs a Playable that is technically playable, though downloaded assets qualify
        // regardless.
        if (details instanceof Playable && (details.isTechnicallyPlayable() || details instanceof OfflineAssetObject)) {
            final Playable playable = (Playable) details;
            // A saved position of 0 gives Play, while a position such as 1200 gives Resume; either
            // way playback starts from that position.
            int title = playable.getPosition() > 0 ? R.string.details_resume : R.string.details_play;
            LinearLayout play = DetailsInfoUtils.createButtonLayout(getContext(), "e9b5", getString(title));
            play.setOnClickListener(v -> main.startPlaybackOf(details, true, playable.getPosition()));
            buttons.addView(play);
        }
        // The trailer button appears only when the VOD asset has a trailer playable.
        if (details instanceof VodAsset && ((VodAsset) details).getTrailerPlayable() != null) {
            final Playable trailer = ((VodAsset) details).getTrailerPlayable();
            LinearLayout trailerButton = DetailsInfoUtils.createButtonLayout(getContext(), "e9b6", getString(R.string.details_trailer));
            trailerButton.setOnClickListener(v -> main.startPlaybackOf(trailer, true));
            buttons.addView(trailerButton);
        }
        // guests have no recordings
        if (main.getManagers().recordings_v3 != null && details instanceof TvProgram
                && (RecordingsDataManager_v3.isRecordable(details) || details instanceof RecAsset)) {
            // Recordable programmes and existing recordings both open RecordingOptionFragment for
            // these details.
            LinearLayout record = DetailsInfoUtils.createButtonLayout(getContext(), "e9ce", getString(R.string.details_record));
            record.setOnClickListener(v -> main.presentFragment(SharedFragment.newInstance(RecordingOptionFragment.class, details)
                    .setActionBarTitle(getString(R.string.recording_options_title)), RecordingOptionFragment.TAG));
            buttons.addView(record);
        }
    }

    /**
     * The series' title, description and picture, and its seasons; a tap on a season lists its
     * episodes.
     */
    private void showSeries(ItvVodSeriesObject seriesObject) {
        View view = getView();
        if (view == null) {
            return;
        }
        // Stored before drawing, so season taps and showSeason can read it.
        series = seriesObject;
        DetailsInfoUtils.setTitles(view.findViewById(R.id.details_title), view.findViewById(R.id.details_subtitle),
                series.isRestricted() ? getString(R.string.restricted) : series.getTitle(), "");
        ((TextView) view.findViewById(R.id.details_description)).setText(series.isRestricted() ? "" : series.getDescription());
        // A series without seasons shows only its titles and description.
        if (series.getSeasonsList().isEmpty()) {
            return;
        }
        // An earlier choice is kept, so the first season is picked only on the first draw.
        if (selectedSeason == null) {
            selectedSeason = series.getSeasonsList().get(0);
        }
        // The picture comes from the series, the selected season and that season's first episode;
        // an empty season leaves the picture unloaded.
        if (!selectedSeason.getEpisodeList().isEmpty()) {
            final ImageView image = view.findViewById(R.id.details_image);
            final ItvVodAssetObject first = selectedSeason.getEpisodeList().get(0);
            image.post(() -> DetailsInfoUtils.promiseLoadImages(image, view.findViewById(R.id.details_image_blur), series,
                    selectedSeason, first, this, ItvSession.getInstance().getEdgeManager()));
        }
        view.findViewById(R.id.details_episodes_title).setVisibility(View.VISIBLE);
        final RecyclerView seasons = view.findViewById(R.id.details_seasons);
        seasons.setVisibility(View.VISIBLE);
        seasons.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        // Taps are detected by a GestureDetector inside an item touch listener; a single tap picks
        // the season row under the finger.
        final GestureDetector taps = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                View row = seasons.findChildViewUnder(e.getX(), e.getY());
                if (row != null) {
                    // The adapter position indexes the series' season list directly, since the
                    // adapter is built from that list in the same order.
                    selectedSeason = series.getSeasonsList().get(seasons.getChildAdapterPosition(row));
                    showSeason(view);
                }
                // Reports handled only when a season row was hit.
                return row != null;
            }
        });
        seasons.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                return taps.onTouchEvent(e);
            }
        });
        // Draws the selected season at once, without waiting for a tap.
        showSeason(view);
    }

    /**
     * Marks the chosen season and lists its episodes; a tap on one shows its details.
     */
    private void showSeason(View view) {
        RecyclerView seasons = view.findViewById(R.id.details_seasons);
        // The adapter is rebuilt on each selection, from a copy of the seasons and the selected
        // season, so the mark moves to the new choice.
        seasons.setAdapter(new VodSeriesSeasonAdapter(getContext(), new ArrayList<CommonInfo>(series.getSeasonsList()), hopes, selectedSeason));

        LinearLayout episodes = view.findViewById(R.id.details_episodes);
        // Episode rows are plain views in a LinearLayout, rebuilt from scratch for each season.
        episodes.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (final ItvVodAssetObject episode : selectedSeason.getEpisodeList()) {
            View row = inflater.inflate(R.layout.details_episode_item, episodes, false);
            // An empty episode title falls back to the general title, and restricted episodes show
            // the restricted text instead.
            String title = TextUtils.isEmpty(episode.getEpisodeTitle()) ? episode.getTitle() : episode.getEpisodeTitle();
            ((TextView) row.findViewById(R.id.details_episode_title)).setText(episode.isRestricted() ? getString(R.string.restricted) : title);
            ((TextView) row.findViewById(R.id.details_episode_info)).setText(getString(R.string.details_episode_line,
                    episode.getSeasonEpisodeString(getContext()), DetailsInfoUtils.formatTime(
                            DetailsInfoUtils.getDurationFormat(episode.getDuration() * 1000), episode.getDuration() * 1000)));
            // Tapping an episode makes it the root object and then calls refresh.
            row.setOnClickListener(v -> {
                setRootObject(episode);
                refresh();
            });
            episodes.addView(row);
        }
    }

    /**
     * The episodes of the programme's series (its airings in the guide), the programme's first.
     */
    private void showSeriesAirings(final SharedMain main, final View view, final TvProgram program) {
        hopes.hold(new RecordingOptions(main.getManagers()).promiseSeriesAirings(program)).subscribe(
                new Promise.UICallback<List<TvProgram>>(this) {
                    @Override
                    protected void onArrival(List<TvProgram> airings) {
                        // Fewer than two airings would list only the programme itself, so no list
                        // is shown.
                        if (airings.size() < 2) {
                            return;
                        }
                        ManagerHolder managers = main.getManagers();
                        CommonInfo[] items = airings.toArray(new CommonInfo[0]);
                        // LayoutUtils.isTablet picks the tablet or the phone adapter; only the
                        // phone one also takes the branding.
                        BaseMultipleSourcesAdapter adapter = LayoutUtils.isTablet()
                                ? new com.vallenex.android.itvfusion.devices.tablets.adapters.MultipleEpisodesAdapter(
                                        getContext(), items, managers.sessionData, managers.epg)
                                : new com.vallenex.android.itvfusion.devices.phones.adapters.MultipleEpisodesAdapter(
                                        getContext(), items, managers.sessionData, ItvSession.getInstance().getBranding(), managers.epg);
                        // Marks group 0, the programme's own airing, as activated, with child -1.
                        adapter.setActivated(0, -1);
                        view.findViewById(R.id.details_episodes_title).setVisibility(View.VISIBLE);
                        fillRows(view.findViewById(R.id.details_episodes), adapter);
                    }

                    @Override
                    protected void onError(Exception error) {
                        // A failure is only logged, and the episodes title stays as it was.
                        ItvLog.w(TAG, "No episodes of " + program.getTitle(), error);
                    }
                });
    }

    /**
     * The adapter is used only to build group views, which are added straight to the LinearLayout;
     * tapping a row makes that airing the root object.
     */
    private void fillRows(final LinearLayout container, BaseExpandableListAdapter adapter) {
        container.removeAllViews();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            // convertView is null, so a new view is built for each group with no recycling.
            View row = adapter.getGroupView(i, false, null, container);
            final CommonInfo airing = (CommonInfo) adapter.getGroup(i);
            row.setOnClickListener(v -> {
                setRootObject(airing);
                refresh();
            });
            container.addView(row);
        }
    }
}
