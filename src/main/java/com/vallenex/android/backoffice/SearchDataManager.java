package com.vallenex.android.backoffice;

import android.text.TextUtils;

import com.vallenex.android.ItvParentObject;
import com.vallenex.android.ItvRootObject;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Search over the content trees of the configuration that search covers.
 */
public class SearchDataManager {

    static final String SEARCH_URI = "/search";

    private final List<ItvRootObject> mRoots;

    public SearchDataManager(List<ItvRootObject> roots) {
        mRoots = roots;
    }

    public List<ItvParentObject> getSearchables(String query, String filters) {
        return getSearchables(query, filters, ItvObjectType.GENERIC);
    }

    /**
     * One category per tree search covers, in the configuration's order, for a search of query
     * narrowed by filters ("field:value" pairs separated by commas, or null) and, unless GENERIC,
     * to the trees of the content type. A searchable tree gives a category of its results, whose
     * root is the tree; another tree gives itself (its search stripe names what it shows).
     */
    public List<ItvParentObject> getSearchables(String query, String filters, ItvObjectType type) {
        List<ItvParentObject> searchables = new ArrayList<>();
        for (ItvRootObject root : mRoots) {
            if (root.searchStripeObject == null || !root.matchesSearchType(type)) {
                continue;
            }
            searchables.add(root.isSearchable() ? new SearchResults(root, query, filters) : root);
        }
        return searchables;
    }

    /**
     * The results of a search in one tree, titled after the tree.
     */
    private static class SearchResults extends ItvParentObject {

        private final String mQuery;
        private final String mFilters;

        SearchResults(ItvRootObject root, String query, String filters) {
            super(null, SEARCH_URI);
            mQuery = query;
            mFilters = filters;
            setTitle(root.getTitle());
            setRoot(root);
        }

        @Override
        protected List<CommonInfo> loadPage(ItvEdgeManager edge, int offset, int count) throws Exception {
            JSONArray filters = new JSONArray();
            if (!TextUtils.isEmpty(mFilters)) {
                for (String filter : mFilters.split(",")) {
                    filters.put(filter.trim());
                }
            }
            JSONObject params = new JSONObject()
                    .put("root", getRoot().getUri())
                    .put("query", mQuery)
                    .put("filters", filters);
            return edge.getChildren(SEARCH_URI, params, offset, count);
        }

        @Override
        protected String getUniqueId() {
            return SEARCH_URI + "|" + getRoot().getUri() + "|" + mQuery + "|" + mFilters;
        }
    }
}
