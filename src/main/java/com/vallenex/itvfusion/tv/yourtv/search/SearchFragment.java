/*
 * Runs a leanback search screen that turns a submitted, spoken or argument-supplied query into one
 * result row per search provider. The public loadQuery waits for the session's ManagerHolder, and
 * the private overload then builds a stripe and a placeholder row for each provider. It subscribes
 * each row to its provider's paging promise, which fills or removes the row, and groups every
 * pager in a PromiseGroup that decides on the no-result message and fallback rows. mPromisedQuery
 * and mSearchPromiseGroup decide whether a search is restarted, and onDestroyView cancels an
 * unfinished group so that onResume starts it again.
 */
package com.vallenex.itvfusion.tv.yourtv.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.leanback.app.RowsSupportFragment;
import androidx.leanback.app.SearchSupportFragment;
import androidx.leanback.widget.BrowseFrameLayout;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.SearchOrbView;
import androidx.leanback.widget.SpeechOrbView;
import androidx.leanback.widget.VerticalGridView;

import com.vallenex.android.ItvParentObject;
import com.vallenex.android.ItvRootObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.PagerPromise;
import com.vallenex.android.analytics.AnalyticsEventListenerImpl;
import com.vallenex.android.analytics.ContentSelectedObject;
import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.android.backoffice.configurables.StripeButton;
import com.vallenex.android.backoffice.configurables.StripeStyle;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Refreshable;
import com.vallenex.android.utils.Functions;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.UIUtils;
import com.vallenex.android.utils.async.Pipeline;
import com.vallenex.android.utils.async.Present;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.android.utils.async.PromiseGroup;
import com.vallenex.android.widget.TextDrawable;
import com.vallenex.itvfusion.tv.yourtv.CustomObjectAdapter;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.RegularStripeAssetViewPresenter;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;
import com.vallenex.itvfusion.tv.yourtv.SourcedListRow;
import com.vallenex.itvfusion.tv.yourtv.StripeOnItemViewClickListener;
import com.vallenex.itvfusion.tv.yourtv.ondemand.AssetViewPresenter;
import com.vallenex.itvfusion.tv.yourtv.ondemand.StripeSourcedListRow;
import com.vallenex.itvfusion.tv.yourtv.ondemand.SuperheroHoverPresenter;
import com.vallenex.itvfusion.tv.yourtv.ondemand.SuperheroListRowPresenter;
import com.vallenex.itvfusion.tv.yourtv.ondemand.VodStorefrontFragment;
import com.vallenex.itvfusion.tv.yourtv.shared.BaseTvActivity;
import com.vallenex.itvfusion.tv.yourtv.widget.CustomListRowPresenter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Serves as its own result provider, so leanback reads rows from mRowsAdapter and reports typed
 * and submitted text back to this class.
 */
