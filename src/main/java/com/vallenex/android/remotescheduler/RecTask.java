package com.vallenex.android.remotescheduler;

import org.json.JSONObject;

/**
 * A recording task as the recording server describes it: what is recorded, when, on which device,
 * and whether the task is on.
 */
public class RecTask {

    private final String mId;
    private final String mTitle;
    private final String mDeviceName;
    private final long mStartDateTime;
    private final int mDuration;
    private final boolean mEnabled;
    private final boolean mSeries;

    /**
     * From the server's task: {id, title, startTime (ms), duration (s), deviceName, enabled, series}.
     */
    public RecTask(JSONObject json) {
        mId = json.optString("id");
        mTitle = json.optString("title");
        mDeviceName = json.optString("deviceName", null);
        mStartDateTime = json.optLong("startTime");
        mDuration = json.optInt("duration");
        mEnabled = json.optBoolean("enabled", true);
        mSeries = json.optBoolean("series");
    }

    protected RecTask(RecTask other) {
        mId = other.mId;
        mTitle = other.mTitle;
        mDeviceName = other.mDeviceName;
        mStartDateTime = other.mStartDateTime;
        mDuration = other.mDuration;
        mEnabled = other.mEnabled;
        mSeries = other.mSeries;
    }

    public String getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * The device the task records for, or null when the server names none.
     */
    public String getDeviceName() {
        return mDeviceName;
    }

    /**
     * Milliseconds since the epoch.
     */
    public long getStartDateTime() {
        return mStartDateTime;
    }

    /**
     * Seconds.
     */
    public int getDuration() {
        return mDuration;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    /**
     * True for a task that records every episode of a series.
     */
    public boolean isSeries() {
        return mSeries;
    }
}
