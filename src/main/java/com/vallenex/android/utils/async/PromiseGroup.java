/*
 * Builds one promise from a list of promises and a combiner. call() returns a pending promise and
 * subscribes to every member. A counter shared by all the callbacks finds the last member to
 * finish, and that callback resolves the pending promise with combine(). combine() turns the
 * combiner's outcome into a promise: a thrown exception or a failed plain Future becomes an error.
 */
package com.vallenex.android.utils.async;

import com.vallenex.android.utils.Functions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A promise of many: when it runs, it waits for all its promises to finish (each starting if
 * idle), then hands them, finished, to a combiner and takes the combiner's result.
 */
public class PromiseGroup<R, T> extends Promise<R> {
    private final Functions.FN<Future<R>, Future<T>> combiner;
    private final List<Promise<T>> promises;

    public PromiseGroup(Functions.FN<Future<R>, Future<T>> combiner, List<? extends Promise<T>> promises) {
        super(null);
        this.combiner = combiner;
        // Copied, so later changes to the caller's list cannot change the count or the array the
        // combiner gets.
        this.promises = new ArrayList<>(promises);
    }

    @Override
    protected Promise<R> call() {
        final Promise<R> later = forLaterOf(this);
        // With no members no callback would ever fire, so the combiner runs at once on an empty
        // array.
        if (promises.isEmpty()) {
            later.resolve(combine());
            return later;
        }
        // Each finish counts, failed or not. With three members the count goes 3→2→1→0, and only
        // the callback that reaches 0 combines.
        final AtomicInteger left = new AtomicInteger(promises.size());
        for (Promise<T> promise : promises) {
            promise.subscribe(new Callback<T>() {
                @Override
                public void onResult(T value, Exception error) {
                    if (left.decrementAndGet() == 0 && !later.isCancelled()) {
                        later.resolve(combine());
                    }
                }
            });
        }
        return later;
    }

    @SuppressWarnings("unchecked")
    private Promise<R> combine() {
        Future<R> combined;
        try {
            combined = combiner.apply(promises.toArray(new Future[0]));
        } catch (RuntimeException e) {
            return forError(e);
        }
        // A promise result is handed on as it is rather than waited on here.
        if (combined instanceof Promise) {
            return (Promise<R>) combined;
        }
        try {
            // A plain Future is waited on, on whichever thread ran the last callback.
            return forValue(combined.get());
        } catch (ExecutionException e) {
            // Unwraps the failure so the group fails with the combiner's own exception; an Error
            // cause stays wrapped.
            return forError(e.getCause() instanceof Exception ? (Exception) e.getCause() : e);
        } catch (InterruptedException e) {
            return forError(e);
        }
    }
}
