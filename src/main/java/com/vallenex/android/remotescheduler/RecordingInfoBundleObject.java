package com.vallenex.android.remotescheduler;

import com.vallenex.android.interfaces.CommonInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * What the recording server knows about the content shown in details: the asset chosen, its
 * recording (when it was recorded), its task, its schedules and the seasons recorded of its series.
 */
public class RecordingInfoBundleObject {

    private final CommonInfo mSelectedAsset;
    private final RecAsset mRecordingAsset;
    private final RecTask mRecordingTask;
    private final CommonInfo mRecordingSchedule;
    private final CommonInfo mSeriesRecordingSchedule;
    private final List<SeasonRecording> mSeasonRecordings;

    /**
     * Any of the recording parts may be null when the server has none.
     */
    public RecordingInfoBundleObject(CommonInfo selectedAsset, RecAsset recordingAsset, RecTask recordingTask,
                                     CommonInfo recordingSchedule, CommonInfo seriesRecordingSchedule,
                                     List<SeasonRecording> seasonRecordings) {
        mSelectedAsset = selectedAsset;
        mRecordingAsset = recordingAsset;
        mRecordingTask = recordingTask;
        mRecordingSchedule = recordingSchedule;
        mSeriesRecordingSchedule = seriesRecordingSchedule;
        mSeasonRecordings = seasonRecordings != null ? new ArrayList<>(seasonRecordings) : new ArrayList<SeasonRecording>();
    }

    public CommonInfo getSelectedAsset() {
        return mSelectedAsset;
    }

    public RecAsset getRecordingAsset() {
        return mRecordingAsset;
    }

    public RecTask getRecordingTask() {
        return mRecordingTask;
    }

    public CommonInfo getRecordingSchedule() {
        return mRecordingSchedule;
    }

    public CommonInfo getSeriesRecordingSchedule() {
        return mSeriesRecordingSchedule;
    }

    public List<SeasonRecording> getSeasonRecordings() {
        return mSeasonRecordings;
    }
}
