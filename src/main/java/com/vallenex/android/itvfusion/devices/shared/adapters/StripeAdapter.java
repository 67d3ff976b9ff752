/*
 * Shows a page of stripes as vertical rows. A promise given to subscribeStripes feeds setStripes
 * on each result or error. setStripes replaces the stripe list, drops the item adapters of stripes
 * that are gone, marks the page loaded, and runs a one-shot callback. Each stripe row gets its own
 * horizontal list, whose item adapter is created on first bind and cached per stripe. Clicks on
 * items are wired when the item views attach. reload makes every stripe fetch its items again
 * before it follows a new stripe promise.
 */
package com.vallenex.android.itvfusion.devices.shared.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.vallenex.android.ManagerHolder;
import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.adapters.holders.stripe.NoResultViewHolder;
import com.vallenex.android.itvfusion.devices.shared.adapters.holders.stripe.RegularStripeViewHolder;
import com.vallenex.android.itvfusion.devices.shared.adapters.holders.stripe.StripeViewHolder;
import com.vallenex.android.itvfusion.devices.shared.utils.ItemOffsetDecoration;
import com.vallenex.android.utils.async.Promise;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The rows of a page of stripes. Each stripe is a {@link RegularStripeViewHolder} row (its view
 * type is the stripe's style type, which sizes the row) showing its items through a
 * {@link StripeItemAdapter}, or a superhero one for superhero stripes. A page without stripes
 * shows one {@link NoResultViewHolder} row with the no-results message.
 */
public class StripeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The view type of the single no-results row; getItemViewType returns it whenever the stripe
     * list is empty.
     */
    private static final int VIEW_TYPE_NO_RESULT = -1;

    /**
     * Told when a stripe's "show all" is chosen.
     */
    public interface OnSeeAllClickListener {
        void onSeeAll(Stripe stripe);
    }

    /**
     * Told when an item of a stripe is chosen.
     */
    public interface OnItemClickListener {
        void onItemClick(Object item, View view, Stripe stripe);
    }

    private final Context context;
    private final Promise.Holder hopes;
    private final ManagerHolder managers;
    private final int noResultsMsg;
    private final OnSeeAllClickListener seeAllClickListener;
    private final OnItemClickListener itemClickListener;
    /**
     * This list is refilled in place by setStripes, and getStripes hands out this same list.
     */
    private final List<Stripe> stripes = new ArrayList<>();
    /** Each stripe's item adapter, made once: it follows the stripe's items from then on. */
    private final Map<Stripe, RecyclerAdapter<CommonInfo>> itemAdapters = new HashMap<>();
    /**
     * The promise followed now, kept so that the next subscribeStripes can unsubscribe the
     * callback from it.
     */
    private Promise<List<Stripe>> stripesPromise;
    private String query;
    /**
     * Stays false until the first result or error arrives, so an empty page shows no rows instead
     * of the no-results message while loading.
     */
    private boolean loaded;
    private RecyclerView recyclerView;
    private Runnable onStripesShown;

    private final Promise.Callback<List<Stripe>> stripesCallback;

    public StripeAdapter(Context context, Promise.Holder hopes, ManagerHolder managers, int noResultsMsg,
                         OnSeeAllClickListener seeAllClickListener, OnItemClickListener itemClickListener) {
        this.context = context;
        this.hopes = hopes;
        this.managers = managers;
        this.noResultsMsg = noResultsMsg;
        this.seeAllClickListener = seeAllClickListener;
        this.itemClickListener = itemClickListener;
        // The callback is built once so the same instance can be unsubscribed later. An error is
        // shown as an empty page, which brings up the no-results row.
        stripesCallback = new Promise.UICallback<List<Stripe>>(hopes.getFragile()) {
            @Override
            protected void onArrival(List<Stripe> result) {
                setStripes(result);
            }

            @Override
            protected void onError(Exception error) {
                setStripes(Collections.<Stripe>emptyList());
            }
        };
    }

    /**
     * Shows the stripes {@code promise} gives, each time it gives them; the stripes followed
     * before are dropped.
     */
    public void subscribeStripes(Promise<List<Stripe>> promise) {
        // Unsubscribing first keeps a late result of the old promise from replacing the stripes of
        // the new one.
        if (stripesPromise != null) {
            stripesPromise.unsubscribe(stripesCallback);
        }
        stripesPromise = promise;
        // A null promise only stops following; the stripes already shown stay.
        if (promise != null) {
            hopes.hold(promise).subscribeRecurring(stripesCallback);
        }
    }

    /**
     * Loads every stripe's items again, and shows the stripes {@code promise} gives.
     */
    public void reload(Promise<List<Stripe>> promise) {
        // The paging results are forgotten before the item adapters below call subscribe again.
        for (Stripe stripe : stripes) {
            stripe.getPagingPromise().forgetResult(Promise.Amnesia.FULL);
        }
        // Every cached adapter is cast to StripeItemAdapter, so the superhero adapters made in
        // getItemAdapter must extend it, or this throws ClassCastException.
        for (RecyclerAdapter<CommonInfo> adapter : itemAdapters.values()) {
            ((StripeItemAdapter) adapter).subscribe();
            // bound anew even when the items come back the same: the parental lock may show them otherwise now
            adapter.notifyDataSetChanged();
        }
        // The old stripes stay on screen until the new promise delivers.
        subscribeStripes(promise);
    }

    /** The search the stripes are the results of; it is named in the no-results message. */
    public void setQuery(String query) {
        this.query = query;
    }

    /** Runs once the next stripes are shown. */
    public void setOnStripesShown(Runnable onStripesShown) {
        this.onStripesShown = onStripesShown;
    }

    /**
     * Drops the list's item decorations (kept for the previous stripes), keeping the space between
     * the rows.
     */
    public void clearItemDecorations() {
        // With no list attached there is nothing to clear; the next attach adds the row spacing
        // itself.
        if (recyclerView != null) {
            while (recyclerView.getItemDecorationCount() > 0) {
                recyclerView.removeItemDecorationAt(0);
            }
            // The row offset is put back as the only decoration, so the spacing between rows
            // survives the clear.
            recyclerView.addItemDecoration(new ItemOffsetDecoration(context, R.dimen.stripe_rows_offset));
        }
    }

    public List<Stripe> getStripes() {
        return stripes;
    }

    private void setStripes(List<Stripe> result) {
        stripes.clear();
        stripes.addAll(result);
        // This keeps the map from growing with stripes that are gone. Lookup uses Stripe's equals
        // and hashCode, so a new stripe equal to an old one reuses the old one's adapter and
        // items.
        itemAdapters.keySet().retainAll(stripes);
        loaded = true;
        notifyDataSetChanged();
        // The field is cleared before the callback runs, so it fires once and can set a new
        // callback from inside run.
        if (onStripesShown != null) {
            Runnable shown = onStripesShown;
            onStripesShown = null;
            shown.run();
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // Spacing is added only to a list with no decorations, so attaching again does not stack a
        // second offset.
        if (recyclerView.getItemDecorationCount() == 0) {
            recyclerView.addItemDecoration(new ItemOffsetDecoration(context, R.dimen.stripe_rows_offset));
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = null;
    }

    @Override
    public int getItemCount() {
        // Before the first result this gives 0. After a load with no stripes it gives 1 (the
        // no-results row), and with three stripes it gives 3.
        return loaded && stripes.isEmpty() ? 1 : stripes.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Rows of different style types get different view types, so RecyclerView never binds a
        // stripe into a holder built for another type.
        return stripes.isEmpty() ? VIEW_TYPE_NO_RESULT : stripes.get(position).style.stripeType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == VIEW_TYPE_NO_RESULT) {
            return new NoResultViewHolder((TextView) inflater.inflate(R.layout.stripe_no_result, parent, false));
        }
        View row = inflater.inflate(R.layout.stripe_regular, parent, false);
        // Superhero stripes use this same row holder; only the item adapter given at bind differs.
        RegularStripeViewHolder holder = new RegularStripeViewHolder(row, viewType,
                context.getString(R.string.stripe_no_items), hopes, seeAllClickListener, false);
        holder.recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        // Item views get a click listener when they attach and lose it when they detach, so a
        // recycled view never keeps a stale one. A click reads the item from the view's tag and
        // the stripe from R.id.stripe_tag; a view without a tag is ignored.
        holder.recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                view.setOnClickListener(v -> {
                    if (itemClickListener != null && v.getTag() != null) {
                        itemClickListener.onItemClick(v.getTag(), v, (Stripe) v.getTag(R.id.stripe_tag));
                    }
                });
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
                view.setOnClickListener(null);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // A null or empty query goes into the message as "", so "null" is never shown.
        if (holder instanceof NoResultViewHolder) {
            ((NoResultViewHolder) holder).getTextView().setText(
                    context.getString(noResultsMsg, TextUtils.isEmpty(query) ? "" : query));
            return;
        }
        Stripe stripe = stripes.get(position);
        ((StripeViewHolder) holder).bind(stripe, getItemAdapter(stripe), position);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Only stripe rows hold bound state to release; the no-results row holds none.
        if (holder instanceof StripeViewHolder) {
            ((StripeViewHolder) holder).unbind();
        }
    }

    /**
     * The adapter is created on the first bind and then kept, so a stripe row scrolled away and
     * back gets the same adapter and items. Superhero stripes get a widescreen or plain superhero
     * adapter, and all other stripes get a StripeItemAdapter, each starting with an empty item
     * list.
     */
    private RecyclerAdapter<CommonInfo> getItemAdapter(Stripe stripe) {
        RecyclerAdapter<CommonInfo> adapter = itemAdapters.get(stripe);
        if (adapter == null) {
            List<CommonInfo> items = new ArrayList<>();
            if (stripe.style.isSuperhero()) {
                adapter = stripe.style.isWidescreen()
                        ? new SuperheroWidescreenItemAdapter(context, hopes, stripe, items, managers)
                        : new SuperheroItemAdapter(context, hopes, stripe, items, managers);
            } else {
                adapter = new StripeItemAdapter(context, hopes, stripe, items, managers);
            }
            itemAdapters.put(stripe, adapter);
        }
        return adapter;
    }
}
