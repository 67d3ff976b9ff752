/*
 * Shows every item of a stripe in a grid, with the stripe's applied filters above it. The base
 * onViewCreated calls getContentView, which finds the grid and filter views, sends taps on the
 * grid's rows to the main screen and shows the root stripe. show sizes the grid from the stripe's
 * style, gives it an adapter with no item limit, and hides or fills the filter view. Tapping a
 * filter builds the same category without it, makes a stripe from that, stores it as the root
 * object and shows it again. Subclasses supply the layout and how the filters are drawn.
 */
package com.vallenex.android.itvfusion.devices.shared.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.vallenex.android.ItvParentObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.android.backoffice.vod.VodFilterItem;
import com.vallenex.android.backoffice.vod.VodStorefrontManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.adapters.StripeItemAdapter;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.interfaces.OnFilterClickListener;
import com.vallenex.android.itvfusion.devices.shared.utils.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * All the items of a stripe in a grid (the "show all" of a stripe), with the filters the items
 * pass above it: tapping a filter removes it. Tablets and phones lay the filters out their way.
 */
public abstract class VodFilteredListSharedFragment extends SharedFragment<Stripe> implements OnFilterClickListener {

    private RecyclerView grid;
    private View filters;

    /** The layout: a grid (vod_filtered_list) and the filters' view (vod_filter_items). */
    protected abstract int getLayoutId();

    /** Shows {@code items} as applied filters in {@code filterView}. */
    protected abstract void showFilters(View filterView, List<VodFilterItem> items, OnFilterClickListener listener);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    protected View getContentView(ViewGroup rootView) {
        grid = rootView.findViewById(R.id.vod_filtered_list);
        filters = rootView.findViewById(R.id.vod_filter_items);
        // Rows get a click listener as they attach and lose it as they detach.
        grid.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                view.setOnClickListener(v -> {
                    // The tapped row's tag is the item and its stripe_tag is the stripe; a row
                    // without a tag is ignored.
                    if (getMainScreen() != null && v.getTag() != null) {
                        getMainScreen().onAssetClick(v.getTag(), v, (Stripe) v.getTag(R.id.stripe_tag));
                    }
                });
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
                view.setOnClickListener(null);
            }
        });
        show(getRootObject());
        return grid;
    }

    @Override
    protected View getTitleView(ViewGroup rootView) {
        return rootView.findViewById(R.id.vod_filtered_list_title);
    }

    private void show(Stripe stripe) {
        ItvSession session = ItvSession.getInstance();
        ManagerHolder managers = new ManagerHolder(session, session.getSavedLoginData());
        // The column count comes from the stripe's item style and poster scaling.
        grid.setLayoutManager(new GridLayoutManager(getContext(),
                AppUtils.getNumColumns(getContext(), stripe.style.itemStyle, stripe.style.posterScaling)));
        // the whole category: the stripe's maxItems is what its row showed
        grid.setAdapter(new StripeItemAdapter(getContext(), hopes, stripe.withMaxItems(Integer.MAX_VALUE), new ArrayList<CommonInfo>(), managers, true));
        // getFilters never returns null, so an empty list is the only case that hides the filter
        // view.
        List<VodFilterItem> applied = getFilters(stripe);
        if (applied.isEmpty()) {
            filters.setVisibility(View.GONE);
        } else {
            filters.setVisibility(View.VISIBLE);
            showFilters(filters, applied, this);
        }
    }

    /**
     * The list is empty unless the category is a filter stripe with a non-null filter list.
     */
    private static List<VodFilterItem> getFilters(Stripe stripe) {
        if (stripe.category instanceof VodStorefrontManager.VodStorefrontFilterStripe) {
            List<VodFilterItem> filters = ((VodStorefrontManager.VodStorefrontFilterStripe) stripe.category).getFilters();
            if (filters != null) {
                return filters;
            }
        }
        return Collections.emptyList();
    }

    /**
     * Shows the items without the {@code item} filter.
     */
    @Override
    public void onFilterClicked(VodFilterItem item) {
        Stripe stripe = getRootObject();
        // This cast holds: filters are shown, and so can be tapped, only when getFilters found a
        // filter stripe.
        VodStorefrontManager.VodStorefrontFilterStripe category = (VodStorefrontManager.VodStorefrontFilterStripe) stripe.category;
        // The list is copied so the category's own list stays unchanged. remove drops one equal
        // item, and an unknown item leaves the list as it was.
        List<VodFilterItem> remaining = new ArrayList<>(getFilters(stripe));
        remaining.remove(item);
        String uri = category.getUri();
        // The id is the text after the uri's last '/'. For "a/b/c" that is "c"; with no '/',
        // lastIndexOf gives -1, so the whole uri is used.
        ItvParentObject filtered = new VodStorefrontManager.VodStorefrontFilterStripe(uri.substring(uri.lastIndexOf('/') + 1),
                category.getTitleRes(), remaining, category.getStripeType());
        filtered.setTitle(category.getTitle());
        // The list has one category, so buildStripes yields one stripe. It keeps the current
        // maxItems, which show lifts again.
        Stripe narrowed = Stripe.buildStripes(getContext(), Collections.singletonList(filtered), false, false, stripe.maxItems).get(0);
        // The narrowed stripe is stored before it is shown, so the next tap removes from the
        // filters that are left.
        setRootObject(narrowed);
        show(narrowed);
    }

    @Override
    public ItvFragmentType getType() {
        return ItvFragmentType.VOD_STOREFRONT;
    }
}
