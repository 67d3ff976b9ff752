/*
 * Adds to SourcedListRow the Stripe the row was built for, so code that holds the row can get back
 * its stripe's configuration.
 */
package com.vallenex.itvfusion.tv.yourtv.ondemand;

import androidx.leanback.widget.HeaderItem;

import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.itvfusion.tv.yourtv.CustomObjectAdapter;
import com.vallenex.itvfusion.tv.yourtv.SourcedListRow;

/**
 * The row of a stripe: its category's items.
 */
public class StripeSourcedListRow extends SourcedListRow {

    private final Stripe stripe;

    public StripeSourcedListRow(int id, HeaderItem header, CustomObjectAdapter adapter, Stripe stripe) {
        super(id, header, adapter);
        this.stripe = stripe;
    }

    /**
     * This constructor is protected, for subclasses such as the superhero row that do not pass an
     * explicit id.
     */
    protected StripeSourcedListRow(HeaderItem header, CustomObjectAdapter adapter, Stripe stripe) {
        super(header, adapter);
        this.stripe = stripe;
    }

    public Stripe getStripe() {
        return stripe;
    }
}