public class SearchFragment extends SearchSupportFragment
        implements SearchSupportFragment.SearchResultProvider, Promise.Hopeful, Refreshable {

    /**
     * Request code that onActivityResult matches before taking a recognizer result as a submitted
     * query.
     */
    private static final int REQUEST_SPEECH = 0x10;
    private static final boolean FINISH_ON_RECOGNIZER_CANCELED = false;

    /**
     * Holds every promise passed through hope(); onDestroyView calls drop on it before the view
     * goes away.
     */
    private Promise.Holder hopes = new Promise.Holder(Promise.Fragile.from(this));

    public static final String TAG = "SearchFragment";
    private static final boolean DEBUG = false;
    /**
     * Top-level result rows; its selector gives SuperheroSourcedListRow rows the superhero
     * presenter and every other row listRowPresenter.
     */
    private CustomObjectAdapter mRowsAdapter;
    private Callbacks callbacks;
    /**
     * Providers of the latest search, in the order the search manager returned them; the selection
     * listener, the first-row auto-select check and refresh all read this list.
     */
    private List<ItvParentObject> mProviders;
    /**
     * Last query a search was started for; together with mSearchPromiseGroup it decides whether
     * loadQuery starts over.
     */
    private String mPromisedQuery;
    /**
     * Group over all row pagers of the current query; a group's finish step does nothing once this
     * field points elsewhere.
     */
    private PromiseGroup<Boolean, List<CommonInfo>> mSearchPromiseGroup;
    private ManagerHolder managers;
    private SuperheroListRowPresenter superheroListPresenter;
    private View resultsFrame;
    /**
     * No-result text saved in onDestroyView and shown again in onResume; null means no message is
     * restored.
     */
    private String noResult;
    private TextView tvNoResult;
    
    /**
     * Reset for each query and set only when a row whose root is searchable receives a non-empty
     * page, so fallback rows alone never count as results.
     */
    boolean hasSearchableResults = false;

    /**
     * Lets the host mute and unmute its playback; both calls are also gated by
     * shouldMuteBackgroundPlayback.
     */
    public interface Callbacks {
        void playbackMute();
        void playbackUnmute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // Rows use wrap-content height and no select dimming effect; rows that hold only the
        // loading placeholder get special handling in SearchListRowPresenter.
        SearchListRowPresenter listRowPresenter = new SearchListRowPresenter(getActivity());
        listRowPresenter.setSelectEffectEnabled(false);
        listRowPresenter.setRowHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        // Created without a hover-card selector; loadQuery sets one for each query because it
        // needs the ManagerHolder.
        superheroListPresenter = new SuperheroListRowPresenter(getActivity(), null, null, null);
        PresenterSelector rowsPresenterSelector = new PresenterSelector() {
            @Override
            public Presenter getPresenter(Object item) {
                if (item instanceof VodStorefrontFragment.SuperheroSourcedListRow) {
                    return superheroListPresenter;
                }
                return listRowPresenter;
            }
        };
        mRowsAdapter = new CustomObjectAdapter(rowsPresenterSelector);
        setSearchResultProvider(this);
        // Reports which item is selected to the provider whose hash code equals the row id, the id
        // that createRowWithType gives each regular row; rows whose id matches no provider report
        // nothing.
        setOnItemViewSelectedListener(new OnItemViewSelectedListener() {
            @Override
            public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
                if (item == null) {
                    return;
                }

                for (ItvParentObject category : mProviders) {
                    if (row.getId() == category.hashCode()) {
                        // The index counts every item in the row, including a leading stripe
                        // header card: with the header shown, selecting the first asset reports 1.
                        int itemPosition = ((SourcedListRow) row).indexOf(item);
                        category.getPagingPromise().itemHit(itemPosition);
                        break;
                    }
                }
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set colour for the search orb to avoid flashing magenta
        final int colorBlack = getColor(android.R.color.black);
        final int colorNormal = getColor(R.color.search_normal);
        setSearchAffordanceColors(
                new SearchOrbView.Colors(colorNormal, colorNormal, colorBlack)
        );

        // The speech orb is only looked up and set to its idle look when the device offers speech
        // recognition.
        if (SpeechRecognizer.isRecognitionAvailable(getContext())) {
            SpeechOrbView speechOrbView = view.findViewById(R.id.lb_search_bar_speech_orb);
            speechOrbView.showNotListening();
        }
        resultsFrame = view.findViewById(R.id.lb_results_frame);
        tvNoResult = view.findViewById(R.id.no_result);

        // Relies on the fragment's root view being a BrowseFrameLayout. Pressing up while focus is
        // anywhere in the results sends it straight to the text editor; returning null in every
        // other case lets the default focus search run.
        BrowseFrameLayout browseFrameLayout = (BrowseFrameLayout) view;
        final View seachEditText = browseFrameLayout.findViewById(R.id.lb_search_text_editor);
        browseFrameLayout.setOnFocusSearchListener(new BrowseFrameLayout.OnFocusSearchListener() {
            @Override
            public View onFocusSearch(View focused, int direction) {
                if (direction == View.FOCUS_UP) {
                    if (resultsFrame.hasFocus()) {
                        return seachEditText;
                    }
                }
                return null;
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Resolves the stripe from the clicked item itself (a header card) or else from its row.
        // managers stays null until the first ManagerHolder arrives in loadQuery, so a click
        // before then gets a null holder.
        setOnItemViewClickedListener(new StripeOnItemViewClickListener((SingleActivity) getActivity()) {
            @Override
            public Stripe getStripe(Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
                if (item instanceof Stripe) {
                    return (Stripe) item;
                } else if (row instanceof StripeSourcedListRow) {
                    return ((StripeSourcedListRow) row).getStripe();
                } else {
                    return null;
                }
            }

            @Override
            public ManagerHolder getManagerHolder() {
                return managers;
            }

            @Override
            public void willClick(Object item) {
            }

            @Override
            public ContentSelectedObject getContentSelectedObject(Row row, Object item, RowPresenter.ViewHolder itemViewHolder) {
                return null;
            }
        });
    }

    /**
     * Resolves a colour resource with no theme.
     */
    private int getColor(final int resId) {
        return ResourcesCompat.getColor(getResources(), resId, null);
    }

    /**
     * The "query" argument takes priority over mPromisedQuery; in either case the loadQuery guard
     * decides whether anything is actually fetched again. setSearchQuery with false fills the text
     * box without submitting it.
     */
    @Override
    public void onResume() {
        super.onResume();

        restoreNoResultMessage();

        // With no arguments at all, nothing is reloaded on resume, even when mPromisedQuery is
        // set.
        if (getArguments() != null) {
            String query = getArguments().getString("query");
            String filters = getArguments().getString("search_filters");
            if (!TextUtils.isEmpty(query)) {
                loadQuery(query, filters);
                setSearchQuery(query, false);
            } else if (!TextUtils.isEmpty(mPromisedQuery)) {
                loadQuery(mPromisedQuery, filters);
                setSearchQuery(mPromisedQuery, false);
                updateSearchBarVisibility();
            }
        }
        ((BaseTvActivity) getActivity()).clearBackground();

        if (null != callbacks && shouldMuteBackgroundPlayback()) {
            callbacks.playbackMute();
        }

        AnalyticsEventListenerImpl.screenPresented("SearchResults");
    }

    /**
     * What leanback's package-private updateSearchBarVisibility does: the search bar shows while
     * the first row (or none) is selected.
     */
    private void updateSearchBarVisibility() {
        // Example: no rows fragment (position -1) or row 0 selected keeps the bar visible; row 2
        // selected with a non-empty adapter hides it.
        int position = getRowsSupportFragment() != null ? getRowsSupportFragment().getSelectedPosition() : -1;
        getView().findViewById(R.id.lb_search_bar).setVisibility(
                position <= 0 || mRowsAdapter == null || mRowsAdapter.size() == 0 ? View.VISIBLE : View.GONE);
    }

    // Background playback is currently never muted while searching.
    private boolean shouldMuteBackgroundPlayback() {
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (null != callbacks) {
            if (shouldMuteBackgroundPlayback()) {
                callbacks.playbackUnmute();
            }
        }
    }

    @Override
    public void onDestroyView() {
        hopes.drop();
        // A search still loading has just lost its rows' pagers: it is stopped and forgotten, so
        // onResume starts it again.
        if (mSearchPromiseGroup != null && !mSearchPromiseGroup.isFinished()) {
            mSearchPromiseGroup.cancel();
            mSearchPromiseGroup = null;
        }

        // Must run while tvNoResult still exists, so that onResume can put the same message back
        // on the new view.
        saveNoResultMessage();

        super.onDestroyView();
    }

    /**
     * Only a successful speech result is used; submitting it through setSearchQuery leads on to
     * onQueryTextSubmit and so to loadQuery.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == REQUEST_SPEECH && resultCode == Activity.RESULT_OK) {
            setSearchQuery(data, true);
        }
    }

    @Override
    public ObjectAdapter getResultsAdapter() {
        return mRowsAdapter;
    }

    /**
     * Typing only logs; a search starts solely on submit.
     */
    @Override
    public boolean onQueryTextChange(String newQuery) {
        Log.i(TAG, String.format("Search Query Text Change %s", newQuery));
        return true;
    }

    /**
     * A typed submission logs an analytics search with -1 and runs with no filters, so any
     * "search_filters" argument applies only to queries started from onResume.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        Log.i(TAG, String.format("Search Query Text Submit %s", query));
        SingleActivity activity = (SingleActivity) getActivity();
        if (activity != null) {
            activity.getAnalyticsListener().onSearch(-1, query);
        }
        loadQuery(query, null);
        return true;
    }

    /**
     * False while the rows fragment has no adapter, as right after loadQuery clears it for a new
     * search.
     */
    public boolean hasResults() {
        return getRowsSupportFragment().getAdapter() != null && mRowsAdapter.size() > 0;
    }

    /**
     * Waits for the session's ManagerHolder and keeps it in managers for click handling before
     * searching; on error it only logs, so no rows or loading indicator are changed.
     */
    public void loadQuery(final String query, final String searchFilters) {
        hope(ItvSession.getInstance().home()).subscribe(new Promise.UICallback<ManagerHolder>(this) {
            @Override
            protected void onArrival(ManagerHolder payload) {
                managers = payload;
                ItvLog.d(TAG, "onArrival() (ManagerHolder: " + payload);
                loadQuery(query, payload, searchFilters);
            }

            @Override
            protected void onError(Exception e) {
                ItvLog.d(TAG, "Won't initialize because of error", e);
            }
        });
    }

    private void loadQuery(final String query, final ManagerHolder managerHolder, String searchFilters) {
        final ArrayList<PagerPromise<List<CommonInfo>>> promisesOfAll = new ArrayList<>();
        final List<SourcedListRow> fallbackStripes = new ArrayList<>();//prepare for fallbacks

        // A query equal to the one already started does nothing, so resubmitting it or resuming
        // with the same arguments does not restart the search, unless the view went away while it
        // was loading.
        if (!TextUtils.isEmpty(query) && (!query.equals(mPromisedQuery) || mSearchPromiseGroup == null)) {
            // From here on the new query replaces the old one: its rows are detached, the
            // no-result message is hidden and forgotten, and any earlier group is unsubscribed and
            // cancelled.
            mPromisedQuery = query;
            getRowsSupportFragment().setAdapter(null);

            tvNoResult.setVisibility(View.GONE);
            noResult = null;

            if (mSearchPromiseGroup != null) {
                ItvLog.d(TAG, String.format(Locale.US, "Trying to cancel searchPromise (isRunning: %s)", mSearchPromiseGroup.isRunning()));
                // Unsubscribing first keeps the old group's result away from this fragment; finish
                // also checks the group's identity in case a result is already queued.
                mSearchPromiseGroup.unsubscribe(this);
                mSearchPromiseGroup.cancel();
            }

            if (TextUtils.isEmpty(query)) {
                getLoadingView().setVisibility(View.GONE);
                return;
            }

            // The optional "query_type" argument narrows the providers; without arguments a null
            // type is passed.
            ItvObjectType queryType = ItvObjectType.valueOfOpt(getArguments() != null ? getArguments().getString("query_type") : null);
            getLoadingView().setVisibility(View.VISIBLE);

            // One row is attempted per returned provider, so the search manager decides both the
            // rows and their order.
            mProviders = managerHolder.search.getSearchables(query, searchFilters, queryType);
            superheroListPresenter.setHoverCardPresenterSelector(new SuperheroHoverPresenter(managerHolder, Promise.Fragile.from(SearchFragment.this)));

            mRowsAdapter.clear();

            hasSearchableResults = false;

            // A searchable root uses its JSON stripe with the provider as category, or else a
            // built search stripe indexed by i. A non-searchable root parses its JSON stripe
            // without a category and takes the provider from the stripe.
            for (int i = 0; i < mProviders.size(); i++) {
                ItvParentObject provider;
                ItvRootObject rootObject = mProviders.get(i).getRoot();
                Stripe stripe;

                if (rootObject.isSearchable()) {
                    provider = mProviders.get(i);
                    stripe = rootObject.searchStripeObject.jsonStripe != null ?
                            Stripe.parseStripe(rootObject.searchStripeObject.jsonStripe, ItvSession.getInstance(), provider) :
                            Stripe.buildSearchStripe(provider, i);
                } else {
                    stripe = Stripe.parseStripe(rootObject.searchStripeObject.jsonStripe, ItvSession.getInstance(), null);
                    provider = stripe != null ? stripe.category : null; //stripe can be null
                }

                // Without a stripe there is no row and the provider's pager is never requested.
                if (stripe == null) { //do not proceed on missing stripe
                    continue;
                }

                // The pager joins the group as soon as it is held, before the row is built.
                PagerPromise<List<CommonInfo>> pagerPromise = hope(provider.getPagingPromise());
                promisesOfAll.add(pagerPromise);

                List<Object> stripeAssets = Collections.emptyList();

                // Starts with the loading placeholder, because stripeAssets is empty.
                final SourcedListRow listRow = createRowWithType(getActivity(), managerHolder, provider, stripeAssets, stripe);
                if (listRow==null) continue;

                // Fallback rows stay off screen for now, but every row, fallback or not, is
                // tracked in fallbackStripes in case the search ends with no results.
                if (!rootObject.searchStripeObject.isFallback) {
                    mRowsAdapter.add(listRow);
                }
                fallbackStripes.add(listRow);
                final ItvParentObject parentObject = provider;
                final Stripe finalStripe = stripe;
                // Runs for each page the pager delivers. A non-empty page rebuilds the whole row
                // as an optional header card, at most maxItems assets and an optional category
                // card. Example: header presented, maxItems 10, a 12-item page and a CONDITIONAL
                // button give 1 + 10 + 1 = 12 items. An empty page removes the row.
                pagerPromise.subscribeRecurring(new Promise.UICallback<List<CommonInfo>>(SearchFragment.this) {
                    @Override
                    protected void onArrival(List<CommonInfo> payload) {
                        boolean isSelected = false;
                        if (!payload.isEmpty()) {
                            ItvParentObject category = finalStripe.category;

                            List<Object> stripeAssets = new ArrayList<>();

                            // Read before replaceAll: true when the row held exactly one item, as
                            // it does while only the loading placeholder is shown.
                            isSelected = listRow.getAdapter().size() == 1;

                            if (!finalStripe.style.isSuperhero()) {
                                if (finalStripe.header != null && finalStripe.header.isHeaderItemPresented)
                                    stripeAssets.add(finalStripe);
                            }

                            if (payload.size() > finalStripe.maxItems) {
                                stripeAssets.addAll(payload.subList(0, finalStripe.maxItems));
                            } else {
                                stripeAssets.addAll(payload);
                            }

                            if (!finalStripe.style.isSuperhero()) {
                                if (finalStripe.button.visibility.equals(StripeButton.Visibility.SHOWN)) {
                                    stripeAssets.add(category);
                                } else if (finalStripe.button.visibility.equals(StripeButton.Visibility.CONDITIONAL)) {
                                    if (payload.size() > finalStripe.maxItems) {
                                        stripeAssets.add(category);
                                    }
                                }
                            }
                            listRow.replaceAll(stripeAssets);
                            // Only rows of searchable roots mark the search as having real
                            // results.
                            if (rootObject.isSearchable()) {
                                hasSearchableResults = true;
                            }
                        } else {
                            mRowsAdapter.remove(listRow);
                            fallbackStripes.remove(listRow);
                        }

                        // Auto-selection happens only for the row whose provider is first in
                        // mProviders; a fallback row whose category is not in that list gives -1
                        // and never triggers it.
                        if (mProviders.indexOf(parentObject) == 0 && isSelected) {
                            selectFirstElementOfRow();
                        }
                        // The spinner hides as soon as any row answers, before the group finishes.
                        getLoadingView().setVisibility(View.GONE);
                    }

                    // A failed pager removes its row from the screen and from the fallback
                    // candidates.
                    @Override
                    protected void onError(Exception e) {
                        mRowsAdapter.remove(listRow);
                        fallbackStripes.remove(listRow);
                        getLoadingView().setVisibility(View.GONE);
                    }
                });
            }

            // Combines all pagers into one flag: true as soon as any pager's result is non-empty.
            // Interrupted or failed pagers count as having no items.
            final PromiseGroup<Boolean, List<CommonInfo>> resultPromise = new PromiseGroup<>(
                    new Functions.FN<Future<Boolean>, Future<List<CommonInfo>>>() {
                        @Override
                        public Future<Boolean> apply(Future<List<CommonInfo>>[] promises) {
                            boolean anyItems = false;
                            for (Future<List<CommonInfo>> promise : promises) {
                                try {
                                    if (promise.get().size() > 0) {
                                        anyItems = true;
                                        break;
                                    }
                                } catch (InterruptedException ignored) {
                                } catch (ExecutionException ignored) {
                                }
                            }

                            return new Present<>(anyItems);
                        }
                    }, promisesOfAll);
            // Stored before subscribing so that finish can compare against it.
            mSearchPromiseGroup = resultPromise;

            resultPromise.subscribe(new Promise.UICallback<Boolean>(SearchFragment.this) {
                @Override
                protected void onArrival(Boolean anyItems) {
                    finish(anyItems);
                }

                @Override
                protected void onError(Exception e) {
                    finish(false);
                }

                // hasFallbackStripes reflects the rows that are still left after empty or failed
                // pagers removed theirs.
                private void finish(boolean anyItems) {
                    boolean hasFallbackStripes = !fallbackStripes.isEmpty();
                    if (resultPromise != mSearchPromiseGroup) {
                        return;
                    }

                    getLoadingView().setVisibility(View.GONE);

                    int offset = 0;
                    // No results means that no pager had items or that no searchable row was
                    // filled. The message then quotes the query, so abc appears as 'abc' in place
                    // of <searchTerms>. The adapter is replaced by every row still tracked,
                    // fallbacks included.
                    if (!anyItems || !hasSearchableResults) {
                        String noResultText = hasFallbackStripes ?
                                UIUtils.noDefaultResult :
                                UIUtils.noResult;
                        tvNoResult.setText(noResultText.replace("<searchTerms>", "'" + query + "'"));
                        tvNoResult.setVisibility(View.VISIBLE);
                        if (hasFallbackStripes) {
                            mRowsAdapter.replaceAll(fallbackStripes);
                        }

                        // The message's measured height plus spacing11 becomes extra offset so the
                        // rows sit below the message; with results the offset is 0.
                        tvNoResult.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                        offset = tvNoResult.getMeasuredHeight() + getResources().getDimensionPixelSize(R.dimen.spacing11);
                    }

                    setVerticalGridViewTopPadding(offset);

                }
            });
        }
    }

    /**
     * Sets the grid's window alignment offset, not a padding: search bar height + bar top padding
     * + offset + spacing11, for example 100 + 20 + 0 + 24 = 144 px. It does nothing without a
     * view.
     */
    private void setVerticalGridViewTopPadding(int offset) {
        if (getView() != null) {

            int searchHeight = getView().findViewById(R.id.lb_search_bar).getHeight();
            int lbSearchBarPadding = getResources().getDimensionPixelSize(R.dimen.lb_search_bar_padding_top);

            getRowsSupportFragment().getVerticalGridView().setWindowAlignmentOffset(searchHeight + lbSearchBarPadding + offset + getResources().getDimensionPixelSize(R.dimen.spacing11));
        }
    }

    /**
     * Assumes the view exists; each caller runs while the fragment has one.
     */
    private View getLoadingView() {
        return getView().findViewById(R.id.loading_progress);
    }

    /**
     * Asks every provider of the last search to re-page at CRITICAL priority; the recurring row
     * subscriptions from loadQuery are where new pages are handled.
     */
    @Override
    public void refresh() {
        if (null != mProviders) {
            for (final ItvParentObject p : mProviders) {
                p.getPagingPromise().refresh(Pipeline.Priority.CRITICAL);
            }
        }
    }

    /**
     * Passes the promise to hopes and returns the same typed instance, so calls can be chained on
     * it.
     */
    @Override
    public <T, P extends Promise<T>> P hope(final P promise) {
        return hopes.hold(promise);
    }

    /**
     * Every row gets its own adapter and SearchPresenter. Empty data is replaced by a single
     * loading MessageRow, which SearchListRowPresenter treats as an empty row. Regular rows take
     * the provider's hash code as their id for the selection listener, while superhero rows get a
     * blank header and no id here.
     */
    StripeSourcedListRow createRowWithType(Context context, ManagerHolder managerHolder, ItvParentObject category, List<Object> data, Stripe stripe) {
        HeaderItem headerItem = new HeaderItem(0, stripe.isTitleShown() ? stripe.getTitle() : "");
        CustomObjectAdapter listRowAdapter = new CustomObjectAdapter(new SearchPresenter(context, managerHolder, Promise.Fragile.from(SearchFragment.this), getResources().getDimensionPixelSize(R.dimen.default_image_card_height), getResources().getDimensionPixelSize(R.dimen.lb_search_result_text_size), stripe));

        List<Object> stripeAssets = data;
        if (data.size() == 0) {
            stripeAssets = new ArrayList<>();
            stripeAssets.add(new MessageRow(getResources().getString(R.string.loading)));
        }
        listRowAdapter.replaceAll(stripeAssets);

        int rowId = category.hashCode();
        if (stripe.style.isSuperhero()) {
            return new VodStorefrontFragment.SuperheroSourcedListRow(new HeaderItem(""), listRowAdapter, stripe);
        } else {
            return new StripeSourcedListRow(rowId, headerItem, listRowAdapter, stripe);
        }
    }

    /**
     * Plain text item used for the loading placeholder card and drawn by MessagePresenter.
     */
    public static class MessageRow {
        private String title;

        public MessageRow(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }
    }

    /**
     * Keeps a row that holds only the placeholder at full select level, so it is drawn as selected
     * whatever its focus; all other rows use the parent's behaviour.
     */
    private static class SearchListRowPresenter extends CustomListRowPresenter {
        public SearchListRowPresenter(Context context) {
            super(context, true);
        }

        @Override
        protected void applySelectLevelToChild(ViewHolder rowViewHolder, View childView) {
            if (isEmptyRow(rowViewHolder) && getSelectLevel(rowViewHolder) < 1.0f) {
                setSelectLevel(rowViewHolder, 1f);
            } else {
                super.applySelectLevelToChild(rowViewHolder, childView);
            }
        }

        /**
         * True only for a SourcedListRow whose adapter holds exactly one item and that item is a
         * MessageRow.
         */
        private boolean isEmptyRow(ViewHolder rowViewHolder) {
            if (rowViewHolder.getRowObject() instanceof SourcedListRow) {
                SourcedListRow currentRowToCheck = (SourcedListRow) rowViewHolder.getRowObject();
                if (currentRowToCheck.getCustomObjectAdapter().size() == 1 &&
                        currentRowToCheck.getCustomObjectAdapter().get(0) instanceof MessageRow) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Draws a MessageRow as centred text spanning the display width at the given card height.
     */
    public static class MessagePresenter extends Presenter {

        private final int mCardHeight;
        private final float mTextSize;

        public MessagePresenter(int cardHeight, float textSize) {
            mCardHeight = cardHeight;
            mTextSize = textSize;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent) {
            TextView view = new TextView(parent.getContext());
            try {
                // The width comes from the default display, so the placeholder covers the full
                // screen width rather than a card's width.
                Display display = ((WindowManager) parent.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int width = size.x;
                view.setLayoutParams(new FrameLayout.LayoutParams(width, mCardHeight));
                view.setGravity(Gravity.CENTER);
                view.setTextSize(mTextSize);
            } catch (NullPointerException ex) {
            }
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, Object item) {
            ((TextView) viewHolder.view).setText(((MessageRow) item).getTitle());
        }

        @Override
        public void onUnbindViewHolder(ViewHolder viewHolder) {
        }
    }

    /**
     * Per-row selector: CommonInfo assets and Stripe header cards go to the asset presenter,
     * MessageRow placeholders go to the message presenter, and any other type throws
     * IllegalArgumentException.
     */
    private static class SearchPresenter extends PresenterSelector {

        private Presenter assetPresenter;

        private Presenter messagePresenter;

        public SearchPresenter(Context context, ManagerHolder managerHolder, Promise.Fragile fragile , int cardHeight, float textSize, Stripe stripe) {
            // Superhero stripes use a card theme with fit-centre images, hidden metadata and the
            // style's image tags; other stripes use the regular stripe presenter.
            if (stripe.style.isSuperhero()) {
                assetPresenter = new AssetViewPresenter(fragile , context, R.style.SuperheroCardTheme, ImageView.ScaleType.FIT_CENTER, StripeStyle.METADATA_HIDDEN, stripe.style);
                ((AssetViewPresenter) assetPresenter).setImageTagsMandatory(stripe.style.imageTagsMandatory);
                ((AssetViewPresenter) assetPresenter).setImageTagsOptional(stripe.style.imageTagsOptional);
            } else {
                assetPresenter = new RegularStripeAssetViewPresenter(managerHolder, fragile , context, stripe);
            }

            messagePresenter = new MessagePresenter(cardHeight, textSize);
        }

        @Override
        public Presenter getPresenter(Object item) {
            Presenter resultPresenter;
            if (item instanceof CommonInfo || item instanceof Stripe) {
                resultPresenter = assetPresenter;
            } else if (item instanceof MessageRow) {
                resultPresenter = messagePresenter;
            } else {
                String message = "Can't find presenter for " + item.getClass();
                throw new IllegalArgumentException(message);
            }

            return resultPresenter;
        }
    }

    /**
     * With no callbacks set, onResume and onPause make no mute calls.
     */
    public void setCallbacks(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Renders a text drawable into a bitmap the size of lb_ic_in_app_search's intrinsic bounds and
     * wraps that bitmap as a drawable.
     */
    private Drawable getKeyboardDrawable () {
        TextDrawable textDrawable = new TextDrawable(getContext(), "\ue996", R.color.common_background, R.color.common_background);
        Drawable drawable = getResources().getDrawable(R.drawable.lb_ic_in_app_search);
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        textDrawable.setBounds(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        textDrawable.draw(canvas);
        return new BitmapDrawable(getResources(), bitmap);
    }

    /**
     * Keeps the text only when the message is visible and non-empty; otherwise null, so onResume
     * leaves the message as it is.
     */
    private void saveNoResultMessage() {
        if ((tvNoResult.getVisibility() == View.VISIBLE)
                && (tvNoResult.getText().length() > 0)) {
            noResult = tvNoResult.getText().toString();
        } else {
            noResult = null;
        }
    }

    private void restoreNoResultMessage() {
        if (noResult != null) {
            tvNoResult.setText(noResult);
            tvNoResult.setVisibility(View.VISIBLE);
        }
    }

    /**
     * After the leanback task selects the item, it requests focus on the rows grid so that focus
     * moves into the results list.
     */
    private static class CustomSelectItemViewHolderTask extends ListRowPresenter.SelectItemViewHolderTask {

        private RowsSupportFragment mRowsSupportFragment;

        private CustomSelectItemViewHolderTask(int position, RowsSupportFragment rowsSupportFragment) {
            super(position);
            mRowsSupportFragment = rowsSupportFragment;
        }

        @Override
        public void run(Presenter.ViewHolder selectedHolder) {
            super.run(selectedHolder);
            VerticalGridView gridView = mRowsSupportFragment.getVerticalGridView();
            if (gridView != null) {
                gridView.requestFocus();
            }
        }
    }

    /**
     * Keeps the currently selected row and selects its item 0, then focuses the grid; it selects
     * inside whichever row is selected, which need not be the first provider's row.
     */
    private void selectFirstElementOfRow() {
        getRowsSupportFragment().setSelectedPosition(getRowsSupportFragment().getSelectedPosition(), false, new CustomSelectItemViewHolderTask(0, getRowsSupportFragment()));
    }
}
