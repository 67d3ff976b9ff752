package com.vallenex.android;

import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.constants.ItvObjectType;

import org.json.JSONObject;

/**
 * The top category of a content tree (on demand, live TV...), as the configuration names it, and
 * how search treats it: "searchStripe" {"stripe": the stripe JSON, "fallback"} is null when the
 * tree is left out of search. A searchable tree is searched by the server ("searchable", of the
 * content type "searchType"); an unsearchable one only shows its configured stripe.
 */
public class ItvRootObject extends ItvParentObject {

    public final SearchStripeObject searchStripeObject;
    private final boolean mSearchable;
    private final ItvObjectType mSearchType;

    public ItvRootObject(final ItvEdgeManager edge, final ItvJSONParser<?> parser, final JSONObject json) {
        super(edge, parser, json);
        JSONObject search = json.optJSONObject("searchStripe");
        searchStripeObject = search != null ? new SearchStripeObject(search.optJSONObject("stripe"), search.optBoolean("fallback")) : null;
        mSearchable = json.optBoolean("searchable");
        ItvObjectType type = ItvObjectType.valueOfOpt(json.optString("searchType", null));
        mSearchType = type != null ? type : ItvObjectType.GENERIC;
        setRoot(this);
    }

    /**
     * Whether the server searches this tree; otherwise only its search stripe is shown.
     */
    public boolean isSearchable() {
        return mSearchable;
    }

    /**
     * Whether a search for {@code type} covers this tree: GENERIC (or null) asks for every tree.
     */
    public boolean matchesSearchType(ItvObjectType type) {
        return type == null || type == ItvObjectType.GENERIC || mSearchType == ItvObjectType.GENERIC || type == mSearchType;
    }

    /**
     * The stripe a search shows for the tree.
     */
    public static class SearchStripeObject {
        /** The stripe's JSON, or null for the default search stripe. */
        public final JSONObject jsonStripe;
        /** Shown only when the searched stripes find nothing. */
        public final boolean isFallback;

        public SearchStripeObject(JSONObject jsonStripe, boolean isFallback) {
            this.jsonStripe = jsonStripe;
            this.isFallback = isFallback;
        }
    }
}
