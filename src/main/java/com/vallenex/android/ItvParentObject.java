package com.vallenex.android;

import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.interfaces.CommonInfo;

import java.util.List;

/**
 * A category of the content server: its items, loaded page by page from its address.
 */
public class ItvParentObject {

    private static final int PAGE_SIZE = 50;

    private final PagerPromise<List<CommonInfo>> mPagingPromise;

    public ItvParentObject(final ItvEdgeManager edge, final String uri) {
        mPagingPromise = new PagerPromise<>(edge.getNetwork(), PAGE_SIZE, new PagerPromise.PageLoader<List<CommonInfo>>() {
            @Override
            public List<CommonInfo> load(int offset, int count) throws Exception {
                return edge.getChildren(uri, offset, count);
            }
        });
    }

    /**
     * The items loaded so far.
     */
    public PagerPromise<List<CommonInfo>> getPagingPromise() {
        return mPagingPromise;
    }
}
