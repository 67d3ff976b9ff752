package com.vallenex.android;

import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.android.backoffice.configurables.StripeItem;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.utils.async.Promise;

import org.json.JSONObject;

/**
 * A banner of a page-ad stripe. Its "target" is a content object ({"uri"}) or a stripe to open
 * ({"stripe": a stripe's JSON}).
 */
public class ItvPageAd extends StripeItem {

    public ItvPageAd(final ItvJSONParser<?> parser, final JSONObject json) {
        super(ItvObjectType.PAGE_AD, parser, json);
    }

    /**
     * The target: the content object fetched in full, or the {@link Stripe}.
     */
    @Override
    public Promise<Object> promiseTarget() {
        JSONObject stripe = mTarget != null ? mTarget.optJSONObject("stripe") : null;
        if (stripe == null) {
            return super.promiseTarget();
        }
        Stripe target = Stripe.parseStripe(stripe, ItvSession.getInstance(), null);
        return target != null ? Promise.<Object>forValue(target)
                : Promise.<Object>forError(new IllegalStateException("Page ad " + getTitle() + " has no stripe"));
    }
}
