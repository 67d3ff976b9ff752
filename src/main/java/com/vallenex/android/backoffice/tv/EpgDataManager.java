package com.vallenex.android.backoffice.tv;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;
import android.widget.ImageView;

import androidx.core.util.Pair;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvParentObject;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Communicator;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Promise;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * The session's EPG: the channel lineup and its channel lists, and the programs of the guide,
 * collected window by window from the server. Screens read what is collected; a fetch that brings
 * new programs tells the data update listener.
 */
public class EpgDataManager extends AbsDataManager {

    private static final String TAG = "EpgDataManager";

    private static final String CHANNELS_URI = "/epg/channels";
    private static final int LINEUP_PAGE_SIZE = 100;
    /** How far before now the guide starts. */
    private static final long GUIDE_PAST = TimeUnit.HOURS.toMillis(24);
    /** Guide windows are fetched in whole hours... */
    private static final long FETCH_STEP = TimeUnit.HOURS.toMillis(1);
    /** ...and for this many channels per request, the requests running in parallel. */
    private static final int CHANNELS_PER_FETCH = 8;

    private final ItvEdgeManager mEdge;
    private final long mStartTime;
    private List<TvChannel> mChannels = Collections.emptyList();
    private List<ChannelListObject> mChannelLists = Collections.emptyList();
    /** The channel list the lineup shows; null for all channels. */
    private String mCurrentLineupName;
    private final Map<Integer, ChannelSchedule> mSchedules = new HashMap<>();
    /** Windows being fetched, as "channel:start:end". */
    private final Set<String> mFetching = new HashSet<>();
    /** Counts the changes of the collected programs. */
    private int mRevision;
    private ItvParentObject mRoot;
    /** The logo URL last asked for each view. */
    private final Map<ImageView, String> mThumbnailUrls = new WeakHashMap<>();

    /**
     * The lineup is empty until {@link #reloadChannelLineup()}.
     */
    public EpgDataManager(ItvEdgeManager edge) {
        mEdge = edge;
        long now = System.currentTimeMillis();
        mStartTime = now - now % FETCH_STEP - GUIDE_PAST;
    }

    ItvEdgeManager getEdge() {
        return mEdge;
    }

    /**
     * The guide's time origin: the grid's rows count seconds from it.
     */
    public long getStartTime() {
        return mStartTime;
    }

    /**
     * The lineup as a category, for the live TV screen.
     */
    public synchronized ItvParentObject getRoot() {
        if (mRoot == null) {
            mRoot = new ItvParentObject(mEdge, CHANNELS_URI);
        }
        return mRoot;
    }

    // ---------------------------------------------------------------------------------------
    // Lineup and channel lists

    /**
     * Loads the lineup and the channel lists again (blocking).
     */
    public void reloadChannelLineup() throws EdgeCommException, IOException {
        List<TvChannel> channels = new ArrayList<>();
        List<CommonInfo> page;
        int offset = 0;
        do {
            page = mEdge.getChildren(CHANNELS_URI, offset, LINEUP_PAGE_SIZE);
            for (CommonInfo item : page) {
                if (item instanceof TvChannel) {
                    channels.add((TvChannel) item);
                }
            }
            offset += LINEUP_PAGE_SIZE;
        } while (page.size() == LINEUP_PAGE_SIZE);
        List<ChannelListObject> lists = parseChannelLists(mEdge.getChannelLists());
        synchronized (this) {
            mChannels = channels;
            mChannelLists = lists;
        }
        ItvLog.d(TAG, "lineup of " + channels.size() + " channels, " + lists.size() + " lists");
        notifyDataUpdate(null, null);
    }

    /**
     * The channel lists as the server has them now.
     */
    public Promise<List<ChannelListObject>> promiseChannelLists() {
        return mEdge.getNetwork().makePromise(new Callable<Promise<List<ChannelListObject>>>() {
            @Override
            public Promise<List<ChannelListObject>> call() throws Exception {
                List<ChannelListObject> lists = parseChannelLists(mEdge.getChannelLists());
                synchronized (EpgDataManager.this) {
                    mChannelLists = lists;
                }
                return Promise.forValue(lists);
            }
        });
    }

