package com.vallenex.android.backoffice.configurables;

import org.json.JSONObject;

/**
 * A stripe's "show all" button: its title, when it shows, and what it opens (targetType 3 a
 * page, 5 the guide, 6 an app, -1 the stripe's own category; targetObjectId names the page or
 * app).
 */
public class StripeButton {

    public static final int TARGET_NONE = -1;

    /**
     * SHOWN always, CONDITIONAL when the category has more items than the stripe shows, HIDDEN
     * never.
     */
    public enum Visibility {
        SHOWN,
        CONDITIONAL,
        HIDDEN
    }

    private final String title;
    public final Visibility visibility;
    public final int targetType;
    public final String targetObjectId;

    public StripeButton(String title, Visibility visibility) {
        this.title = title;
        this.visibility = visibility;
        this.targetType = TARGET_NONE;
        this.targetObjectId = null;
    }

    /**
     * The button of a stripe's JSON "button": "title", "visibility" (HIDDEN when missing or
     * unknown), "targetType", "targetObjectId". A null json gives a hidden button.
     */
    public StripeButton(JSONObject json) {
        if (json == null) {
            json = new JSONObject();
        }
        title = json.optString("title");
        Visibility parsed = Visibility.HIDDEN;
        for (Visibility value : Visibility.values()) {
            if (value.name().equalsIgnoreCase(json.optString("visibility"))) {
                parsed = value;
            }
        }
        visibility = parsed;
        targetType = json.optInt("targetType", TARGET_NONE);
        targetObjectId = json.optString("targetObjectId", null);
    }

    public String getTitle() {
        return title;
    }
}
