/*
 * Narrows the downloads list to the episodes of one series. It keeps only items whose series URI
 * equals the root object's URI, gives each episode its own row, and marks itself as a child
 * screen.
 */
package com.vallenex.android.itvfusion.devices.shared.downloads;

import com.vallenex.android.offline.OfflineAssetObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The downloaded episodes of one series (the screen's root object), a row each.
 */
public class DownloadsEpisodesFragment extends DownloadsFragment {
    public static final String TAG = "DownloadsEpisodesFragment";

    @Override
    protected List<Object> makeRows(List<OfflineAssetObject> items) {
        List<Object> rows = new ArrayList<>();
        for (OfflineAssetObject item : items) {
            // An item with a null series URI gives false here instead of failing.
            if (getRootObject().getUri().equals(item.getSeriesUri())) {
                rows.add(item);
            }
        }
        return rows;
    }

    @Override
    public boolean isRootFragment() {
        return false;
    }
}