    private List<ChannelListObject> parseChannelLists(JSONArray json) {
        List<ChannelListObject> lists = new ArrayList<>();
        for (int i = 0; i < json.length(); ++i) {
            JSONObject list = json.optJSONObject(i);
            if (list == null) {
                continue;
            }
            List<Integer> ids = new ArrayList<>();
            JSONArray channelIds = list.optJSONArray("channelIds");
            for (int j = 0; channelIds != null && j < channelIds.length(); ++j) {
                ids.add(channelIds.optInt(j));
            }
            lists.add(new ChannelListObject(this, list.optString("name"), list.optBoolean("all"), ids));
        }
        return lists;
    }

    /**
     * Chooses the channel list that {@link #getChannelLineup()} gives, by name; null (or a name
     * no list has) gives all channels.
     */
    public synchronized void setCurrentLineupName(String name) {
        mCurrentLineupName = name;
    }

    /**
     * The channels of the current channel list, in lineup order.
     */
    public synchronized TvChannel[] getChannelLineup() {
        for (ChannelListObject list : mChannelLists) {
            if (!list.isAllChannels() && list.getName().equals(mCurrentLineupName)) {
                return pick(list.getChannelIds());
            }
        }
        return mChannels.toArray(new TvChannel[0]);
    }

    /**
     * The channels with the ids, in that order, loading the lineup first if it is empty
     * (blocking). Ids not in the lineup are left out.
     */
    TvChannel[] getChannels(List<Integer> channelIds) throws EdgeCommException, IOException {
        boolean empty;
        synchronized (this) {
            empty = mChannels.isEmpty();
        }
        if (empty) {
            reloadChannelLineup();
        }
        synchronized (this) {
            return pick(channelIds);
        }
    }

    private TvChannel[] pick(List<Integer> channelIds) {
        List<TvChannel> picked = new ArrayList<>();
        for (int id : channelIds) {
            TvChannel channel = getChannelWithId(id);
            if (channel != null) {
                picked.add(channel);
            }
        }
        return picked.toArray(new TvChannel[0]);
    }

    /**
     * The lineup's channel with the id, or null.
     */
    public synchronized TvChannel getChannelWithId(final int channelId) {
        for (TvChannel channel : mChannels) {
            if (channel.getChannelId() == channelId) {
                return channel;
            }
        }
        return null;
    }

    /**
     * The lineup's channels whose title or call sign is {@code text} (exact) or contains it,
     * case ignored.
     */
    public synchronized List<CommonInfo> searchChannels(String text, boolean exact) {
        List<CommonInfo> found = new ArrayList<>();
        String wanted = text != null ? text.trim().toLowerCase(Locale.ROOT) : "";
        if (wanted.isEmpty()) {
            return found;
        }
        for (TvChannel channel : mChannels) {
            String title = channel.getTitle().toLowerCase(Locale.ROOT);
            String callSign = channel.getCallSign().toLowerCase(Locale.ROOT);
            if (exact ? title.equals(wanted) || callSign.equals(wanted) : title.contains(wanted) || callSign.contains(wanted)) {
                found.add(channel);
            }
        }
        return found;
    }

