package com.vallenex.android;

import com.vallenex.android.interfaces.CommonInfo;

/**
 * Told on the main thread when a data manager's item was updated, or failed to.
 */
public interface DataUpdateListener {

    void onDataManagerUpdate(AbsDataManager dataManager, CommonInfo item, Exception exception);
}
