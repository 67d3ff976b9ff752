package com.vallenex.android;

import com.vallenex.android.utils.async.Pipeline;
import com.vallenex.android.utils.async.Promise;

import java.util.ArrayList;
import java.util.List;

/**
 * A promise of a list loaded page by page. Its result is every item loaded so far: the first run
 * loads the first page, {@link #itemHit} near the end of the list loads the next one, and each
 * page finishes the promise again (recurring subscribers get every one). Forgetting the result
 * or {@link #refresh} starts again from the first page.
 */
public class PagerPromise<T extends List<?>> extends Promise<T> {

    /**
     * Loads up to {@code count} items starting at {@code offset}.
     */
    public interface PageLoader<T> {
        T load(int offset, int count) throws Exception;
    }

    /** How close to the end of the loaded items a hit must be to load the next page. */
    private static final int PREFETCH_DISTANCE = 5;

    private final int pageSize;
    private final PageLoader<T> loader;
    private T loaded;
    private boolean complete;
    /** Changed on every reset, so a page from before it is dropped. */
    private int generation;

    public PagerPromise(Pipeline pipeline, int pageSize, PageLoader<T> loader) {
        super(pipeline);
        this.pageSize = pageSize;
        this.loader = loader;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Promise<T> call() throws Exception {
        T before;
        int thisGeneration;
        synchronized (this) {
            before = loaded;
            thisGeneration = generation;
        }
        T page = loader.load(before == null ? 0 : before.size(), pageSize);
        List<Object> merged = new ArrayList<>();
        if (before != null) {
            merged.addAll(before);
        }
        merged.addAll(page);
        synchronized (this) {
            if (thisGeneration == generation) {
                loaded = (T) merged;
                complete = page.size() < pageSize;
            }
        }
        return forValue((T) merged);
    }

    /**
     * Tells that the item at {@code position} is shown: near the end of the loaded items, with
     * no page loading and more to come, the next page is loaded.
     */
    public void itemHit(int position) {
        synchronized (this) {
            if (complete || loaded == null || position < loaded.size() - PREFETCH_DISTANCE) {
                return;
            }
        }
        if (isFinished()) {
            super.forgetResult(Amnesia.FULL);
            poke();
        }
    }

    /**
     * Drops the loaded pages and loads the first page again with {@code priority}.
     */
    public void refresh(Pipeline.Priority priority) {
        forgetResult(Amnesia.FULL);
        poke(priority);
    }

    @Override
    public void forgetResult(Amnesia amnesia) {
        if (amnesia == Amnesia.FULL) {
            synchronized (this) {
                loaded = null;
                complete = false;
                generation++;
            }
        }
        super.forgetResult(amnesia);
    }
}