    /**
     * The index of the channel (by channel id) in the lineup, or -1.
     */
    public static int findChannel(TvChannel channel, TvChannel[] lineup) {
        for (int i = 0; channel != null && lineup != null && i < lineup.length; ++i) {
            if (lineup[i].getChannelId() == channel.getChannelId()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The nearest technically playable channel before {@code position}; with {@code wrap} the
     * search goes on from the end of the lineup. Null when there is none.
     */
    public static TvChannel getPrevPlayableChannel(TvChannel[] lineup, int position, boolean wrap) {
        return getPlayableChannel(lineup, position, -1, wrap);
    }

    /**
     * The nearest technically playable channel after {@code position}; with {@code wrap} the
     * search goes on from the start of the lineup. Null when there is none.
     */
    public static TvChannel getNextPlayableChannel(TvChannel[] lineup, int position, boolean wrap) {
        return getPlayableChannel(lineup, position, 1, wrap);
    }

    private static TvChannel getPlayableChannel(TvChannel[] lineup, int position, int step, boolean wrap) {
        if (lineup == null || lineup.length == 0) {
            return null;
        }
        int index = position;
        for (int tried = 0; tried < lineup.length; ++tried) {
            index += step;
            if (index < 0 || index >= lineup.length) {
                if (!wrap) {
                    return null;
                }
                index = index < 0 ? lineup.length - 1 : 0;
            }
            if (lineup[index].isTechnicallyPlayable()) {
                return lineup[index];
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------
    // Programs

    /**
     * The program or channel in full from the server (blocking).
     */
    @Override
    public CommonInfo get(CommonInfo info) throws InstantiationException, EdgeCommException, IOException {
        if (info instanceof TvProgram) {
            TvProgram program = (TvProgram) info;
            return mEdge.getProgramAt(program.getTvProgramUnit().getChannelId(), program.getStartDateTime());
        }
        if (info instanceof TvChannel) {
            TvChannel channel = getChannelWithId(((TvChannel) info).getChannelId());
            if (channel != null) {
                return channel;
            }
        }
        throw new InstantiationException("No guide data for " + info);
    }

    /**
     * The program on the channel now, from the server (blocking).
     */
    public ItvTvAssetObject getCurrentProgram(TvChannel channel) throws EdgeCommException, IOException, InstantiationException {
        return mEdge.getProgramAt(channel.getChannelId(), System.currentTimeMillis());
    }

    /**
     * The collected program on the channel now; null when the guide has a gap now.
     *
     * @throws EpgNotCollectedException when the guide of the channel now is not collected
     */
    public synchronized TvProgram getCurrentScheduledProgram(TvChannel channel) throws EpgNotCollectedException {
        long now = System.currentTimeMillis();
        ChannelSchedule schedule = mSchedules.get(channel.getChannelId());
        if (schedule == null || !schedule.covers(now, now + 1)) {
            throw new EpgNotCollectedException("No guide of channel " + channel.getChannelId() + " now");
        }
        return schedule.at(now);
    }

    /**
     * Until when the channel may be watched while parental control is locked, looking
     * {@code duration} ms ahead: (start of the first restricted program from now, true), now
     * for a restricted channel, or (now + duration, false) when the collected programs hold
     * nothing restricted.
     */
    public Pair<Long, Boolean> getParentalRestrictedUntil(long duration, TvChannel channel) {
        long now = System.currentTimeMillis();
        if (channel.isRestricted()) {
            return new Pair<>(now, true);
        }
        List<TvProgram> programs;
        synchronized (this) {
            ChannelSchedule schedule = mSchedules.get(channel.getChannelId());
            programs = schedule != null ? schedule.between(now, now + duration) : Collections.<TvProgram>emptyList();
        }
        for (TvProgram program : programs) {
            if (program.isRestricted()) {
                return new Pair<>(Math.max(now, program.getStartDateTime()), true);
            }
        }
        return new Pair<>(now + duration, false);
    }

    /**
     * Whether the collected programs differ from what {@code page} holds for the window.
     */
    public synchronized boolean hasNewData(int left, int columns, long startTime, EpgPage page) {
        return !page.isFor(left, columns, startTime, mRevision);
    }

    /**
     * Fills {@code page} with the collected programs of channels[left, left + columns) that
     * overlap {@code rows} seconds from {@code startTime}, and returns it.
     */
    public EpgPage optEpgPage(int left, int columns, long startTime, int rows, TvChannel[] channels, EpgPage page) {
        long endTime = startTime + rows * 1000L;
        List<List<TvProgram>> programs = new ArrayList<>();
        synchronized (this) {
            for (int column = 0; column < columns; ++column) {
                int index = left + column;
                ChannelSchedule schedule = channels != null && index >= 0 && index < channels.length
                        ? mSchedules.get(channels[index].getChannelId()) : null;
                programs.add(schedule != null ? schedule.between(startTime, endTime) : Collections.<TvProgram>emptyList());
            }
            page.fill(left, columns, rows, startTime, mRevision, programs);
        }
        return page;
    }

    /**
     * Fetches, in parallel and in the background, the programs of the window that are not
     * collected yet; new programs are told to the data update listener.
     */
    public void getMultithreadedEpgPage(int left, int columns, long startTime, int rows, TvChannel[] channels) {
        final long from = startTime - Math.floorMod(startTime, FETCH_STEP);
        long endTime = startTime + rows * 1000L;
        final long to = Math.max(from + FETCH_STEP, endTime + Math.floorMod(-endTime, FETCH_STEP));
        List<Integer> missing = new ArrayList<>();
        synchronized (this) {
            for (int index = Math.max(0, left); channels != null && index < Math.min(channels.length, left + columns); ++index) {
                int id = channels[index].getChannelId();
                ChannelSchedule schedule = mSchedules.get(id);
                if ((schedule == null || !schedule.covers(from, to)) && mFetching.add(id + ":" + from + ":" + to)) {
                    missing.add(id);
                }
            }
        }
        for (int i = 0; i < missing.size(); i += CHANNELS_PER_FETCH) {
            fetch(new ArrayList<>(missing.subList(i, Math.min(missing.size(), i + CHANNELS_PER_FETCH))), from, to);
        }
    }

    private void fetch(final List<Integer> channelIds, final long from, final long to) {
        mEdge.getNetwork().makePromise(new Callable<Promise<Void>>() {
            @Override
            public Promise<Void> call() {
                try {
                    Map<Integer, List<TvProgram>> schedules = mEdge.getSchedules(channelIds, from, to);
                    synchronized (EpgDataManager.this) {
                        for (Map.Entry<Integer, List<TvProgram>> entry : schedules.entrySet()) {
                            ChannelSchedule schedule = mSchedules.get(entry.getKey());
                            if (schedule == null) {
                                schedule = new ChannelSchedule();
                                mSchedules.put(entry.getKey(), schedule);
                            }
                            schedule.add(from, to, entry.getValue());
                        }
                        mRevision++;
                    }
                    notifyDataUpdate(null, null);
                } catch (EdgeCommException | IOException e) {
                    ItvLog.w(TAG, "guide of channels " + channelIds + " not fetched", e);
                } finally {
                    synchronized (EpgDataManager.this) {
                        for (int id : channelIds) {
                            mFetching.remove(id + ":" + from + ":" + to);
                        }
                    }
                }
                return null;
            }
        }).poke();
    }

    // ---------------------------------------------------------------------------------------
    // Images

    /**
     * Loads the item's image for the usage, scaled to width x height, and sends {@code msg} with
     * the Bitmap as obj (null when there is no image or it failed).
     */
    public void getBitmap(CommonInfo item, ImageUsage usage, final int width, final int height, final Message msg) {
        final ItvCommonObject.Image image = item.getImage(usage);
        if (image == null) {
            msg.obj = null;
            msg.sendToTarget();
            return;
        }
        promiseBitmap(image.getUrl(), width, height).subscribe(new Promise.AbstractCallback<Bitmap>() {
            @Override
            protected void onArrival(Bitmap bitmap) {
                msg.obj = bitmap;
                msg.sendToTarget();
            }

            @Override
            protected void onError(Exception error) {
                ItvLog.w(TAG, "image " + image.getUrl() + " not loaded", error);
                msg.obj = null;
                msg.sendToTarget();
            }
        });
    }

    /**
     * Shows the channel's logo, scaled to width x height, in {@code view}; the view is left as it
     * is when the channel has no logo. Only the logo last asked for a view is shown in it, so a
     * reused list view does not get the logo of the channel it showed before.
     */
    public void putThumbnail(TvChannel channel, int width, int height, final ImageView view) {
        final ItvCommonObject.Image image = channel.getImage(channel.getDefaultImageUsage());
        synchronized (mThumbnailUrls) {
            if (image == null) {
                mThumbnailUrls.remove(view);
                return;
            }
            mThumbnailUrls.put(view, image.getUrl());
        }
        promiseBitmap(image.getUrl(), width, height).subscribe(new Promise.AbstractCallback<Bitmap>() {
            @Override
            protected void onArrival(final Bitmap bitmap) {
                Promise.HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (mThumbnailUrls) {
                            if (!image.getUrl().equals(mThumbnailUrls.get(view))) {
                                return;
                            }
                            mThumbnailUrls.remove(view);
                        }
                        view.setImageBitmap(bitmap);
                    }
                });
            }

            @Override
            protected void onError(Exception error) {
                ItvLog.w(TAG, "logo " + image.getUrl() + " not loaded", error);
            }
        });
    }

    private Promise<Bitmap> promiseBitmap(final String url, final int width, final int height) {
        return mEdge.getNetwork().makePromise(new Callable<Promise<Bitmap>>() {
            @Override
            public Promise<Bitmap> call() throws Exception {
                Communicator.HttpResponse response = mEdge.getBus().http.get(new URL(url), null);
                try {
                    Bitmap bitmap = response.code < 400 && response.stream != null ? BitmapFactory.decodeStream(response.stream) : null;
                    if (bitmap == null) {
                        throw new IOException("No image at " + url + " (" + response.code + ")");
                    }
                    return Promise.forValue(width > 0 && height > 0 ? Bitmap.createScaledBitmap(bitmap, width, height, true) : bitmap);
                } finally {
                    response.close();
                }
            }
        });
    }

    /**
     * The guide of a channel at a time is not collected yet.
     */
    public static class EpgNotCollectedException extends Exception {
        public EpgNotCollectedException(String message) {
            super(message);
        }
    }

    /**
     * The collected programs of one channel, by start time, and the windows collected.
     */
    private static final class ChannelSchedule {
        private final TreeMap<Long, TvProgram> programs = new TreeMap<>();
        /** Sorted, apart from each other: {start, end}. */
        private final List<long[]> collected = new ArrayList<>();

        boolean covers(long start, long end) {
            for (long[] window : collected) {
                if (window[0] <= start && end <= window[1]) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Takes the window's programs in place of the ones collected before for it.
         */
        void add(long start, long end, List<TvProgram> fetched) {
            programs.subMap(start, end).clear();
            for (TvProgram program : fetched) {
                programs.put(program.getStartDateTime(), program);
            }
            List<long[]> windows = new ArrayList<>(collected);
            windows.add(new long[]{start, end});
            Collections.sort(windows, (a, b) -> Long.compare(a[0], b[0]));
            collected.clear();
            for (long[] window : windows) {
                long[] last = collected.isEmpty() ? null : collected.get(collected.size() - 1);
                if (last != null && window[0] <= last[1]) {
                    last[1] = Math.max(last[1], window[1]);
                } else {
                    collected.add(new long[]{window[0], window[1]});
                }
            }
        }

        /**
         * The programs overlapping [start, end), in time order.
         */
        List<TvProgram> between(long start, long end) {
            Long first = programs.floorKey(start);
            List<TvProgram> result = new ArrayList<>();
            for (TvProgram program : programs.subMap(first != null ? first : start, end).values()) {
                if (program.getEndDateTime() > start) {
                    result.add(program);
                }
            }
            return result;
        }

        TvProgram at(long time) {
            Map.Entry<Long, TvProgram> entry = programs.floorEntry(time);
            return entry != null && entry.getValue().getEndDateTime() > time ? entry.getValue() : null;
        }
    }
}
