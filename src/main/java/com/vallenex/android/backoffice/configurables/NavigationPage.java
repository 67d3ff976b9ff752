package com.vallenex.android.backoffice.configurables;

import com.vallenex.android.ItvSession;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A page of stripes: "id" and "stripes" (each as {@link Stripe#parseStripe} reads it; stripes
 * without a category are left out).
 */
public class NavigationPage {

    public final String id;
    private final List<Stripe> stripes;

    public NavigationPage(JSONObject json, ItvSession session) {
        id = json.optString("id");
        List<Stripe> list = new ArrayList<>();
        JSONArray array = json.optJSONArray("stripes");
        for (int i = 0; array != null && i < array.length(); i++) {
            Stripe stripe = Stripe.parseStripe(array.optJSONObject(i), session, null);
            if (stripe != null) {
                list.add(stripe);
            }
        }
        stripes = Collections.unmodifiableList(list);
    }

    public List<Stripe> getStripes() {
        return stripes;
    }
}
