/*
 * Exercises Promise and PagerPromise on a Pipeline: work that starts only on subscription, results
 * cached for later subscribers, the two forgetResult modes, cancel, UI callbacks posted to the
 * main looper for live activities, errors passing through also chains, and paging triggered by
 * item hits. Recorder captures outcomes from any thread behind a latch, and
 * SyncAdapter.valueForPromise reads values directly where no thread matters.
 */
package com.vallenex.android.utils.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.vallenex.android.PagerPromise;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class PromiseTest {
    private final Pipeline pipeline = new Pipeline("test", 2);

    /** Records what arrives, on any thread, and lets the test wait for it. */
    private static class Recorder<T> extends Promise.AbstractCallback<T> {
        /**
         * Keeps every outcome, while the latch opens on the first one only.
         */
        final List<Object> results = new ArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);

        /**
         * Synchronized because results arrive on pipeline threads while await reads them on the
         * test thread.
         */
        @Override
        protected synchronized void onArrival(T result) {
            results.add(result);
            done.countDown();
        }

        @Override
        protected synchronized void onError(Exception error) {
            results.add(error);
            done.countDown();
        }

        /**
         * Waits at most 5 seconds and returns the first outcome, which is either a value or an
         * Exception, so callers compare with assertEquals or instanceof.
         */
        Object await() throws InterruptedException {
            assertTrue("no result", done.await(5, TimeUnit.SECONDS));
            synchronized (this) {
                return results.get(0);
            }
        }
    }

    @Test
    public void lateSubscriberGetsTheResultWithoutAnotherRun() throws Exception {
        final AtomicInteger runs = new AtomicInteger();
        Promise<String> promise = pipeline.makePromise(new Callable<Promise<String>>() {
            @Override
            public Promise<String> call() {
                runs.incrementAndGet();
                return Promise.forValue("home");
            }
        });
        // Nothing runs until someone subscribes.
        assertFalse(promise.isRunning());

        Recorder<String> first = new Recorder<>();
        promise.subscribe(first);
        assertEquals("home", first.await());

        Recorder<String> late = new Recorder<>();
        promise.subscribe(late);
        assertEquals("home", late.await());
        // One run in total proves the late subscriber got the cached result.
        assertEquals(1, runs.get());
    }

    @Test
    public void forgetResultMakesTheLaterPromiseResolvableAgain() throws Exception {
        Promise<String> login = Promise.forLater();
        login.resolve(Promise.forValue("first"));
        // A finished promise ignores further resolve calls, so the value stays first.
        login.resolve(Promise.forValue("ignored while finished"));
        assertEquals("first", SyncAdapter.valueForPromise(login));

        // FULL drops the result and unfinishes the promise, so the next resolve is accepted.
        login.forgetResult(Promise.Amnesia.FULL);
        assertFalse(login.isFinished());
        login.resolve(Promise.forValue("second"));

        assertEquals("second", SyncAdapter.valueForPromise(login));
    }

    @Test
    public void forgettingFailuresOnlyKeepsAValueButRunsAgainAfterAFailure() throws Exception {
        final AtomicInteger runs = new AtomicInteger();
        Promise<Integer> token = pipeline.makePromise(new Callable<Promise<Integer>>() {
            @Override
            public Promise<Integer> call() {
                // The first run yields an error; later runs yield the run count, so the second run
                // gives 2.
                return runs.incrementAndGet() == 1
                        ? Promise.<Integer>forError(new IllegalStateException("expired"))
                        : Promise.forValue(runs.get());
            }
        });
        // The anonymous subclass subscribes itself in its initializer.
        assertTrue(new Recorder<Integer>() {{ token.subscribe(this); }}.await() instanceof IllegalStateException);

        // After a failure, FAILURES_ONLY clears it and the next read runs the work again, giving
        // 2.
        token.forgetResult(Promise.Amnesia.FAILURES_ONLY);
        assertEquals(2, (int) SyncAdapter.valueForPromise(token));

        // After a success, FAILURES_ONLY keeps the value: the promise stays finished and reading
        // again gives 2 without a third run.
        token.forgetResult(Promise.Amnesia.FAILURES_ONLY);
        assertTrue(token.isFinished());
        assertEquals(2, (int) SyncAdapter.valueForPromise(token));
    }

    @Test
    public void cancelInterruptsTheRunAndDropsItsResult() throws Exception {
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch interrupted = new CountDownLatch(1);
        Promise<String> promise = pipeline.makePromise(new Callable<Promise<String>>() {
            @Override
            public Promise<String> call() throws Exception {
                // The started latch makes sure cancel arrives while the work is sleeping.
                started.countDown();
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    // Counting the interrupt lets the test check that cancel reached the worker
                    // thread; the value returned afterwards must not reach subscribers.
                    interrupted.countDown();
                }
                return Promise.forValue("too late");
            }
        });
        Recorder<String> recorder = new Recorder<>();
        promise.subscribe(recorder);
        assertTrue(started.await(5, TimeUnit.SECONDS));

        promise.cancel();

        assertTrue(interrupted.await(5, TimeUnit.SECONDS));
        assertFalse(promise.isRunning());
        // A 200 ms window in which the recorder must hear nothing.
        assertFalse(recorder.done.await(200, TimeUnit.MILLISECONDS));
        assertFalse(promise.isFinished());
    }

    @Test
    public void uiCallbackRunsOnTheMainThreadForALiveActivityOnly() throws Exception {
        Activity live = Robolectric.buildActivity(Activity.class).setup().get();
        Activity finishing = Robolectric.buildActivity(Activity.class).setup().get();
        // The finishing activity's callback is expected to be skipped.
        finishing.finish();
        final AtomicReference<Thread> arrivedOn = new AtomicReference<>();
        final List<String> skipped = new ArrayList<>();
        // the run ends once all three have subscribed, so each hears of it in the order it came
        final CountDownLatch subscribed = new CountDownLatch(1);
        Promise<String> promise = pipeline.makePromise(new Callable<Promise<String>>() {
            @Override
            public Promise<String> call() throws InterruptedException {
                // Blocks the run until all three subscribers are attached.
                subscribed.await();
                return Promise.forValue("channels");
            }
        });

        promise.subscribe(new Promise.UICallback<String>(live) {
            @Override
            protected void onArrival(String result) {
                arrivedOn.set(Thread.currentThread());
            }

            @Override
            protected void onError(Exception error) {
            }
        });
        promise.subscribe(new Promise.UICallback<String>(finishing) {
            @Override
            protected void onArrival(String result) {
                skipped.add(result);
            }

            @Override
            protected void onError(Exception error) {
            }
        });
        Recorder<String> worker = new Recorder<>();
        promise.subscribe(worker);
        subscribed.countDown();
        worker.await();
        // The worker recorder already has the value, but the UI callback has not run, because it
        // is posted to the main looper, which Robolectric holds until idled.
        assertNull(arrivedOn.get());

        shadowOf(Looper.getMainLooper()).idle();

        assertSame(Looper.getMainLooper().getThread(), arrivedOn.get());
        assertTrue(skipped.isEmpty());
    }

    @Test
    public void failureOfTheWorkReachesOnErrorThroughAChain() throws Exception {
        final IllegalStateException failure = new IllegalStateException("no network");
        // The callable throws, so the also step never runs and the same exception instance reaches
        // the subscriber.
        Promise<Integer> length = pipeline.makePromise(new Callable<Promise<String>>() {
            @Override
            public Promise<String> call() {
                throw failure;
            }
        }).also(new Promise.Result2Promise<String, Integer>() {
            @Override
            public Promise<Integer> forResult(String result) {
                return Promise.forValue(result.length());
            }
        });
        Recorder<Integer> recorder = new Recorder<>();

        length.subscribe(recorder);

        assertSame(failure, recorder.await());
    }

    @Test
    public void pagerLoadsTheNextPageWhenAnItemNearTheEndIsHit() throws Exception {
        final List<Integer> all = Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11);
        // Page size 8; the loader clamps to the end of the list, so offset 8 with count 8 yields
        // items 8 to 11, four items, 12 in total.
        PagerPromise<List<Integer>> pager = new PagerPromise<>(pipeline, 8, new PagerPromise.PageLoader<List<Integer>>() {
            @Override
            public List<Integer> load(int offset, int count) {
                return all.subList(offset, Math.min(all.size(), offset + count));
            }
        });
        final List<Integer> sizes = new ArrayList<>();
        final CountDownLatch twoPages = new CountDownLatch(2);
        pager.subscribeRecurring(new Promise.AbstractCallback<List<Integer>>() {
            @Override
            protected void onArrival(List<Integer> result) {
                sizes.add(result.size());
                twoPages.countDown();
            }

            @Override
            protected void onError(Exception error) {
            }
        });
        // The first load returns only the first page of 8.
        assertEquals(8, SyncAdapter.valueForPromise(pager).size());

        pager.itemHit(2);
        // Hitting item 2 leaves the promise finished, so no new page is requested.
        assertTrue(pager.isFinished());
        // Hitting item 6 of 8 does request the next page.
        pager.itemHit(6);

        assertTrue(twoPages.await(5, TimeUnit.SECONDS));
        // The recurring subscriber receives the accumulated list each time: 8 items, then 12.
        assertEquals(Arrays.asList(8, 12), sizes);
        assertEquals(all, SyncAdapter.valueForPromise(pager));
    }
}
