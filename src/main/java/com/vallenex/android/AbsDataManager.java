package com.vallenex.android;

import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.android.utils.async.SyncAdapter;

import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Base of the data managers: they fetch items in full and tell the one registered
 * {@link DataUpdateListener} (the screen in front) when their data changes.
 */
public abstract class AbsDataManager {

    private static volatile DataUpdateListener sDataUpdateListener;

    /**
     * Registers the listener told of data updates; null removes it.
     */
    public static void setDataUpdateListener(DataUpdateListener listener) {
        sDataUpdateListener = listener;
    }

    /**
     * Tells the listener registered at delivery time, on the main thread, that {@code item} was
     * updated (or failed with {@code exception}).
     */
    protected void notifyDataUpdate(final CommonInfo item, final Exception exception) {
        Promise.HANDLER.post(new Runnable() {
            @Override
            public void run() {
                DataUpdateListener listener = sDataUpdateListener;
                if (listener != null) {
                    listener.onDataManagerUpdate(AbsDataManager.this, item, exception);
                }
            }
        });
    }

    /**
     * Returns {@code info} in full (its details), blocking; not for the main thread.
     */
    public abstract CommonInfo get(CommonInfo info) throws InstantiationException, EdgeCommException, IOException;

    /**
     * Fetches the item with {@code uri} from the server, blocking; not for the main thread.
     */
    public static CommonInfo get(String uri, ItvEdgeManager edgeManager) throws InstantiationException, EdgeCommException, IOException {
        ItvCommonObject target = new ItvCommonObject();
        target.setUri(uri);
        try {
            return (CommonInfo) SyncAdapter.valueOrCause(edgeManager.promiseGetInfo(target));
        } catch (InstantiationException | EdgeCommException | IOException | RuntimeException e) {
            throw e;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Interrupted while getting " + uri);
        } catch (Exception e) {
            throw new IOException("Can't get " + uri, e);
        }
    }
}
