package com.vallenex.android.remotescheduler;

import android.content.Context;

import androidx.core.util.Pair;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.ItvParentObject;
import com.vallenex.android.R;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.constants.ScheduleStatus;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.TvRecording;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Promise;

import org.json.JSONObject;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The account's network recordings: the recordings categories (the quota card, what was recorded
 * and what is scheduled), the recording quota, and scheduling and deleting recordings on the
 * recording server. Lists and quota are kept until {@link #invalidateCache()}; every change made
 * here drops them and tells the registered {@link RecordingsDataListener}s.
 */
public class RecordingsDataManager_v3 extends AbsDataManager {

    private static final String TAG = "RecordingsDataManager_v3";

    static final String RECORDED_URI = "/recordings/recorded";
    static final String SCHEDULED_URI = "/recordings/scheduled";

    private final Context context;
    private final ItvEdgeManager edge;
    private final List<RecordingsDataListener> listeners = new CopyOnWriteArrayList<>();
    /** Recordings this manager fetched or scheduled, by URI. */
    private final Map<String, RecAsset> memorized = new HashMap<>();
    /** Tells the listeners when a scheduled recording starts; see cancelDelayedMarkForRecording. */
    private final List<Runnable> delayedMarks = new ArrayList<>();
    private List<ItvParentObject> categories;
    private Promise<Pair<Long, Long>> quotaPromise;

    public RecordingsDataManager_v3(Context context, ItvEdgeManager edge) {
        this.context = context;
        this.edge = edge;
    }

    /**
     * Tells of changes to the recordings; called on the thread that made the change.
     */
    public abstract static class RecordingsDataListener {
        private String debugTag;

        public abstract void onUpdate();

        /**
         * Names the listener in the log.
         */
        public void setDebugTag(String debugTag) {
            this.debugTag = debugTag;
        }

        @Override
        public String toString() {
            return "RecordingsDataListener[" + debugTag + "]";
        }
    }

    /**
     * The recording task of a program: its id, and TASK_DISABLED when the task is off (null
     * while it is on).
     */
    public static class RecordChunk {
        public final String id;
        public final ScheduleStatus status;

        public RecordChunk(String id, ScheduleStatus status) {
            this.id = id;
            this.status = status;
        }
    }

    /**
     * How a recording is to be made when the user is asked again, e.g. after freeing space.
     */
    public static class RecordParameters {
    }

    /**
     * The recordings categories: the quota card, the recorded programs (the latest first) and the
     * scheduled ones (the soonest first). Always the same objects: a page made of them loads them
     * again once {@link #invalidateCache()} dropped what they loaded.
     */
    public synchronized List<ItvParentObject> getCategoriesList() {
        if (categories == null) {
            List<ItvParentObject> list = new ArrayList<>();
            list.add(new NdvrQuotaParent(edge, context.getString(R.string.recording_space)));
            list.add(category(RECORDED_URI, R.string.recordings_recorded));
            list.add(category(SCHEDULED_URI, R.string.recordings_scheduled));
            categories = Collections.unmodifiableList(list);
        }
        return categories;
    }

    private ItvParentObject category(String uri, int titleRes) {
        ItvParentObject category = new ItvParentObject(edge, uri);
        category.setTitle(context.getString(titleRes));
        return category;
    }

    /**
     * Drops the loaded recordings and quota; they are fetched again when next asked for.
     */
    public void invalidateCache() {
        List<ItvParentObject> dropped;
        synchronized (this) {
            dropped = categories;
            quotaPromise = null;
        }
        if (dropped != null) {
            for (ItvParentObject category : dropped) {
                category.getPagingPromise().forgetResult(Promise.Amnesia.FULL);
            }
        }
    }

    /**
     * The account's recording quota in minutes: (total, used).
     */
    public synchronized Promise<Pair<Long, Long>> promiseGetQuota() {
        if (quotaPromise == null) {
            quotaPromise = edge.getNetwork().makePromise(new Callable<Promise<Pair<Long, Long>>>() {
                @Override
                public Promise<Pair<Long, Long>> call() throws Exception {
                    JSONObject quota = edge.getRecordingsQuota();
                    return Promise.forValue(new Pair<>(quota.optLong("total"), quota.optLong("used")));
                }
            });
            quotaPromise.setTag("recordings quota");
        }
        return quotaPromise;
    }

    /**
     * The quota as text: {@code resId} formatted with the hours used and the hours in total, e.g.
     * "1.5" and "3".
     */
    public static String getQuotaString(Context context, int resId, Pair<Long, Long> quota) {
        DecimalFormat hours = new DecimalFormat("0.#");
        return context.getString(resId, hours.format(quota.second / 60d), hours.format(quota.first / 60d));
    }

    /**
     * True for a program of the schedule (not a recording) that has not ended.
     */
    public static boolean isRecordable(CommonInfo info) {
        return info instanceof TvProgram && !(info instanceof TvRecording)
                && ((TvProgram) info).getEndDateTime() > System.currentTimeMillis();
    }

    /**
     * Schedules the recording of {@code schedule}; {@code record} is its task when it has one (a
     * disabled task is scheduled again). The promise gives the recording's id; past the quota it
     * fails with InsufficientQuotaException.
     */
    public Promise<String> promiseRecord(final TvProgram schedule, final RecordChunk record) {
        Promise<String> promise = edge.getNetwork().makePromise(new Callable<Promise<String>>() {
            @Override
            public Promise<String> call() throws Exception {
                if (record != null) {
                    ItvLog.d(TAG, "scheduling task " + record.id + " again, status " + record.status);
                }
                RecAsset recording = edge.scheduleRecording(schedule);
                memorize(recording);
                markAtStart(recording);
                changed();
                return Promise.forValue(recording.getUri());
            }
        });
        promise.setTag("record " + schedule.getTitle());
        return promise;
    }

    /**
     * Deletes the recording with the id, or cancels it if it has not started. The promise gives
     * the id.
     */
    public Promise<String> promiseStopRecording(final String id) {
        Promise<String> promise = edge.getNetwork().makePromise(new Callable<Promise<String>>() {
            @Override
            public Promise<String> call() throws Exception {
                edge.deleteRecording(id);
                synchronized (memorized) {
                    memorized.remove(id);
                }
                changed();
                return Promise.forValue(id);
            }
        });
        promise.setTag("stop recording " + id);
        return promise;
    }

    /**
     * The recording task of {@code program}, or null when it has none.
     */
    public Promise<RecordChunk> promiseGetTask(final TvProgram program) {
        return edge.getNetwork().makePromise(new Callable<Promise<RecordChunk>>() {
            @Override
            public Promise<RecordChunk> call() throws Exception {
                JSONObject json = edge.getRecordingTask(program.getContentId());
                if (json == null) {
                    return Promise.forValue(null);
                }
                RecTask task = new RecTask(json);
                return Promise.forValue(new RecordChunk(task.getId(), task.isEnabled() ? null : ScheduleStatus.TASK_DISABLED));
            }
        });
    }

    /**
     * The recording with the URI among those fetched, listed or scheduled so far, or null.
     */
    public RecAsset getMemorizedRecording(String uri) {
        synchronized (memorized) {
            if (memorized.containsKey(uri)) {
                return memorized.get(uri);
            }
        }
        List<ItvParentObject> loaded;
        synchronized (this) {
            loaded = categories;
        }
        for (int i = 0; loaded != null && i < loaded.size(); i++) {
            Promise<List<CommonInfo>> pages = loaded.get(i).getPagingPromise();
            if (!pages.isFinished()) {
                continue;
            }
            try {
                for (CommonInfo item : pages.get()) {
                    if (item instanceof RecAsset && uri.equals(item.getUri())) {
                        return (RecAsset) item;
                    }
                }
            } catch (Exception e) {
                ItvLog.d(TAG, "no recordings in " + pages + ": " + e);
            }
        }
        return null;
    }

    /**
     * The recording {@code info} as the recording server has it now (blocking).
     */
    @Override
    public CommonInfo get(CommonInfo info) throws InstantiationException, EdgeCommException, IOException {
        RecAsset recording = edge.getRecording(info.getUri());
        memorize(recording);
        return recording;
    }

    public void registerListener(RecordingsDataListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterListener(RecordingsDataListener listener) {
        listeners.remove(listener);
    }

    /**
     * Drops the pending notices of recordings that start later.
     */
    public void cancelDelayedMarkForRecording() {
        synchronized (delayedMarks) {
            for (Runnable mark : delayedMarks) {
                Promise.HANDLER.removeCallbacks(mark);
            }
            delayedMarks.clear();
        }
    }

    private void memorize(RecAsset recording) {
        synchronized (memorized) {
            memorized.put(recording.getUri(), recording);
        }
    }

    /**
     * A recording that starts later changes the schedule again when it starts: the listeners are
     * told then.
     */
    private void markAtStart(RecAsset recording) {
        long delay = recording.getStartDateTime() - System.currentTimeMillis();
        if (delay <= 0) {
            return;
        }
        Runnable mark = new Runnable() {
            @Override
            public void run() {
                synchronized (delayedMarks) {
                    delayedMarks.remove(this);
                }
                changed();
            }
        };
        synchronized (delayedMarks) {
            delayedMarks.add(mark);
        }
        Promise.HANDLER.postDelayed(mark, delay);
    }

    private void changed() {
        invalidateCache();
        for (RecordingsDataListener listener : listeners) {
            ItvLog.d(TAG, "telling " + listener);
            listener.onUpdate();
        }
    }
}
