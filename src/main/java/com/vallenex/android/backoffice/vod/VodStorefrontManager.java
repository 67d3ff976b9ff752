package com.vallenex.android.backoffice.vod;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvParentObject;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.android.interfaces.CommonInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

/**
 * The categories the on-demand storefront's stripes show, and what kind each is.
 */
public final class VodStorefrontManager {

    private VodStorefrontManager() {
    }

    /**
     * What a storefront stripe lists: a category, a filtered category, the account's favourites,
     * programmes of a fixed live channel, live smart highlights, or editorial items.
     */
    public enum StripeType {
        CATEGORY,
        FILTER,
        FAVORITES,
        FIXED_LIVE_TV,
        SMART_HIGHLIGHT_LIVE,
        MIXED;

        static StripeType parse(String value) {
            for (StripeType type : values()) {
                if (type.name().equalsIgnoreCase(value)) {
                    return type;
                }
            }
            return CATEGORY;
        }
    }

    /**
     * Whether the category is the account's favourites (the watch list).
     */
    public static boolean isFavoriteStripe(ItvParentObject category) {
        return category instanceof VodStorefrontCategoryStripe
                && ((VodStorefrontCategoryStripe) category).getStripeType() == StripeType.FAVORITES;
    }

    public static boolean isSmartHighlightLiveStripe(Stripe stripe) {
        return stripe.category instanceof VodStorefrontCategoryStripe
                && ((VodStorefrontCategoryStripe) stripe.category).getStripeType() == StripeType.SMART_HIGHLIGHT_LIVE;
    }

    /**
     * A storefront category: the category JSON of a stripe with its "stripeType" (CATEGORY when
     * missing), or a category known by id at "/vod/category/{id}", titled by a string resource.
     */
    public static class VodStorefrontCategoryStripe extends ItvParentObject {

        private final StripeType mStripeType;
        private final int mTitleRes;

        /**
         * edge is null for the session's.
         */
        public VodStorefrontCategoryStripe(ItvEdgeManager edge, ItvJSONParser<?> parser, JSONObject json) {
            super(edge, parser, json);
            mStripeType = StripeType.parse(json.optString("stripeType"));
            mTitleRes = 0;
        }

        public VodStorefrontCategoryStripe(String categoryId, int titleRes, StripeType stripeType) {
            super(null, "/vod/category/" + categoryId);
            mStripeType = stripeType;
            mTitleRes = titleRes;
        }

        public StripeType getStripeType() {
            return mStripeType;
        }

        /**
         * The string resource of the title, 0 when the title comes with the category.
         */
        public int getTitleRes() {
            return mTitleRes;
        }
    }

    /**
     * A category known by id, narrowed to the items that pass all the filters given (null for
     * none).
     */
    public static class VodStorefrontFilterStripe extends VodStorefrontCategoryStripe {

        private final List<VodFilterItem> mFilters;

        public VodStorefrontFilterStripe(String categoryId, int titleRes, List<VodFilterItem> filters, StripeType stripeType) {
            super(categoryId, titleRes, stripeType);
            mFilters = filters;
        }

        /** The filters the items pass; null for none. */
        public List<VodFilterItem> getFilters() {
            return mFilters;
        }

        @Override
        protected List<CommonInfo> loadPage(ItvEdgeManager edge, int offset, int count) throws Exception {
            JSONArray filters = new JSONArray();
            if (mFilters != null) {
                for (VodFilterItem filter : mFilters) {
                    filters.put(filter.getId());
                }
            }
            return edge.getChildren(getUri(), new JSONObject().put("filters", filters), offset, count);
        }
    }
}
