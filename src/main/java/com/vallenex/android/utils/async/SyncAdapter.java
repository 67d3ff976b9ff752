package com.vallenex.android.utils.async;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

/**
 * Waits for promises on the calling thread, which must not be the thread the promise needs.
 */
public final class SyncAdapter {

    private SyncAdapter() {
    }

    /**
     * Starts {@code promise} if idle, blocks until it finishes and returns its value; its failure
     * comes as the cause of an ExecutionException.
     */
    public static <T> T valueForPromise(Promise<T> promise) throws InterruptedException, ExecutionException, TimeoutException {
        return promise.get();
    }

    /**
     * As {@link #valueForPromise}, but throws the promise's own failure.
     */
    public static <T> T valueOrCause(Promise<T> promise) throws Exception {
        try {
            return promise.get();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof Exception) {
                throw (Exception) cause;
            }
            throw e;
        }
    }
}
