package com.vallenex.android.interfaces;

import com.vallenex.android.ManagerHolder;
import com.vallenex.android.utils.async.Promise;

/**
 * An item whose full details are fetched on demand.
 */
public interface DetailsPromised {

    Promise<VideoDetails> getDetailsPromise(ManagerHolder holder);
}
