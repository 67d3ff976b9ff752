/*
 * Lists the offline downloads and lets the user act on each, rebuilding the whole list from
 * DownloadManager on every change. While started, the fragment is a callback of the manager: each
 * added, removed or updated item, and each change in Wi-Fi waiting, calls update, which clears
 * rows, rebuilds them through makeRows and redraws the adapter. Subclasses override makeRows to
 * group the same items differently. Row buttons go to onAction, which picks a manager call from
 * the item's combined status. Row taps go to onRowClick, which opens details for a film or the
 * episodes screen for a series.
 */
package com.vallenex.android.itvfusion.devices.shared.downloads;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.backoffice.vod.ItvVodAssetObject;
import com.vallenex.android.backoffice.vod.ItvVodSeriesObject;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.SharedMain;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.fragments.CommonDialog;
import com.vallenex.android.itvfusion.devices.shared.fragments.SharedFragment;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.itvfusion.devices.shared.views.DetailsDownloadIconView;
import com.vallenex.android.offline.DownloadInfoStatus;
import com.vallenex.android.offline.DownloadManager;
import com.vallenex.android.offline.OfflineAssetObject;
import com.vallenex.android.utils.ItvLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The downloads: a row per film and per series (its episodes are listed by
 * DownloadsEpisodesFragment), each with its state; the row's button pauses, resumes, cancels or
 * deletes the download. A tap on a film shows its details, from which it plays from the device.
 * A line on top tells when downloads wait for Wi-Fi.
 */
public class DownloadsFragment extends SharedFragment<CommonInfo> implements DownloadManager.Callbacks {
    public static final String TAG = "DownloadsFragment";

