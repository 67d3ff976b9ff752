package com.vallenex.android.itvfusion.devices.shared.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.backoffice.SearchDataManager;
import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.adapters.StripeAdapter;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.utils.async.Promise;

import java.util.List;

/**
 * A page of stripes: a title (or the operator's logo) above the stripes' rows. It shows the
 * stripes its root object promises; "show all" and the items open through the main screen.
 */
public class StripeFragment extends SharedFragment<Promise<List<Stripe>>> implements StripeAdapter.OnSeeAllClickListener {

    private static final String SEARCH_QUERY = "search_query";
    private static final String LIST_POSITION = "stripe_list_position";

    ItvFragmentType fragmentType = ItvFragmentType.VOD_STOREFRONT;
    private boolean isRoot;
    protected StripeAdapter adapter;
    protected SearchDataManager searchDataManager;
    /** The state saved when the screen was last left; empty when it has none. */
    private Bundle savedState = new Bundle();
    private ManagerHolder managers;
    private RecyclerView list;
    private TextView titleView;
    private View logoView;

    /**
     * A page of {@code type} showing {@code stripes}; a root page is one of the drawer's.
     */
    public static StripeFragment newInstance(ItvFragmentType type, List<Stripe> stripes, boolean isRoot) {
        StripeFragment fragment = SharedFragment.newInstance(StripeFragment.class, Promise.forValue(stripes));
        fragment.fragmentType = type;
        fragment.isRoot = isRoot;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            savedState = savedInstanceState;
        }
        ItvSession session = ItvSession.getInstance();
        managers = new ManagerHolder(session, session.getSavedLoginData());
        searchDataManager = managers.search;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stripe_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitleViewTitle();
    }

    @Override
    protected View getContentView(ViewGroup rootView) {
        list = rootView.findViewById(R.id.stripe_fragment_list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new StripeAdapter(getContext(), hopes, managers, getNoResultsMsg(), this,
                (item, view, stripe) -> {
                    if (getMainScreen() != null) {
                        getMainScreen().onAssetClick(item, view, stripe);
                    }
                });
        adapter.setQuery(getSearchQuery());
        final int position = savedState.getInt(LIST_POSITION, 0);
        adapter.setOnStripesShown(() -> list.scrollToPosition(position));
        list.setAdapter(adapter);
        if (isReadyForEntrance()) {
            adapter.subscribeStripes(getStripes());
        }
        return list;
    }

    @Override
    protected View getTitleView(ViewGroup rootView) {
        logoView = rootView.findViewById(R.id.stripe_fragment_logo);
        titleView = rootView.findViewById(R.id.stripe_fragment_title);
        return titleView;
    }

    /**
     * Shows the title, or the logo when the page has none ({@link #NO_TITLE}).
     */
    void setTitleViewTitle() {
        if (titleView == null || isTitleAndLogoShouldBeDisabled()) {
            return;
        }
        String title = getTitle();
        boolean logo = NO_TITLE.equals(title);
        logoView.setVisibility(logo ? View.VISIBLE : View.GONE);
        titleView.setVisibility(logo || title == null || title.isEmpty() ? View.GONE : View.VISIBLE);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        setTitleViewTitle();
    }

    protected String getTitle() {
        CharSequence title = getActionbarTitle();
        return title != null ? title.toString() : null;
    }

    @Override
    public void disableTitleAndLogo() {
        super.disableTitleAndLogo();
        if (logoView != null) {
            logoView.setVisibility(View.GONE);
        }
    }

    /** The stripes shown. */
    protected Promise<List<Stripe>> getStripes() {
        return getRootObject();
    }

    /** The search the page shows the results of; null for other pages. */
    protected String getSearchQuery() {
        return getArguments() != null ? getArguments().getString(SEARCH_QUERY) : null;
    }

    protected Bundle getSavedState() {
        return savedState;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveState(outState);
    }

    /** Keeps where the page was scrolled to. */
    protected void saveState(Bundle savedState) {
        if (list != null && list.getLayoutManager() instanceof LinearLayoutManager) {
            savedState.putInt(LIST_POSITION, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
        }
    }

    /** The message of a page without stripes; it may name the search ({@code %1$s}). */
    protected int getNoResultsMsg() {
        return R.string.stripe_no_results;
    }

    /** Whether the page has something to show (a search needs its query first). */
    protected boolean isReadyForEntrance() {
        return true;
    }

    /**
     * Loads the stripes and their items again.
     */
    public void forceRefresh() {
        if (adapter == null || !isReadyForEntrance()) {
            return;
        }
        adapter.reload(getStripes());
    }

    /** After the next update the page is shown from its top. */
    public void forceScrollToTopOnNextUpdate() {
        savedState.putInt(LIST_POSITION, 0);
        if (adapter != null) {
            adapter.setOnStripesShown(() -> list.scrollToPosition(0));
        }
    }

    @Override
    public void refresh() {
        forceRefresh();
    }

    @Override
    public void onSeeAll(Stripe stripe) {
        if (getMainScreen() != null) {
            getMainScreen().handleShowStripeDetails(stripe);
        }
    }

    @Override
    public boolean isRootFragment() {
        return isRoot;
    }

    @Override
    public ItvFragmentType getType() {
        return fragmentType;
    }
}
