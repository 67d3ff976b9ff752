package com.vallenex.itvfusion.tv.yourtv.ondemand;

import androidx.leanback.widget.HeaderItem;

import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.itvfusion.tv.yourtv.CustomObjectAdapter;

/**
 * The on-demand storefront's rows. This program has no storefront screen; search shows its
 * superhero rows.
 */
public final class VodStorefrontFragment {

    private VodStorefrontFragment() {
    }

    /**
     * The row of a superhero stripe: large cards, drawn by SuperheroListRowPresenter.
     */
    public static class SuperheroSourcedListRow extends StripeSourcedListRow {
        public SuperheroSourcedListRow(HeaderItem header, CustomObjectAdapter adapter, Stripe stripe) {
            super(header, adapter, stripe);
        }
    }
}
