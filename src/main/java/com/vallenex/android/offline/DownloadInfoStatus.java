package com.vallenex.android.offline;

/**
 * Where a download stands. Pending: queued, or waiting for the preferred network. Unknown: a
 * stored state this version cannot read.
 */
public enum DownloadInfoStatus {
    Pending,
    InProgress,
    Paused,
    Completed,
    Failed,
    Unknown;

    static DownloadInfoStatus parse(String name) {
        try {
            return valueOf(name);
        } catch (IllegalArgumentException | NullPointerException e) {
            return Unknown;
        }
    }
}