    /**
     * Shared by update and RowsAdapter. Each element is either an OfflineAssetObject or a List of
     * them for one series.
     */
    private final List<Object> rows = new ArrayList<>();
    private final RowsAdapter adapter = new RowsAdapter();
    /**
     * Set in onCreateView; onStart and onWaitingPreferredConnectionChanged use it, so they rely on
     * the view existing.
     */
    private View waitingLine;
    private View emptyView;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.downloads_fragment, container, false);
        waitingLine = view.findViewById(R.id.downloads_waiting_wifi);
        emptyView = view.findViewById(R.id.downloads_empty);
        RecyclerView list = view.findViewById(R.id.downloads_list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(adapter);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The manager is null once the fragment is detached; update then shows an empty list.
        DownloadManager manager = getDownloadManager();
        if (manager != null) {
            manager.addCallback(this);
            // Reads the current waiting state here, since the callback reports only later changes.
            waitingLine.setVisibility(manager.isWaitingForPreferredConnection() ? View.VISIBLE : View.GONE);
        }
        // Rebuilds after registering, so items that changed while the fragment was stopped show
        // up.
        update();
    }

    @Override
    public void onStop() {
        // No callbacks reach the fragment while it is stopped, so update does not run on a stopped
        // screen.
        DownloadManager manager = getDownloadManager();
        if (manager != null) {
            manager.removeCallback(this);
        }
        super.onStop();
    }

    @Override
    public ItvFragmentType getType() {
        return ItvFragmentType.DOWNLOADS;
    }

    @Override
    protected View getContentView(ViewGroup rootView) {
        return rootView.findViewById(R.id.downloads_list);
    }

    @Override
    protected View getTitleView(ViewGroup rootView) {
        return null;
    }

    @Override
    public boolean isRootFragment() {
        return true;
    }

    /**
     * The downloads are on the device, so going offline changes nothing here.
     */
    @Override
    public void onConnectionChanged(boolean isConnected) {
    }

    protected DownloadManager getDownloadManager() {
        try {
            // Turns a detached fragment into null, so callers can test for it instead of catching.
            return getMainActivity().getDownloadManager();
        } catch (FragmentDetachedException e) {
            return null;
        }
    }

    /**
     * The rows: films as they are, the episodes of a series as one row of their series.
     */
    protected List<Object> makeRows(List<OfflineAssetObject> items) {
        // Keeps item order: a film takes its own place, and a series takes the place of its first
        // episode.
        List<Object> list = new ArrayList<>();
        // Maps each series URI to its episode list. The same list object sits in both the map and
        // the rows, so adding to it later grows that row.
        Map<String, List<OfflineAssetObject>> series = new LinkedHashMap<>();
        for (OfflineAssetObject item : items) {
            // An empty or null series URI means a film.
            if (TextUtils.isEmpty(item.getSeriesUri())) {
                list.add(item);
            } else {
                // The first episode of a series adds its list as a row. For example, items A
                // (film), B (series S), C (film), D (series S) give rows A, [B, D], C.
                if (!series.containsKey(item.getSeriesUri())) {
                    series.put(item.getSeriesUri(), new ArrayList<>());
                    list.add(series.get(item.getSeriesUri()));
                }
                series.get(item.getSeriesUri()).add(item);
            }
        }
        return list;
    }

    private void update() {
        DownloadManager manager = getDownloadManager();
        // Cleared even with no manager, so a detached fragment shows the empty view.
        rows.clear();
        if (manager != null) {
            rows.addAll(makeRows(manager.getItems()));
        }
        // Guards the empty view, which exists only once the view has been made.
        if (emptyView != null) {
            emptyView.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
        }
        // Redraws the whole list; positions are not tracked between builds.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemStatusUpdate(OfflineAssetObject item) {
        update();
    }

    @Override
    public void onItemAdded(OfflineAssetObject item) {
        update();
    }

    @Override
    public void onItemRemoved(OfflineAssetObject item) {
        update();
    }

    @Override
    public void onAsyncRemoveCompleted(OfflineAssetObject item) {
    }

    @Override
    public void onWaitingPreferredConnectionChanged(boolean waitingForPreferredConnection) {
        // Shows or hides the Wi-Fi line, then rebuilds the rows so their statuses are read again.
        waitingLine.setVisibility(waitingForPreferredConnection ? View.VISIBLE : View.GONE);
        update();
    }

    @Override
    public void onPurchased(Pair<VideoDetails, Playable> videoDetailsPlayableToPlay) {
    }

    @Override
    public void onAddError(ItvVodAssetObject asset, Exception error) {
    }

    @Override
    public void onNoPreferredConnection() {
        // Offers to open the download settings screen; cancelling does nothing.
        CommonDialog.createNew(getContext(), getString(R.string.dl_network_type_waiting_wifi),
                getString(R.string.dl_network_type_download_not_allowed), getString(R.string.dl_network_type_dialog_app_settings),
                getString(R.string.dl_network_type_dialog_cancel), new CommonDialog.Callbacks() {
                    @Override
                    public void onPositiveClick() {
                        // If the fragment has been detached by the time of the tap, only a warning
                        // is logged.
                        try {
                            ((SharedMain) getMainActivity()).deeplinkToDownloadsSettingsFragment();
                        } catch (FragmentDetachedException e) {
                            ItvLog.w(TAG, e.toString());
                        }
                    }

                    @Override
                    public void onNegativeClick() {
                    }
                }).show();
    }

    /**
     * Does what the row's button shows: pause, resume (a failed download too), cancel, or delete
     * after confirming.
     */
    private void onAction(final OfflineAssetObject item) {
        // With no manager, the tap does nothing.
        final DownloadManager manager = getDownloadManager();
        if (manager == null) {
            return;
        }
        // The combined status picks the action the button shows; for example, a Failed item is
        // resumed, not removed.
        switch (item.getDownloadStatusCombined()) {
            case InProgress:
                manager.pause(item);
                break;
            // A failed download is retried through resume, the same as a paused one.
            case Paused:
            case Failed:
                manager.resume(item);
                break;
            // Downloads that have not started are removed at once, without asking.
            case Pending:
            case Unknown:
                manager.remove(item);
                break;
            // Any other status, such as Completed, is removed only after the user confirms the
            // delete dialog.
            default:
                CommonDialog.createNew(getContext(), null, getString(R.string.dl_confirm_delete), getString(R.string.generic_btn_ok),
                        getString(R.string.generic_btn_cancel), new CommonDialog.Callbacks() {
                            @Override
                            public void onPositiveClick() {
                                manager.remove(item);
                            }

                            @Override
                            public void onNegativeClick() {
                            }
                        }).show();
                break;
        }
    }

    private void onRowClick(Object row, View view) {
        SharedMain main;
        // Taps are ignored once the fragment is detached.
        try {
            main = getMainActivity();
        } catch (FragmentDetachedException e) {
            return;
        }
        // A film row opens its details and passes the tapped view along with it.
        if (row instanceof OfflineAssetObject) {
            main.showDetails((OfflineAssetObject) row, view);
            return;
        }
        // Any other row is a series list. It is never empty, since makeRows adds the first episode
        // right after adding the list; that episode supplies the series URI and title.
        OfflineAssetObject episode = ((List<OfflineAssetObject>) row).get(0);
        try {
            // Builds a minimal series object from JSON with only content type, URI and title. The
            // episodes screen needs the URI to match its episodes.
            ItvVodSeriesObject series = new ItvJSONParser<>(ItvVodSeriesObject.class).parse(new JSONObject()
                    .put("contentType", "VOD_SERIES").put("uri", episode.getSeriesUri()).put("title", episode.getSeriesTitle()));
            main.showDownloadsEpisodes(episode.getSeriesTitle(), series);
        } catch (JSONException | java.lang.InstantiationException e) {
            ItvLog.w(TAG, "No series for " + episode.getSeriesUri(), e);
        }
    }

    private String getStatus(OfflineAssetObject item) {
        // Cast to int for the percent in the status text; any fraction is dropped.
        int progress = (int) item.getDownloadProgress();
        DownloadInfoStatus status = item.getDownloadStatusCombined();
        switch (status) {
            case InProgress:
                return getString(R.string.dl_status_in_progress, progress);
            case Paused:
                return getString(R.string.dl_status_paused, progress);
            case Completed:
                return getString(R.string.dl_status_completed, DownloadManager.formatSize(getContext(), item.getDownloadedBytes()));
            case Failed:
                return getString(R.string.dl_status_failed);
            // Pending, Unknown and any other status read as pending.
            default:
                return getString(R.string.dl_status_pending);
        }
    }

    /**
     * A holder can be reused for either kind of row, so both branches set the title, the status
     * and the button's visibility.
     */
    private class RowsAdapter extends RecyclerView.Adapter<RowHolder> {
        @NonNull
        @Override
        public RowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.download_item, parent, false));
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onBindViewHolder(@NonNull RowHolder holder, int position) {
            final Object row = rows.get(position);
            // The click listener is set again on each bind, because holders are reused for other
            // rows.
            holder.itemView.setOnClickListener(v -> onRowClick(row, v));
            if (row instanceof OfflineAssetObject) {
                final OfflineAssetObject item = (OfflineAssetObject) row;
                holder.title.setText(item.getTitle());
                holder.status.setText(getStatus(item));
                holder.action.setVisibility(View.VISIBLE);
                holder.action.setState(item.getDownloadStatusCombined());
                holder.action.setProgress(item.getDownloadProgress());
                // The action click is set only on film rows; series rows hide the button, so a
                // listener left from an earlier bind cannot be tapped.
                holder.action.setOnClickListener(v -> onAction(item));
            } else {
                List<OfflineAssetObject> episodes = (List<OfflineAssetObject>) row;
                holder.title.setText(episodes.get(0).getSeriesTitle());
                // Series rows show the episode count in place of a status; for example, three
                // downloaded episodes give the count 3.
                holder.status.setText(getString(R.string.dl_episodes_count, episodes.size()));
                holder.action.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }
    }

    /**
     * Holds the three views of download_item, so binding does not look them up again.
     */
    private static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView status;
        final DetailsDownloadIconView action;

        RowHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.download_item_title);
            status = itemView.findViewById(R.id.download_item_status);
            action = itemView.findViewById(R.id.download_item_action);
        }
    }
}
