/*
 * Lists the channels of the guide's lineup. Each row shows the channel number, the call sign or
 * the restricted text, the logo and the programme on now with its elapsed progress, and a tap
 * plays the channel held in the row's tag. getContentView builds the list and adapter, then calls
 * reloadEpgView, which reads the session's EPG lineup and loads it through a promise when it is
 * empty. showChannels replaces the rows and asks for one hour of programmes from now.
 * notifyDataChanged then rebinds every row when the EPG manager reports, and updateEpgView also
 * sets the lineup-name label.
 */
package com.vallenex.android.itvfusion.devices.shared.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.ItvParentObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.tv.ChannelListObject;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.adapters.RecyclerAdapter;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Promise;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The channel guide of phones and tablets: the channels of the lineup, each with what is on now;
 * a tap plays the channel.
 */
public class LiveTvFragment extends SharedFragment<ItvParentObject> {

    private static final String TAG = "LiveTvFragment";
    /** How far ahead the programs are fetched, in seconds. */
    private static final int GUIDE_WINDOW_SECONDS = (int) TimeUnit.HOURS.toSeconds(1);

    /**
     * Created in getContentView and null before then; reloadEpgView and showChannels check for
     * null, so calls that come before the view exists do nothing.
     */
    private ChannelAdapter adapter;
    /**
     * Set in getTitleView and possibly still null, which updateEpgView checks before writing the
     * list name.
     */
    private TextView lineupName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false, as fragment views must be; the container only supplies
        // layout parameters.
        return inflater.inflate(R.layout.live_tv_fragment, container, false);
    }

    @Override
    protected View getContentView(ViewGroup rootView) {
        RecyclerView list = rootView.findViewById(R.id.live_tv_channels);
        list.setLayoutManager(new LinearLayoutManager(rootView.getContext()));
        adapter = new ChannelAdapter(rootView.getContext(), hopes);
        list.setAdapter(adapter);
        // Filled at once now that the adapter exists, because any earlier reloadEpgView call
        // returned early on a null adapter.
        reloadEpgView();
        return list;
    }

    @Override
    protected View getTitleView(ViewGroup rootView) {
        // Only remembered here; the view returned as the title is the separate live_tv_title
        // element.
        lineupName = rootView.findViewById(R.id.live_tv_lineup_name);
        return rootView.findViewById(R.id.live_tv_title);
    }

    /**
     * Shows the channels of {@code lineup}, the channel list {@code channelList} (null for all).
     */
    public void updateEpgView(TvChannel[] lineup, ChannelListObject channelList) {
        if (lineupName != null) {
            // The name appears only for a named subset list, so a list called "Sports" shows
            // "Sports", while a null list or the all-channels list clears the label.
            lineupName.setText(channelList != null && !channelList.isAllChannels() ? channelList.getName() : null);
        }
        showChannels(lineup);
    }

    /**
     * Shows the lineup the guide has, loading it first when it is empty.
     */
    public void reloadEpgView() {
        final EpgDataManager epg = ItvSession.getInstance().getEpg();
        // With no guide or no adapter there is nothing to fill; getContentView calls this again
        // once the adapter is built.
        if (epg == null || adapter == null) {
            return;
        }
        TvChannel[] lineup = epg.getChannelLineup();
        // A lineup already held by the guide is shown at once, with no reload.
        if (lineup.length > 0) {
            showChannels(lineup);
            return;
        }
        // An empty lineup is reloaded inside a session promise named "lineup", and the lineup is
        // read again afterwards; the fragment's holder keeps the promise and the callback is bound
        // to this fragment.
        hopes.hold(ItvSession.getInstance().<TvChannel[]>makePromise("lineup", () -> {
            epg.reloadChannelLineup();
            return Promise.forValue(epg.getChannelLineup());
        })).subscribe(new Promise.UICallback<TvChannel[]>(this) {
            @Override
            protected void onArrival(TvChannel[] result) {
                showChannels(result);
            }

            @Override
            protected void onError(Exception error) {
                // A failed load is only logged, and the list keeps whatever rows it had.
                ItvLog.w(TAG, "No lineup", error);
            }
        });
    }

    private void showChannels(TvChannel[] lineup) {
        // Without an adapter or a lineup the current rows are kept unchanged.
        if (adapter == null || lineup == null) {
            return;
        }
        // The rows are replaced before programmes are requested, so each row binds at once with
        // whatever current programme is already collected.
        adapter.replaceAll(Arrays.asList(lineup));
        EpgDataManager epg = ItvSession.getInstance().getEpg();
        if (epg != null) {
            // Requests programmes for every channel, from index 0 to lineup.length, for 3600
            // seconds starting now; the rows are redrawn in notifyDataChanged when the EPG manager
            // reports.
            epg.getMultithreadedEpgPage(0, lineup.length, System.currentTimeMillis(), GUIDE_WINDOW_SECONDS, lineup);
        }
    }

    /** New programs arrived: what is on now is shown again. */
    @Override
    public void notifyDataChanged(AbsDataManager dataManager, CommonInfo item, Exception exception) {
        // Only EPG notifications count, and item and exception are ignored; every row is rebound
        // because any channel may have gained its current programme.
        if (dataManager instanceof EpgDataManager && adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean isRootFragment() {
        return true;
    }

    @Override
    public ItvFragmentType getType() {
        return ItvFragmentType.LIVE_TV;
    }

    private class ChannelAdapter extends RecyclerAdapter<TvChannel> {

        private final List<TvChannel> channels = new ArrayList<>();

        ChannelAdapter(Context context, Promise.Holder hopes) {
            super(context, hopes);
        }

        @Override
        protected TvChannel getItem(int position) {
            return channels.get(position);
        }

        @Override
        protected List<TvChannel> getData() {
            return channels;
        }

        @Override
        public int getItemViewType(int position) {
            // The row layout id doubles as the single view type, so createViewHolder ignores
            // viewType and builds a ChannelVH for every row.
            return R.layout.live_tv_channel_item;
        }

        @Override
        public RecyclerVH createViewHolder(View itemView, int viewType) {
            return new ChannelVH(itemView);
        }

        private class ChannelVH extends RecyclerVH<TvChannel> {
            private final TextView number;
            private final TextView callSign;
            private final TextView program;
            private final ProgressBar progress;

            ChannelVH(View itemView) {
                // The logo view id is handed to the base holder, and presentImage below fills it
                // with the channel logo.
                super(itemView, R.id.live_tv_channel_logo);
                number = itemView.findViewById(R.id.live_tv_channel_number);
                callSign = itemView.findViewById(R.id.live_tv_channel_callsign);
                program = itemView.findViewById(R.id.live_tv_program_title);
                progress = itemView.findViewById(R.id.live_tv_program_progress);
                // The channel is read from the view's tag, not from the bound position; nothing
                // plays when there is no main screen or the tag is not a TvChannel.
                itemView.setOnClickListener(v -> {
                    if (getMainScreen() != null && v.getTag() instanceof TvChannel) {
                        getMainScreen().startPlaybackOf((TvChannel) v.getTag(), false);
                    }
                });
            }

            @Override
            public void presentItem(TvChannel channel) {
                number.setText(channel.getChannelNumber());
                // A restricted channel shows the shared restricted text in place of its call sign.
                callSign.setText(channel.isRestricted() ? mRestricted : channel.getCallSign());
                presentImage(channel, ImageUsage.CH_LOGO);
                TvProgram now = null;
                EpgDataManager epg = ItvSession.getInstance().getEpg();
                // With no guide, or with programmes not collected yet, now stays null, which
                // clears the title and hides the progress bar.
                try {
                    now = epg != null ? epg.getCurrentScheduledProgram(channel) : null;
                } catch (EpgDataManager.EpgNotCollectedException e) {
                    // not fetched yet: shown when it comes
                }
                if (now == null) {
                    program.setText(null);
                    progress.setVisibility(View.INVISIBLE);
                    return;
                }
                program.setText(now.isRestricted() ? mRestricted : now.getTitle());
                progress.setVisibility(View.VISIBLE);
                progress.setMax(now.getDuration());
                // Progress is the whole seconds since the programme began, measured against
                // getDuration as the maximum; a programme that started 10 minutes 30 seconds ago
                // gives 630.
                progress.setProgress((int) TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - now.getStartDateTime()));
            }
        }
    }
}
