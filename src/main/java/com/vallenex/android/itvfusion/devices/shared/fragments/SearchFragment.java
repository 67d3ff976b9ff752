/*
 * Search screen built on StripeFragment, where each accepted query becomes a pager of result
 * stripes. A query arrives from the arguments or saved state during view creation, or from a
 * SearchView submit; both paths reach setSearchQuery, which records the query and filters in the
 * arguments bundle, builds stripes from searchDataManager, installs them as the root object,
 * updates the adapter and reports the search to analytics. startSearch then calls forceRefresh
 * only when setSearchQuery accepted the query. The SearchView exists only after
 * onCreateOptionsMenu has run, so the code that touches it checks for null first.
 */
package com.vallenex.android.itvfusion.devices.shared.fragments;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentActivity;

import com.vallenex.android.ItvParentObject;
import com.vallenex.android.ItvRootObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.configurables.GroupPager;
import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.itvfusion.devices.tablets.MainActivity;
import com.vallenex.android.utils.ItvLog;

import java.util.ArrayList;
import java.util.List;

public class SearchFragment extends StripeFragment {

    /**
     * Key used both in the arguments bundle and in the saved-state bundle, so a restored query and
     * a passed-in query are read the same way.
     */
    public static final String SEARCH_QUERY = "search_query";

    public static final String SEARCH_FILTERS = "search_filters";

    private static final String TAG = "SearchFragment";

    private TextView informativeSearchTextView;

    private MenuItem searchMenuItem;

    private SearchView searchView;

    /**
     * Last query accepted by setSearchQuery. Submitting the same text again is rejected, so it
     * causes no second refresh or analytics event.
     */
    private String mCurrentSearch;

