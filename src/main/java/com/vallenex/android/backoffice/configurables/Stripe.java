package com.vallenex.android.backoffice.configurables;

import android.content.Context;
import android.text.TextUtils;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvParentObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.PagerPromise;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.vod.VodStorefrontManager;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.utils.ItvLog;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of a page: the items of a category (its first maxItems), shown in a style, with a title,
 * an optional header card and a "show all" button.
 */
public class Stripe {

    private static final String TAG = "Stripe";

    /** Items a stripe shows unless it says otherwise. */
    private static final int DEFAULT_MAX_ITEMS = 20;

    /**
     * What a stripe, or the navigation item that opens a page, holds. UNKNOWN is plain content.
     */
    public enum ContentType {
        UNKNOWN,
        EPG,
        RECORDINGS,
        DOWNLOADS,
        SETTINGS,
        CUSTOM_APP,
        CHANNELS,
        MIXED;

        /**
         * The constant named by value in any case; UNKNOWN for null or an unknown name.
         */
        public static ContentType parse(String value) {
            for (ContentType type : values()) {
                if (type.name().equalsIgnoreCase(value)) {
                    return type;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * The card before a stripe's items: a title and an icon (svgId, the icon font's character; 0
     * for none). Not presented when the stripe's JSON has no "header".
     */
    public static class Header {
        public final boolean isHeaderItemPresented;
        public final char svgId;
        private final String title;

        Header(JSONObject json) {
            isHeaderItemPresented = json != null;
            title = json != null ? json.optString("title") : "";
            svgId = json != null ? NavItem.parseSvgId(json.optString("svgId")) : 0;
        }

        public String getTitle() {
            return title;
        }
    }

    public final ItvParentObject category;
    public final ContentType contentType;
    public final StripeStyle style;
    public final int maxItems;
    public final StripeButton button;
    public final Header header;
    private final String title;
    private final boolean titleShown;

    private Stripe(ItvParentObject category, ContentType contentType, StripeStyle style, int maxItems,
                   StripeButton button, Header header, String title, boolean titleShown) {
        this.category = category;
        this.contentType = contentType;
        this.style = style;
        this.maxItems = maxItems;
        this.button = button;
        this.header = header;
        this.title = title;
        this.titleShown = titleShown;
    }

    /**
     * This stripe showing up to {@code maxItems} of its category's items (the grid "show all"
     * opens shows them all).
     */
    public Stripe withMaxItems(int maxItems) {
        return new Stripe(category, contentType, style, maxItems, button, header, title, titleShown);
    }

    public boolean isTitleShown() {
        return titleShown;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The items of the stripe's category loaded so far.
     */
    public PagerPromise<List<CommonInfo>> getPagingPromise() {
        return category.getPagingPromise();
    }

    /**
     * One regular stripe per category, titled after it, showing up to maxItems items; showAll
     * adds the "show all" button when there are more.
     */
    public static List<Stripe> buildStripes(Context context, List<? extends ItvParentObject> categories, boolean showAll, int maxItems) {
        return buildStripes(context, categories, showAll, false, maxItems);
    }

    /**
     * Like {@link #buildStripes(Context, List, boolean, int)}; progressBar shows the items'
     * progress (recordings under way). A storefront category with a title resource takes that
     * title.
     */
    public static List<Stripe> buildStripes(Context context, List<? extends ItvParentObject> categories, boolean showAll,
                                            boolean progressBar, int maxItems) {
        List<Stripe> stripes = new ArrayList<>();
        for (ItvParentObject category : categories) {
            if (category instanceof VodStorefrontManager.VodStorefrontCategoryStripe) {
                int titleRes = ((VodStorefrontManager.VodStorefrontCategoryStripe) category).getTitleRes();
                if (titleRes != 0) {
                    category.setTitle(context.getString(titleRes));
                }
            }
            boolean channels = category.getType() == ItvObjectType.LIVE_CHANNEL;
            StripeStyle style = new StripeStyle(StripeStyle.TYPE_REGULAR | (progressBar ? StripeStyle.PROGRESS_BAR : 0),
                    channels ? StripeStyle.ITEM_SQUARE : StripeStyle.ITEM_VERTICAL, StripeStyle.SCALING_MEDIUM);
            StripeButton button = new StripeButton("", showAll ? StripeButton.Visibility.CONDITIONAL : StripeButton.Visibility.HIDDEN);
            stripes.add(new Stripe(category, channels ? ContentType.CHANNELS : ContentType.UNKNOWN, style,
                    maxItems, button, new Header(null), category.getTitle(), !TextUtils.isEmpty(category.getTitle())));
        }
        return stripes;
    }

    /**
     * The stripe described by json: "title", "titleShown" (default true), "contentType",
     * "maxItems", "style", "button", "header", and "category" (a storefront category, see
     * {@link VodStorefrontManager.VodStorefrontCategoryStripe}). A given parent replaces the
     * category and gives the title when json has none. Null when json is null or names no
     * category.
     */
    public static Stripe parseStripe(JSONObject json, ItvSession session, ItvParentObject parent) {
        if (json == null) {
            return null;
        }
        ItvParentObject category = parent;
        JSONObject categoryJson = json.optJSONObject("category");
        if (category == null && categoryJson != null) {
            ItvEdgeManager edge = session.getEdgeManager();
            category = new VodStorefrontManager.VodStorefrontCategoryStripe(edge, new ItvJSONParser<>(ItvParentObject.class), categoryJson);
        }
        if (category == null) {
            ItvLog.w(TAG, "stripe " + json.optString("title") + " has no category");
            return null;
        }
        String title = json.optString("title", category.getTitle());
        return new Stripe(category, ContentType.parse(json.optString("contentType")),
                new StripeStyle(json.optJSONObject("style")), json.optInt("maxItems", DEFAULT_MAX_ITEMS),
                new StripeButton(json.optJSONObject("button")), new Header(json.optJSONObject("header")), title,
                json.optBoolean("titleShown", true));
    }

    /**
     * The stripe of the search results in parent, for a root without its own search stripe: a
     * regular stripe titled after parent, with "show all" when there are more results. index is
     * the stripe's place among such stripes.
     */
    public static Stripe buildSearchStripe(ItvParentObject parent, int index) {
        StripeStyle style = new StripeStyle(StripeStyle.TYPE_REGULAR, StripeStyle.ITEM_VERTICAL, StripeStyle.SCALING_MEDIUM);
        return new Stripe(parent, ContentType.UNKNOWN, style, DEFAULT_MAX_ITEMS,
                new StripeButton("", StripeButton.Visibility.CONDITIONAL), new Header(null), parent.getTitle(), true);
    }
}
