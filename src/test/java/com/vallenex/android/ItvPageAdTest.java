/*
 * Checks that a page-ad JSON object, parsed through the generic parser, gives an ItvPageAd whose
 * target promise yields the stripe described in the nested target object, with its title and
 * category URI.
 */
package com.vallenex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.android.interfaces.CommonInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicReference;

/**
 * A page ad parsed from its content type opens the stripe it targets.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ItvFusionApp.class)
public class ItvPageAdTest {

    @Test
    public void aPageAdTargetingAStripeGivesTheStripe() throws Exception {
        JSONObject json = new JSONObject("{\"contentType\": \"PAGE_AD\", \"title\": \"Summer films\", \"imageUrl\": \"/ads/summer.png\","
                + " \"target\": {\"stripe\": {\"title\": \"Summer\", \"category\": {\"uri\": \"/vod/category/summer\"}}}}");
        // The parser is asked only for the CommonInfo interface, so the instanceof check is what
        // proves the JSON produced the page-ad class.
        CommonInfo ad = new ItvJSONParser<>(CommonInfo.class).parse(json);
        assertTrue(ad instanceof ItvPageAd);

        AtomicReference<Object> target = new AtomicReference<>();
        ((ItvPageAd) ad).promiseTarget().subscribe((value, error) -> target.set(value));
        assertEquals("Summer", ((Stripe) target.get()).getTitle());
        assertEquals("/vod/category/summer", ((Stripe) target.get()).category.getUri());
    }
}
