package com.vallenex.android.ppv;

/**
 * Pay-per-view terms.
 */
public final class Ppv {

    private Ppv() {
    }

    /**
     * Where an item stands with pay-per-view.
     */
    public enum PpvItemStatus {
        /** Not sold per view (or pay-per-view is off): it plays as any item. */
        PPV_ITEM_NOT_PPV,
        /** Sold per view and not bought yet. */
        PPV_ITEM_NEED_PURCHASE,
        /** Sold per view, watched in its free preview. */
        PPV_ITEM_IN_FREE_PREVIEW,
        /** Sold per view and bought. */
        PPV_ITEM_PURCHASED
    }
}
