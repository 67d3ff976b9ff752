package com.vallenex.android.utils.async;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.vallenex.android.utils.Functions;
import com.vallenex.android.utils.ItvLog;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A lazy, resettable result.
 * <ul>
 * <li>A promise made with work (a pipeline or a {@link Callable}) is idle until someone subscribes
 * or pokes it; then the work runs once and its result is kept.</li>
 * <li>A promise from {@link #forLater()} has no work; it finishes when {@link #resolve} hands it
 * another promise and that one finishes.</li>
 * <li>Late subscribers get the kept result. {@link #forgetResult} drops it (and stops a run), so
 * the next subscriber starts a new run or the next {@link #resolve} is taken.</li>
 * <li>{@link #cancel()} stops a run: the worker is interrupted and its result dropped; the promise
 * is idle again and its subscribers wait for the next run.</li>
 * <li>Plain callbacks are called on a thread that finishes the promise, results in the order they
 * came; {@link UICallback}s on the main thread.</li>
 * </ul>
 */
public class Promise<T> implements Future<T> {
    private static final String TAG = "Promise";

    /**
     * The main-thread handler that UI callbacks are posted to.
     */
    public static final Handler HANDLER = new Handler(Looper.getMainLooper());

    /**
     * Passes the result on unchanged, for {@link #then(Functions.F1, Promise)}.
     */
    @SuppressWarnings("rawtypes")
    public static final Functions.F1 IDENTITY_TRANSFORMER = new Functions.F1() {
        @Override
        public Object apply(Object argument) {
            return argument;
        }
    };

    /**
     * What {@link #forgetResult} forgets.
     */
    public enum Amnesia {
        /** The result, whatever it is, and any run in progress. */
        FULL,
        /** Only a failed result. */
        FAILURES_ONLY
    }

    private static final int IDLE = 0;
    private static final int RUNNING = 1;
    private static final int FINISHED = 2;

    private final boolean hasWork;
    private final Pipeline pipeline;
    private final Callable<Promise<T>> work;
    private final List<Callback<T>> subscribers = new ArrayList<>();
    private final List<Callback<T>> recurring = new ArrayList<>();
    private final ArrayDeque<Runnable> deliveries = new ArrayDeque<>();
    private boolean delivering;
    private int state = IDLE;
    /** Number of the current run; results of earlier runs are dropped. */
    private int run;
    private T value;
    private Exception error;
    private Future<?> task;
    private Promise<T> source;
    private Callback<T> sourceCallback;
    private Pipeline.Priority priority = Pipeline.Priority.NORMAL;
    private boolean cancelled;
    private Object tag;
    /** Set on a promise made only for one run of its owner (see forLaterOf). */
    private Promise<?> owner;

    /**
     * A promise without work, finished only through {@link #resolve}.
     */
    protected Promise() {
        this(false, null, null);
    }

    /**
     * A promise whose {@link #call()} runs on {@code pipeline}, or on the subscribing thread if
     * {@code pipeline} is null.
     */
    protected Promise(Pipeline pipeline) {
        this(true, pipeline, null);
    }

    /**
     * A promise that runs {@code work} on {@code pipeline} (or on the subscribing thread if null)
     * and then takes the result of the promise it returns (null means a null value).
     */
    public Promise(Pipeline pipeline, Callable<Promise<T>> work) {
        this(true, pipeline, work);
    }

    private Promise(boolean hasWork, Pipeline pipeline, Callable<Promise<T>> work) {
        this.hasWork = hasWork;
        this.pipeline = pipeline;
        this.work = work;
    }

    Promise(T value, Exception error) {
        this(false, null, null);
        this.state = FINISHED;
        this.value = value;
        this.error = error;
    }

    public static <T> Promise<T> forValue(T value) {
        return new Present<>(value);
    }

    public static <T> Promise<T> forError(Exception error) {
        return new Promise<>(null, error);
    }

    public static <T> Promise<T> forLater() {
        return new Promise<>();
    }

    /**
     * The work of one run. Returns the promise whose result becomes this one's; null means a null
     * value.
     */
    protected Promise<T> call() throws Exception {
        return work.call();
    }

    // ----------------------------------------------------------------------------------------
    // Subscribing

    /**
     * Calls {@code callback} once with the result; starts the run if this promise is idle.
     */
    public void subscribe(Callback<T> callback) {
        subscribe(callback, Pipeline.Priority.NORMAL);
    }

    /**
     * Like {@link #subscribe(Callback)}; a run started now is queued with {@code priority}.
     */
    public void subscribe(Callback<T> callback, Pipeline.Priority priority) {
        add(callback, false, priority);
    }

    /**
     * Calls {@code callback} with the current result if there is one, and again with every later
     * result, until it is unsubscribed; starts the run if this promise is idle.
     */
    public void subscribeRecurring(Callback<T> callback) {
        add(callback, true, Pipeline.Priority.NORMAL);
    }

    private void add(Callback<T> callback, boolean isRecurring, Pipeline.Priority priority) {
        Runnable job = null;
        boolean finished;
        T v;
        Exception e;
        synchronized (this) {
            List<Callback<T>> list = isRecurring ? recurring : subscribers;
            finished = state == FINISHED;
            v = value;
            e = error;
            if (isRecurring || !finished) {
                if (!list.contains(callback)) {
                    list.add(callback);
                }
            }
            if (state == IDLE) {
                job = start(priority);
            }
        }
        if (finished) {
            deliver(callback, v, e);
        }
        if (job != null) {
            job.run();
        }
    }

    /**
     * Removes {@code subscriber}: either a callback, or the Activity or Fragment whose
     * {@link UICallback}s are removed. Deliveries already posted to them are dropped.
     */
    public void unsubscribe(Object subscriber) {
        List<UICallback<?>> removed = new ArrayList<>();
        synchronized (this) {
            removeFrom(subscribers, subscriber, removed);
            removeFrom(recurring, subscriber, removed);
        }
        for (UICallback<?> callback : removed) {
            callback.dropDeliveries(this);
        }
    }

    private static <T> void removeFrom(List<Callback<T>> list, Object subscriber, List<UICallback<?>> removed) {
        for (Iterator<Callback<T>> it = list.iterator(); it.hasNext(); ) {
            Callback<T> callback = it.next();
            boolean owned = callback instanceof UICallback
                    && ((UICallback<T>) callback).fragile.getOwner() == subscriber;
            if (callback == subscriber || owned) {
                it.remove();
                if (callback instanceof UICallback) {
                    removed.add((UICallback<?>) callback);
                }
            }
        }
    }

    // ----------------------------------------------------------------------------------------
    // Running

    /**
     * Starts the run if this promise is idle, without subscribing.
     */
    public void poke() {
        poke(Pipeline.Priority.NORMAL);
    }

    protected void poke(Pipeline.Priority priority) {
        Runnable job = null;
        synchronized (this) {
            if (state == IDLE) {
                job = start(priority);
            }
        }
        if (job != null) {
            job.run();
        }
    }

    /**
     * Under the lock: marks a new run. Returns the work to run on the calling thread after the
     * lock is released, or null (no work, or queued on the pipeline).
     */
    private Runnable start(Pipeline.Priority priority) {
        state = RUNNING;
        cancelled = false;
        if (!hasWork) {
            // waits for resolve()
            return null;
        }
        if (priority.compareTo(this.priority) > 0) {
            this.priority = priority;
        }
        final int thisRun = ++run;
        Runnable job = new Runnable() {
            @Override
            public void run() {
                execute(thisRun);
            }
        };
        if (pipeline == null) {
            return job;
        }
        task = pipeline.submit(job, this.priority);
        return null;
    }

    private void execute(int thisRun) {
        Promise<T> next;
        try {
            next = call();
        } catch (Exception e) {
            settle(thisRun, null, e);
            return;
        }
        follow(thisRun, next);
    }

    /**
     * Finishes this promise with the result of {@code promise} (whose run starts if idle). A
     * finished promise ignores this until its result is forgotten; a running one drops its run.
     */
    public void resolve(Promise<T> promise) {
        int thisRun;
        Promise<T> oldSource;
        Callback<T> oldCallback;
        synchronized (this) {
            if (state == FINISHED) {
                ItvLog.w(TAG, "resolve() ignored, already finished: " + this);
                return;
            }
            oldSource = source;
            oldCallback = sourceCallback;
            stop();
            state = RUNNING;
            cancelled = false;
            thisRun = ++run;
        }
        release(oldSource, oldCallback);
        follow(thisRun, promise);
    }

    private void follow(final int thisRun, Promise<T> next) {
        if (next == null) {
            settle(thisRun, null, null);
            return;
        }
        Callback<T> callback = new Callback<T>() {
            @Override
            public void onResult(T result, Exception failure) {
                settle(thisRun, result, failure);
            }
        };
        synchronized (this) {
            if (thisRun != run || state != RUNNING) {
                return;
            }
            source = next;
            sourceCallback = callback;
        }
        next.subscribe(callback, priority);
    }

    private void settle(int thisRun, final T result, final Exception failure) {
        synchronized (this) {
            if (thisRun != run || state != RUNNING) {
                return;
            }
            state = FINISHED;
            value = result;
            error = failure;
            task = null;
            source = null;
            sourceCallback = null;
            priority = Pipeline.Priority.NORMAL;
            // recurring subscribers (e.g. the rows a screen fills page by page) hear of a result
            // before the one-shot ones (e.g. a group waiting for those pages)
            final List<Callback<T>> once = new ArrayList<>(recurring);
            once.addAll(subscribers);
            subscribers.clear();
            deliveries.add(new Runnable() {
                @Override
                public void run() {
                    for (Callback<T> callback : once) {
                        deliver(callback, result, failure);
                    }
                }
            });
            notifyAll();
        }
        drain();
    }

    /**
     * Hands out results in the order the runs finished: one thread at a time delivers, and a
     * result finished meanwhile on another thread waits for it.
     */
    private void drain() {
        synchronized (this) {
            if (delivering) {
                return;
            }
            delivering = true;
        }
        while (true) {
            Runnable next;
            synchronized (this) {
                next = deliveries.poll();
                if (next == null) {
                    delivering = false;
                    return;
                }
            }
            next.run();
        }
    }

    private void deliver(Callback<T> callback, T result, Exception failure) {
        if (callback instanceof UICallback) {
            ((UICallback<T>) callback).post(this, result, failure);
            return;
        }
        try {
            callback.onResult(result, failure);
        } catch (RuntimeException e) {
            ItvLog.e(TAG, "Callback of " + this + " failed", e);
        }
    }

    /**
     * Outside the lock, after stop(): detaches from the promise the dropped run waited on, and
     * cancels it if it was made for that run only.
     */
    private void release(Promise<T> oldSource, Callback<T> oldCallback) {
        if (oldSource == null) {
            return;
        }
        oldSource.unsubscribe(oldCallback);
        if (oldSource.owner == this) {
            oldSource.cancel();
        }
    }

    /**
     * Under the lock: drops the current run (a queued or running worker is interrupted). The
     * caller then releases the old source.
     */
    private void stop() {
        run++;
        if (task != null) {
            task.cancel(true);
            task = null;
        }
        source = null;
        sourceCallback = null;
    }

    /**
     * Stops a run in progress and drops its result; the promise is idle again and keeps its
     * subscribers. A finished or idle promise is left as it is.
     */
    public void cancel() {
        cancel(true);
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        Promise<T> oldSource;
        Callback<T> oldCallback;
        synchronized (this) {
            if (state != RUNNING) {
                return false;
            }
            oldSource = source;
            oldCallback = sourceCallback;
            stop();
            state = IDLE;
            cancelled = true;
            notifyAll();
        }
        release(oldSource, oldCallback);
        return true;
    }

    /**
     * FULL drops the result and stops a run in progress; FAILURES_ONLY drops only a failure.
     * Afterwards the promise is idle: the next subscriber or poke runs it again, and a promise
     * without work takes the next {@link #resolve}.
     */
    public void forgetResult(Amnesia amnesia) {
        Promise<T> oldSource = null;
        Callback<T> oldCallback = null;
        synchronized (this) {
            if (amnesia == Amnesia.FAILURES_ONLY) {
                if (state != FINISHED || error == null) {
                    return;
                }
            } else if (state == RUNNING) {
                oldSource = source;
                oldCallback = sourceCallback;
                stop();
            }
            state = IDLE;
            value = null;
            error = null;
        }
        release(oldSource, oldCallback);
    }

    public synchronized boolean isRunning() {
        return state == RUNNING;
    }

    public synchronized boolean isFinished() {
        return state == FINISHED;
    }

    @Override
    public boolean isDone() {
        return isFinished();
    }

    @Override
    public synchronized boolean isCancelled() {
        return cancelled && state == IDLE;
    }

    /**
     * Blocks until the result is there, starting the run if idle. Not for the main thread when
     * the result needs it.
     */
    @Override
    public T get() throws InterruptedException, ExecutionException {
        try {
            return get(0, null);
        } catch (TimeoutException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        poke();
        long deadline = unit == null ? 0 : System.currentTimeMillis() + unit.toMillis(timeout);
        synchronized (this) {
            while (state != FINISHED) {
                if (cancelled && state == IDLE) {
                    throw new CancellationException(String.valueOf(this));
                }
                if (unit == null) {
                    wait();
                } else {
                    long left = deadline - System.currentTimeMillis();
                    if (left <= 0) {
                        throw new TimeoutException(String.valueOf(this));
                    }
                    wait(left);
                }
            }
            if (error != null) {
                throw new ExecutionException(error);
            }
            return value;
        }
    }

    // ----------------------------------------------------------------------------------------
    // Chaining

    /**
     * A promise of what {@code next} makes of this one's value; a failure passes through.
     */
    public <R> Promise<R> also(final Result2Promise<T, R> next) {
        return new Promise<R>((Pipeline) null) {
            @Override
            protected Promise<R> call() {
                final Promise<R> later = forLaterOf(this);
                Promise.this.subscribe(new Callback<T>() {
                    @Override
                    public void onResult(T result, Exception failure) {
                        if (later.isCancelled()) {
                            return;
                        }
                        if (failure != null) {
                            later.resolve(Promise.<R>forError(failure));
                            return;
                        }
                        try {
                            later.resolve(next.forResult(result));
                        } catch (Exception e) {
                            later.resolve(Promise.<R>forError(e));
                        }
                    }
                });
                return later;
            }
        };
    }

    /**
     * A promise of {@code transform} applied to this one's value on {@code pipeline}.
     */
    public <R> Promise<R> then(final Pipeline pipeline, final Functions.F1<T, R> transform) {
        return also(new Result2Promise<T, R>() {
            @Override
            public Promise<R> forResult(final T result) {
                return pipeline.makePromise(new Callable<Promise<R>>() {
                    @Override
                    public Promise<R> call() {
                        return forValue(transform.apply(result));
                    }
                });
            }
        });
    }

    /**
     * A promise of {@code transform} applied to this one's value; if this one fails (or the
     * transform throws), the result of {@code fallback} instead.
     */
    public <R> Promise<R> then(final Functions.F1<T, R> transform, final Promise<R> fallback) {
        return new Promise<R>((Pipeline) null) {
            @Override
            protected Promise<R> call() {
                final Promise<R> later = forLaterOf(this);
                Promise.this.subscribe(new Callback<T>() {
                    @Override
                    public void onResult(T result, Exception failure) {
                        if (later.isCancelled()) {
                            return;
                        }
                        if (failure == null) {
                            try {
                                later.resolve(forValue(transform.apply(result)));
                                return;
                            } catch (RuntimeException e) {
                                ItvLog.w(TAG, "then(): transform failed, using fallback", e);
                            }
                        }
                        later.resolve(fallback);
                    }
                });
                return later;
            }
        };
    }

    /**
     * A promise resolved by {@code owner}'s run alone: stopping that run cancels it.
     */
    static <R> Promise<R> forLaterOf(Promise<R> owner) {
        Promise<R> later = new Promise<>();
        later.owner = owner;
        return later;
    }

    // ----------------------------------------------------------------------------------------

    public synchronized void setTag(Object tag) {
        this.tag = tag;
    }

    public synchronized Object getTag() {
        return tag;
    }

    @Override
    public String toString() {
        return "Promise[" + (tag != null ? tag : Integer.toHexString(hashCode())) + "]";
    }

    // ----------------------------------------------------------------------------------------
    // Nested types

    /**
     * Receives a result: a value, or a failure (then value is null).
     */
    public interface Callback<T> {
        void onResult(T value, Exception error);
    }

    /**
     * A callback split into arrival and failure; called on a thread that finishes the promise.
     */
    public abstract static class AbstractCallback<T> implements Callback<T> {
        @Override
        public void onResult(T value, Exception error) {
            if (error != null) {
                onError(error);
            } else {
                onArrival(value);
            }
        }

        protected abstract void onArrival(T result);

        protected abstract void onError(Exception error);
    }

    /**
     * A callback run on the main thread, and only while its Activity is not finishing or its
     * Fragment is attached. Unsubscribing it drops deliveries already posted.
     */
    public abstract static class UICallback<T> extends AbstractCallback<T> {
        private final Fragile fragile;
        private final List<Delivery> pending = new ArrayList<>();

        public UICallback(Activity activity) {
            this(Fragile.from(activity));
        }

        public UICallback(Fragment fragment) {
            this(Fragile.from(fragment));
        }

        public UICallback(Fragile fragile) {
            this.fragile = fragile;
        }

        protected Context getContext() {
            return fragile.getContext();
        }

        void post(Promise<?> promise, T value, Exception error) {
            Delivery delivery = new Delivery(promise, value, error);
            synchronized (pending) {
                pending.add(delivery);
            }
            HANDLER.post(delivery);
        }

        void dropDeliveries(Promise<?> promise) {
            synchronized (pending) {
                for (Iterator<Delivery> it = pending.iterator(); it.hasNext(); ) {
                    Delivery delivery = it.next();
                    if (delivery.promise == promise) {
                        HANDLER.removeCallbacks(delivery);
                        it.remove();
                    }
                }
            }
        }

        private final class Delivery implements Runnable {
            final Promise<?> promise;
            final T value;
            final Exception error;

            Delivery(Promise<?> promise, T value, Exception error) {
                this.promise = promise;
                this.value = value;
                this.error = error;
            }

            @Override
            public void run() {
                synchronized (pending) {
                    if (!pending.remove(this)) {
                        return;
                    }
                }
                if (!fragile.isAlive()) {
                    ItvLog.d(TAG, "Skipped a result of " + promise + ", its screen is gone");
                    return;
                }
                onResult(value, error);
            }
        }
    }

    /**
     * The screen (Activity or Fragment) that UI callbacks belong to.
     */
    public static final class Fragile {
        private final Activity activity;
        private final Fragment fragment;

        private Fragile(Activity activity, Fragment fragment) {
            this.activity = activity;
            this.fragment = fragment;
        }

        public static Fragile from(Activity activity) {
            return new Fragile(activity, null);
        }

        public static Fragile from(Fragment fragment) {
            return new Fragile(null, fragment);
        }

        Object getOwner() {
            return activity != null ? activity : fragment;
        }

        Context getContext() {
            return activity != null ? activity : fragment.getContext();
        }

        boolean isAlive() {
            Activity a = activity != null ? activity : fragment.getActivity();
            if (fragment != null && (!fragment.isAdded() || fragment.isDetached())) {
                return false;
            }
            return a != null && !a.isFinishing() && !a.isDestroyed();
        }
    }

    /**
     * Promises a screen waits on. {@link #drop()} unsubscribes the screen's UI callbacks from all
     * of them (their runs go on).
     */
    public static class Holder {
        private final Fragile fragile;
        private final Set<Promise<?>> promises = new LinkedHashSet<>();

        public Holder(Fragile fragile) {
            this.fragile = fragile;
        }

        public Fragile getFragile() {
            return fragile;
        }

        public synchronized <P extends Promise<?>> P hold(P promise) {
            promises.add(promise);
            return promise;
        }

        public synchronized void remove(Promise<?> promise) {
            promises.remove(promise);
        }

        public void drop() {
            List<Promise<?>> dropped;
            synchronized (this) {
                dropped = new ArrayList<>(promises);
                promises.clear();
            }
            for (Promise<?> promise : dropped) {
                promise.unsubscribe(fragile.getOwner());
            }
        }
    }

    /**
     * A screen that holds the promises it waits on.
     */
    public interface Hopeful {
        <T, P extends Promise<T>> P hope(P promise);
    }

    /**
     * Makes the next promise of a chain from a value.
     */
    public interface Result2Promise<A, B> {
        Promise<B> forResult(A result) throws Exception;
    }
}
