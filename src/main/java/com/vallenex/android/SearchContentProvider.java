package com.vallenex.android;

import androidx.core.util.Pair;

import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.utils.Functions;
import com.vallenex.android.utils.async.Present;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.android.utils.async.PromiseGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Search results as one list, for voice search and other searches outside the search screen.
 */
public final class SearchContentProvider {

    private SearchContentProvider() {
    }

    /**
     * The first results of the logged-in session's search for text, of the content type (GENERIC
     * for all): up to limit items, tree after tree in the configuration's order. With
     * includeFallbacks the items of the trees that are not searched (their search stripes) are
     * included too. The promise fails when a tree's results fail.
     */
    public static Promise<Pair<ManagerHolder, List<CommonInfo>>> search(final String text, final int limit,
                                                                         final boolean includeFallbacks, final ItvObjectType type) {
        return ItvSession.getInstance().home().also(new Promise.Result2Promise<ManagerHolder, Pair<ManagerHolder, List<CommonInfo>>>() {
            @Override
            public Promise<Pair<ManagerHolder, List<CommonInfo>>> forResult(final ManagerHolder holder) {
                List<PagerPromise<List<CommonInfo>>> pagers = new ArrayList<>();
                for (ItvParentObject searchable : holder.search.getSearchables(text, null, type)) {
                    if (searchable.getRoot().isSearchable()) {
                        pagers.add(searchable.getPagingPromise());
                    } else if (includeFallbacks) {
                        Stripe stripe = Stripe.parseStripe(searchable.getRoot().searchStripeObject.jsonStripe, ItvSession.getInstance(), null);
                        if (stripe != null) {
                            pagers.add(stripe.category.getPagingPromise());
                        }
                    }
                }
                return new PromiseGroup<>(new Functions.FN<Future<Pair<ManagerHolder, List<CommonInfo>>>, Future<List<CommonInfo>>>() {
                    @Override
                    public Future<Pair<ManagerHolder, List<CommonInfo>>> apply(Future<List<CommonInfo>>[] results) {
                        List<CommonInfo> found = new ArrayList<>();
                        for (Future<List<CommonInfo>> result : results) {
                            List<CommonInfo> items;
                            try {
                                items = result.get();
                            } catch (ExecutionException e) {
                                return Promise.forError(e.getCause() instanceof Exception ? (Exception) e.getCause() : e);
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                                return Promise.forError(e);
                            }
                            for (CommonInfo item : items) {
                                if (found.size() < limit) {
                                    found.add(item);
                                }
                            }
                        }
                        return new Present<>(new Pair<>(holder, found));
                    }
                }, pagers);
            }
        });
    }
}