    /**
     * Creates the fragment through SharedFragment.newInstance, sets its type to SEARCH, and turns
     * any exception into an unchecked RuntimeException.
     */
    public static SearchFragment newInstance() {
        try {
            SearchFragment fragment = SharedFragment.newInstance(SearchFragment.class);
            fragment.fragmentType = ItvFragmentType.SEARCH;
            return fragment;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for onCreateOptionsMenu to run, and that method is the only place
        // searchMenuItem and searchView get assigned.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        informativeSearchTextView = rootView.findViewById(R.id.id_search_informative_text);
        informativeSearchTextView.setVisibility(View.VISIBLE);

        // Runs a query that is already present at creation, for example one passed in the
        // arguments. If getContentView has already accepted the same text, setSearchQuery rejects
        // it here, so no second refresh runs.
        String initialQuery = getSearchQuery();
        if (!TextUtils.isEmpty(initialQuery)) {
            startSearch(initialQuery, getSearchFilters());
        }

        return rootView;
    }

    @Override
    protected View getContentView(ViewGroup rootView) {
        // Prefers the saved query and filters and falls back to the argument values when the saved
        // ones are empty. Example: saved query "" and argument "news" leads to
        // setSearchQuery("news", ...) before the base builds the content view.
        if (getSavedState() != null || getArguments() != null) {
            String savedQuery = getSavedState().getString(SEARCH_QUERY);
            String savedFilters = getSavedState().getString(SEARCH_FILTERS);
            setSearchQuery(TextUtils.isEmpty(savedQuery) ? getSearchQuery() : savedQuery,
                    TextUtils.isEmpty(savedFilters) ? getSearchFilters() : savedFilters);
        }
        return super.getContentView(rootView);
    }

    @Override
    protected String getTitle() {
        return null;
    }

    @Override
    protected View getTitleView(ViewGroup rootView) {
        return null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The toolbar gets its own search field here, so the general search entry and the media
        // route item are hidden.
        inflater.inflate(R.menu.search_menu, menu);
        menu.findItem(R.id.main_menu_search).setVisible(false);
        MenuItem mediaRouteMenuItem = menu.findItem(R.id.media_route_menu_item);
        if(mediaRouteMenuItem != null) {
            mediaRouteMenuItem.setVisible(false);
        }

        // Must be assigned before initSearchView, which reads the action view from this item.
        searchMenuItem = menu.findItem(R.id.search_menu_item);
        initSearchView();
    }

    /**
     * Left empty because this screen shows no title: getTitle and getTitleView both return null.
     */
    @Override
    void setTitleViewTitle() {

    }

    @Override
    protected void saveState(Bundle savedState) {
        super.saveState(savedState);
        // Copies from the arguments because setSearchQuery writes every accepted query and filter
        // there.
        savedState.putString(SEARCH_QUERY, getArguments().getString(SEARCH_QUERY));
        savedState.putString(SEARCH_FILTERS, getArguments().getString(SEARCH_FILTERS));
    }

    @Override
    public void onResume() {
        super.onResume();

        disableTitleAndLogo();

        // With no query yet, the field is expanded so the user can type at once.
        if (TextUtils.isEmpty(getSearchQuery()) && searchView != null) {
            searchView.setIconified(false);
        }
    }

    private void initSearchView() {
        searchView = (SearchView) searchMenuItem.getActionView();
        // Integer.MAX_VALUE removes the SearchView's default width cap, so the field can span the
        // toolbar.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setQueryHint(getResources().getString(R.string.search));

        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                ItvLog.d(TAG, "onQueryTextFocusChange called, hasFocus: " + hasFocus);
                // Gaining focus hides the remote controller and raises the soft keyboard for the
                // focused child. Losing focus hides the keyboard and drops focus from the whole
                // view.
                if (hasFocus) {
                    hideRemoteControl();
                    showInputMethod(view.findFocus());
                } else {
                    hideKeyboard();
                    searchView.clearFocus();
                }
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // A typed submit always searches with null filters, whatever filters the arguments
                // held. Returning true marks the submit as handled by this listener.
                startSearch(query, null);
                hideKeyboard();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing alone triggers no search; only a submit does.
                return true;
            }
        });

        String currentQuery = getSearchQuery();
        if (!TextUtils.isEmpty(currentQuery)) {
            // Prefills the field without submitting, because false is passed.
            searchView.setQuery(currentQuery, false);
        }

        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        if (searchManager != null) {
            // Uses the searchable configuration of the host activity's component. This step is
            // skipped if no SearchManager is available.
            SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
            searchView.setSearchableInfo(info);
        }

        // Keeps the field expanded rather than collapsed to an icon. Here only a null query forces
        // it open; onResume also covers an empty one.
        searchView.setIconifiedByDefault(false);
        if (getSearchQuery() == null) {
            searchView.setIconified(false);
        }
    }

    private String getSearchFilters() {
        return getArguments() != null ? getArguments().getString(SEARCH_FILTERS) : null;
    }

    /**
     * Returns false and changes nothing when the fragment is detached, the query is empty, or the
     * query equals mCurrentSearch. Example: "news" followed by "news" returns false the second
     * time, while "sports" next returns true. Filters are not compared, so the same text with new
     * filters is rejected.
     */
    private boolean setSearchQuery(String query, String filters) {
        if ( getActivity() == null || TextUtils.isEmpty(query) ||
                (!TextUtils.isEmpty(mCurrentSearch) && mCurrentSearch.equals(query))) {
            return false;
        }
        mCurrentSearch = query;
        if (getArguments() == null) {
            // Ensures the putString calls below have a bundle to write into.
            setArguments(new Bundle());
        }
        getArguments().putString(SEARCH_QUERY, query);
        getArguments().putString(SEARCH_FILTERS, filters);

        GroupPager.GroupPagerPromise promise = GroupPager.makePromise(getSearchStripes(query, filters));
        promise.setFilterEmptyEnabled(true);
        // The promise wrapping the new stripes replaces the root object that the stripe content is
        // built from.
        setRootObject(promise);
        // Before the adapter exists, only the root object is replaced; the adapter picks up the
        // stripes later.
        if (adapter != null) {
            adapter.subscribeStripes(getStripes());
            adapter.setQuery(query);
            adapter.clearItemDecorations();
        }
        if (this.searchView != null) {
            this.searchView.setQuery(query, false);
        }
        try {
            // Analytics receives the SEARCH ordinal and the query. A detached fragment only logs a
            // warning, and the query change still stands with true returned.
            getMainActivity().getAnalyticsListener().onSearch(ItvFragmentType.SEARCH.ordinal(), query);
        } catch (FragmentDetachedException e) {
            ItvLog.w(TAG, e.getMessage());
        }
        return true;
    }

    /**
     * Builds one stripe per searchable item. A searchable root with JSON has that JSON parsed with
     * the item as parent. A searchable root without JSON gets a generated stripe. A non-searchable
     * root has its JSON parsed with no parent. Generated stripes are numbered from 0, and only
     * they advance the counter: if items 1 and 3 lack JSON, they get 0 and 1. Null parse results
     * are dropped.
     */
    private List<Stripe> getSearchStripes(String searchTerm, String filters) {
        List<Stripe> searchStripes = new ArrayList<>();
        List<ItvParentObject> searchables = searchDataManager.getSearchables(searchTerm, filters);
        int generatedStripeNum = 0;
        for (ItvParentObject item : searchables) {
            Stripe parsedStripe;
            ItvRootObject root = item.getRoot();

            if (root.isSearchable()) {
                if (root.searchStripeObject.jsonStripe != null) {
                    parsedStripe = Stripe.parseStripe(root.searchStripeObject.jsonStripe, ItvSession.getInstance(), item);
                } else {
                    parsedStripe = Stripe.buildSearchStripe(item, generatedStripeNum++);
                }
            } else {
                parsedStripe = Stripe.parseStripe(root.searchStripeObject.jsonStripe, ItvSession.getInstance(), null);
            }

            if (parsedStripe != null) {
                searchStripes.add(parsedStripe);
            }
        }
        return searchStripes;
    }

    @Override
    protected int getNoResultsMsg() {
        return R.string.search_no_results;
    }

    @Override
    public ItvFragmentType getType() {
        return ItvFragmentType.SEARCH;
    }

    public void startSearch(String query, String filters) {
        // The informative text is hidden for any non-empty query, even one that setSearchQuery
        // then rejects as a repeat.
        if (!TextUtils.isEmpty(query)) {
            informativeSearchTextView.setVisibility(View.GONE);
        }

        if (setSearchQuery(query, filters)) {
            forceRefresh();
        }
    }

    @Override
    protected boolean isReadyForEntrance() {
        // Entrance waits until a non-empty query exists.
        return !TextUtils.isEmpty(getSearchQuery());
    }

    public void hideKeyboard() {
        if (searchView != null) {
            InputMethodManager imm = getInputMethod();
            // The soft input is hidden only when the input method reports it is active. Focus is
            // cleared and focusability removed in either case.
            if (imm != null && imm.isActive()) {
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
            }
            searchView.clearFocus();
            searchView.setFocusable(false);
        }
    }

    protected void showInputMethod(View focusedView) {
        InputMethodManager imm = getInputMethod();
        if (imm != null) {
            imm.showSoftInput(focusedView, 0);
        }
    }

    /**
     * Returns null when detached, and both callers then skip the keyboard call.
     */
    private InputMethodManager getInputMethod() {
        return getActivity() != null ? (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE) : null;
    }

    @Override
    public boolean isRootFragment() {
        return false;
    }

    @Override
    public void onFullScreenPlaybackStarted() {
        super.onFullScreenPlaybackStarted();

        // The search item is hidden while playback is full screen and shown again when playback
        // stops.
        searchMenuItem.setVisible(false);
    }

    @Override
    public void onFullScreenPlaybackStopped() {
        super.onFullScreenPlaybackStopped();

        searchMenuItem.setVisible(true);
    }

    /**
     * Only MainActivity has a remote controller to hide; with any other host this does nothing.
     */
    private void hideRemoteControl() {
        FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity instanceof MainActivity) {
            ((MainActivity) fragmentActivity).hideRemoteController();
        }
    }
}
