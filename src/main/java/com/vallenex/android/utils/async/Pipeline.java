/*
 * Runs promise work on a fixed number of daemon threads. Jobs that wait in the queue are ordered
 * by priority first and then by a sequence number given at submission. Promises reach the pool
 * through makePromise and submit, and idle threads end after thirty seconds.
 */
package com.vallenex.android.utils.async;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A pool of worker threads running promise work; higher priorities are taken first, equal ones in
 * order of arrival.
 */
public class Pipeline {

    public enum Priority {
        NORMAL,
        CRITICAL
    }

    private static final long KEEP_ALIVE_SECONDS = 30;

    private final ThreadPoolExecutor executor;
    /**
     * Grows by one with each submission, so jobs of equal priority run first in, first out.
     */
    private final AtomicLong sequence = new AtomicLong();

    public Pipeline(final String name, int threads) {
        // The priority queue has no bound, so the pool never starts threads beyond the core count;
        // the core and maximum counts are therefore both threads.
        executor = new ThreadPoolExecutor(threads, threads, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS,
                new PriorityBlockingQueue<Runnable>(), new ThreadFactory() {
                    private final AtomicInteger count = new AtomicInteger();

                    @Override
                    public Thread newThread(Runnable runnable) {
                        Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
                        thread.setDaemon(true);
                        return thread;
                    }
                });
        // Lets core threads end after the keep-alive time as well, so an idle pipeline holds no
        // threads.
        executor.allowCoreThreadTimeOut(true);
    }

    /**
     * A promise that runs {@code work} here when first subscribed and takes the result of the
     * promise it returns.
     */
    public <T> Promise<T> makePromise(Callable<Promise<T>> work) {
        return new Promise<>(this, work);
    }

    Future<?> submit(Runnable job, Priority priority) {
        Job task = new Job(job, priority, sequence.getAndIncrement());
        // A waiting Job is sorted in the queue by its compareTo; the same Job is returned as the
        // Future that can cancel it.
        executor.execute(task);
        return task;
    }

    private static final class Job extends FutureTask<Void> implements Comparable<Job> {
        private final Priority priority;
        private final long order;

        Job(Runnable job, Priority priority, long order) {
            super(job, null);
            this.priority = priority;
            this.order = order;
        }

        @Override
        public int compareTo(Job other) {
            // The operands are swapped so that the later constant, CRITICAL, sorts first: with
            // this CRITICAL and other NORMAL the result is negative.
            int byPriority = other.priority.compareTo(priority);
            return byPriority != 0 ? byPriority : Long.compare(order, other.order);
        }
    }
}
