package com.vallenex.android.constants;

/**
 * State of a recording: whether its asset was stored, or its task is off.
 */
public enum ScheduleStatus {
    ASSET_INGESTED,
    ASSET_FAILED,
    TASK_DISABLED
}
