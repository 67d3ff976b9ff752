package com.vallenex.android.itvfusion.devices.shared.utils;

import androidx.core.util.Pair;

import com.vallenex.android.ManagerHolder;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Episodic;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.remotescheduler.ChoiceDefinition;
import com.vallenex.android.remotescheduler.RecAsset;
import com.vallenex.android.remotescheduler.RecTask;
import com.vallenex.android.remotescheduler.RecordingInfoBundleObject;
import com.vallenex.android.remotescheduler.RecordingsDataManager_v3;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.throwables.InsufficientQuotaException;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.android.utils.async.SyncAdapter;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The recording options of a programme (RecordingOptionFragment): its recording, the choices it
 * offers, and carrying them out on the recording server. A series is the programme's title on
 * its channel: recording it records every airing of the guide's next week, deleting it deletes
 * every recording of the title.
 */
public class RecordingOptions {

    private static final String RECORDED = "/recordings/recorded";
    private static final String SCHEDULED = "/recordings/scheduled";
    private static final int ALL = 1000;
    private static final long SERIES_DAYS = 7;

    private final ManagerHolder managers;

    public RecordingOptions(ManagerHolder managers) {
        this.managers = managers;
    }

    /**
     * The programme with its recording and the recording's task, when it has them. A recording
     * given as the programme is its own recording, as the server has it now (none once deleted).
     */
    public Promise<RecordingInfoBundleObject> promiseInfo(final TvProgram program) {
        return managers.edge.getNetwork().makePromise(() -> {
            RecAsset recording = program instanceof RecAsset ? findRecording(program.getUri()) : null;
            RecTask task = null;
            if (!(program instanceof RecAsset)) {
                JSONObject json = managers.edge.getRecordingTask(program.getContentId());
                if (json != null) {
                    task = new RecTask(json);
                    recording = managers.edge.getRecording(task.getId());
                }
            }
            return Promise.forValue(new RecordingInfoBundleObject(program, recording, task, null, null, null));
        });
    }

    private RecAsset findRecording(String id) throws Exception {
        try {
            return managers.edge.getRecording(id);
        } catch (EdgeCommException e) {
            if (e.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                return null;
            }
            throw e;
        }
    }

    /**
     * The choices offered: to record a programme that has not ended (and its series when it is an
     * episode), to cancel a recording still to come, to stop one under way, to delete one made;
     * the series' recordings can be cancelled or deleted with it.
     */
    public static List<ChoiceDefinition> getChoices(RecordingInfoBundleObject info, long now) {
        List<ChoiceDefinition> choices = new ArrayList<>();
        CommonInfo program = info.getSelectedAsset();
        boolean episode = program instanceof Episodic && ((Episodic) program).getSeasonNumber() > 0;
        RecAsset recording = info.getRecordingAsset();
        if (recording == null) {
            if (RecordingsDataManager_v3.isRecordable(program)) {
                choices.add(choice(R.string.record_single));
                if (episode) {
                    choices.add(choice(R.string.record_series));
                }
            }
        } else if (recording.getStartDateTime() > now) {
            choices.add(choice(episode ? R.string.cancel_episode_recording : R.string.cancel_single_recording));
            if (episode) {
                choices.add(choice(R.string.cancel_series_recording));
            }
        } else if (recording.getEndDateTime() > now) {
            choices.add(choice(R.string.stop_recording));
        } else {
            choices.add(choice(R.string.delete_recording));
            if (episode) {
                choices.add(choice(R.string.delete_series_recording));
            }
        }
        return choices;
    }

    private static ChoiceDefinition choice(int id) {
        return new ChoiceDefinition(id, id);
    }

    /**
     * True for the choices that cover the whole series.
     */
    public static boolean isSeriesChoice(ChoiceDefinition choice) {
        int id = choice.getChoiceId();
        return id == R.string.record_series || id == R.string.cancel_series_recording || id == R.string.delete_series_recording;
    }

    /**
     * The account's recording space in minutes: (total, used).
     */
    public Promise<Pair<Long, Long>> promiseQuota() {
        return managers.recordings_v3.promiseGetQuota();
    }

