/*
 * Handles a stripe item whose target JSON describes a category rather than pointing to an address.
 * The constructor tags it with its own object type, and parcelling reuses StripeItem's layout
 * unchanged. The override builds the category locally from the stored JSON, with no request, so
 * the promise is already resolved.
 */
package com.vallenex.android.backoffice.configurables;

import android.os.Parcel;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvParentObject;
import com.vallenex.android.backoffice.vod.VodStorefrontManager;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.utils.async.Promise;

import org.json.JSONObject;

/**
 * A stripe item standing for a category ("target": the category's JSON), which opens as a grid.
 */
public class StripeItemParent extends StripeItem {

    /**
     * Declared separately so that unparcelling produces a StripeItemParent and not the base class.
     */
    public static final Creator<StripeItemParent> CREATOR = new Creator<StripeItemParent>() {
        @Override
        public StripeItemParent createFromParcel(Parcel in) {
            return new StripeItemParent(in);
        }

        @Override
        public StripeItemParent[] newArray(int size) {
            return new StripeItemParent[size];
        }
    };

    public StripeItemParent(final ItvJSONParser<?> parser, final JSONObject json) {
        super(ItvObjectType.STRIPE_ITEM_PARENT, parser, json);
    }

    protected StripeItemParent(final Parcel in) {
        super(in);
    }

    /**
     * The category the item stands for.
     */
    @Override
    public Promise<Object> promiseTarget() {
        if (mTarget == null) {
            return Promise.forError(new IllegalStateException("Stripe item " + getTitle() + " has no target"));
        }
        // The stored target JSON is parsed as a storefront category, and no edge manager is
        // passed.
        ItvParentObject category = new VodStorefrontManager.VodStorefrontCategoryStripe(null, new ItvJSONParser<>(ItvParentObject.class), mTarget);
        return Promise.<Object>forValue(category);
    }
}
