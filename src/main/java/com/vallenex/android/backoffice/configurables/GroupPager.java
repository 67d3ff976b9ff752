/*
 * Combines the first-page loads of several stripes into one promise that resolves to the stripes
 * worth showing. makePromise builds a Combiner, which copies the stripes and lists each category's
 * paging promise in that same order. GroupPagerPromise hands both the Combiner and that list to
 * PromiseGroup. When the Combiner is applied, it pairs each loaded future with the stripe at the
 * same index and can drop the empty ones.
 */
package com.vallenex.android.backoffice.configurables;

import com.vallenex.android.PagerPromise;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.utils.Functions;
import com.vallenex.android.utils.async.Present;
import com.vallenex.android.utils.async.PromiseGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Waits for the first items of a group of stripes, such as the results of a search.
 */
public final class GroupPager {

    private GroupPager() {
    }

    /**
     * Filtering is off by default, so unless setFilterEmptyEnabled(true) is called, every stripe
     * is returned.
     */
    public static GroupPagerPromise makePromise(List<Stripe> stripes) {
        return new GroupPagerPromise(new Combiner(stripes));
    }

    /**
     * The stripes, in order, once each one's category has its first items: all of them, or with
     * {@link #setFilterEmptyEnabled} only those with items. A category that failed to load counts
     * as empty.
     */
    public static class GroupPagerPromise extends PromiseGroup<List<Stripe>, List<CommonInfo>> {

        private final Combiner combiner;

        private GroupPagerPromise(Combiner combiner) {
            super(combiner, combiner.pagers());
            this.combiner = combiner;
        }

        /**
         * Only has an effect when set before the Combiner's apply runs, because apply reads the
         * flag at that point.
         */
        public void setFilterEmptyEnabled(boolean enabled) {
            combiner.filterEmpty = enabled;
        }
    }

    private static final class Combiner implements Functions.FN<Future<List<Stripe>>, Future<List<CommonInfo>>> {
        private final List<Stripe> stripes;
        /**
         * Volatile so that a value set on one thread is seen by apply running on another.
         */
        volatile boolean filterEmpty;

        Combiner(List<Stripe> stripes) {
            // Copied so that later changes to the caller's list cannot shift the pairing between
            // stripes and loaded results.
            this.stripes = new ArrayList<>(stripes);
        }

        List<PagerPromise<List<CommonInfo>>> pagers() {
            List<PagerPromise<List<CommonInfo>>> pagers = new ArrayList<>();
            for (Stripe stripe : stripes) {
                pagers.add(stripe.category.getPagingPromise());
            }
            return pagers;
        }

        @Override
        public Future<List<Stripe>> apply(Future<List<CommonInfo>>[] loaded) {
            List<Stripe> shown = new ArrayList<>();
            for (int i = 0; i < loaded.length; i++) {
                if (!filterEmpty || !isEmpty(loaded[i])) {
                    shown.add(stripes.get(i));
                }
            }
            return new Present<>(shown);
        }

        private static boolean isEmpty(Future<List<CommonInfo>> items) {
            try {
                return items.get().isEmpty();
            } catch (ExecutionException e) {
                return true;
            } catch (InterruptedException e) {
                // Restores the interrupt flag that get() cleared, then treats the stripe as empty.
                Thread.currentThread().interrupt();
                return true;
            }
        }
    }
}