    /**
     * Records the programme, or its series. Past the quota this fails with
     * InsufficientQuotaException before anything is scheduled, unless {@code makeRoom} and deleting
     * the oldest recordings made frees enough: then they are deleted first until the new ones fit.
     * The promise gives the last recording's id.
     */
    public Promise<String> promiseRecord(final TvProgram program, final boolean series, final boolean makeRoom) {
        return managers.edge.getNetwork().makePromise(() -> {
            List<TvProgram> airings = series ? findAirings(program) : Collections.singletonList(program);
            long needed = 0;
            for (TvProgram airing : airings) {
                needed += minutes(airing.getDuration());
            }
            makeRoom(needed, makeRoom);
            Promise<String> chain = managers.recordings_v3.promiseRecord(airings.get(0), null);
            for (int i = 1; i < airings.size(); i++) {
                final TvProgram next = airings.get(i);
                chain = chain.also(id -> managers.recordings_v3.promiseRecord(next, null));
            }
            return chain;
        });
    }

    /**
     * The episodes of the programme's series: the programme and its later airings on its channel
     * in the guide's next week.
     */
    public Promise<List<TvProgram>> promiseSeriesAirings(final TvProgram program) {
        return managers.edge.getNetwork().makePromise(() -> Promise.forValue(findAirings(program)));
    }

    private List<TvProgram> findAirings(TvProgram program) throws Exception {
        int channelId = program.getTvProgramUnit().getChannelId();
        long start = Math.max(program.getStartDateTime(), System.currentTimeMillis() - program.getDuration() * 1000L);
        Map<Integer, List<TvProgram>> schedules = managers.edge.getSchedules(Collections.singletonList(channelId), start,
                start + TimeUnit.DAYS.toMillis(SERIES_DAYS));
        List<TvProgram> airings = new ArrayList<>();
        airings.add(program);
        List<TvProgram> schedule = schedules.get(channelId);
        for (TvProgram airing : schedule != null ? schedule : Collections.<TvProgram>emptyList()) {
            if (airing.getTitle().equals(program.getTitle()) && airing.getStartDateTime() > program.getStartDateTime()) {
                airings.add(airing);
            }
        }
        return airings;
    }

    private void makeRoom(long neededMinutes, boolean delete) throws Exception {
        JSONObject quota = managers.edge.getRecordingsQuota();
        long free = quota.optLong("total") - quota.optLong("used");
        List<CommonInfo> made = delete ? managers.edge.getChildren(RECORDED, 0, ALL) : Collections.<CommonInfo>emptyList();
        long freeable = free;
        for (CommonInfo recording : made) {
            freeable += minutes(((RecAsset) recording).getDuration());
        }
        if (freeable < neededMinutes) {
            throw new InsufficientQuotaException(HttpURLConnection.HTTP_FORBIDDEN, "Not enough recording space",
                    quota.optLong("used") + "/" + quota.optLong("total"));
        }
        // the list is the latest first
        for (int i = made.size() - 1; i >= 0 && free < neededMinutes; i--) {
            RecAsset oldest = (RecAsset) made.get(i);
            SyncAdapter.valueOrCause(managers.recordings_v3.promiseStopRecording(oldest.getUri()));
            free += minutes(oldest.getDuration());
        }
    }

    /** The quota's whole minutes that a recording of that many seconds takes. */
    private static long minutes(long seconds) {
        return (seconds + 59) / 60;
    }

    /**
     * Cancels, stops or deletes the programme's recording, or every recording of its title. The
     * promise gives the last id removed.
     */
    public Promise<String> promiseRemove(final RecordingInfoBundleObject info, final boolean series) {
        final RecAsset recording = info.getRecordingAsset();
        if (!series) {
            return managers.recordings_v3.promiseStopRecording(recording.getUri());
        }
        return managers.edge.getNetwork().makePromise(() -> {
            Promise<String> chain = Promise.forValue(recording.getUri());
            for (String list : new String[] {RECORDED, SCHEDULED}) {
                for (CommonInfo item : managers.edge.getChildren(list, 0, ALL)) {
                    if (item.getTitle().equals(recording.getTitle())) {
                        final String id = item.getUri();
                        chain = chain.also(previous -> managers.recordings_v3.promiseStopRecording(id));
                    }
                }
            }
            return chain;
        });
    }
}
