/*
 * Gives AssetViewPresenter the title and subtitle text of each card in one stripe. A Stripe item
 * shows its header's title, an ItvParentObject shows its own title, and any other item is treated
 * as CommonInfo and titled through the session's info provider. The header and category tiles both
 * take the stripe's title as their subtitle.
 */
package com.vallenex.itvfusion.tv.yourtv;

import android.content.Context;
import android.widget.ImageView;

import com.vallenex.android.ItvParentObject;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.ondemand.AssetViewPresenter;

/**
 * The cards of a regular stripe: its items titled by the session's info provider, the stripe's
 * header tile and the tile of its category ("see all").
 */
public class RegularStripeAssetViewPresenter extends AssetViewPresenter {

    private final ManagerHolder managerHolder;
    private final Stripe stripe;

    public RegularStripeAssetViewPresenter(ManagerHolder managerHolder, Promise.Fragile fragile, Context context, Stripe stripe) {
        // The card layout follows the stripe's type and style, and images are center-cropped.
        super(fragile, context, 0, ImageView.ScaleType.CENTER_CROP, stripe.style.stripeType, stripe.style);
        this.managerHolder = managerHolder;
        this.stripe = stripe;
    }

    @Override
    protected String getTitle(Object item) {
        if (item instanceof Stripe) {
            return ((Stripe) item).header.getTitle();
        } else if (item instanceof ItvParentObject) {
            return ((ItvParentObject) item).getTitle();
        }
        // Any other item is cast to CommonInfo, so an item of another type throws
        // ClassCastException here.
        return managerHolder.sessionData.getInfoProvider().getTitle((CommonInfo) item);
    }

    @Override
    protected String getSubtitle(Object item) {
        if (item instanceof Stripe || item instanceof ItvParentObject) {
            return stripe.getTitle();
        }
        // style comes from the base presenter. Its horizontal flag is passed so the provider can
        // word the subtitle for horizontal cards.
        return managerHolder.sessionData.getInfoProvider().getSubtitle((CommonInfo) item, style.isHorizontal());
    }
}
