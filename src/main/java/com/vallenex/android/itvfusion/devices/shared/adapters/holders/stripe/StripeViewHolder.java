/*
 * Base holder for one horizontal stripe: it binds a stripe's category to a nested RecyclerView and
 * switches between loading indicator, list, error text and an empty-watchlist placeholder as the
 * category's paging promise reports. bind unbinds first, sizes the container, subscribes one
 * recurring UI callback to the promise and swaps in the adapter only when it differs. Each arrival
 * or error goes to updateVisibility, which subclasses extend; an error counts as an empty result.
 * The holder is itself the Runnable posted to show the loading indicator, which appears only if
 * loading still runs after one second.
 */
package com.vallenex.android.itvfusion.devices.shared.adapters.holders.stripe;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.vallenex.android.ItvParentObject;
import com.vallenex.android.PagerPromise;
import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.android.backoffice.configurables.StripeStyle;
import com.vallenex.android.backoffice.vod.VodStorefrontManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.adapters.RecyclerAdapter;
import com.vallenex.android.itvfusion.devices.shared.utils.AppUtils;
import com.vallenex.android.remotescheduler.NdvrQuotaParent;
import com.vallenex.android.utils.LayoutUtils;
import com.vallenex.android.utils.UIUtils;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.android.widget.TextDrawable;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public abstract class StripeViewHolder extends RecyclerView.ViewHolder implements Runnable {

    private static final String TAG = "StripeViewHolder";
    /**
     * Hex code turned into a single character and drawn as text for the empty-watchlist icon.
     */
    private final String WATCH_LIST_ICON_CODE = "e9e4";
    /**
     * Loads that finish within this delay never show the indicator.
     */
    private static final long LOADING_INDICATOR_DELAY = TimeUnit.SECONDS.toMillis(1);
    private final View loading;
    public final RecyclerView recyclerView;
    final TextView errorTextView;
    private final Promise.Holder hopes;
    final Context context;
    /**
     * Taken from the constructor's position argument and passed to the size helpers.
     */
    private final int viewType;
    /**
     * Built once so the same instance that is subscribed can later be unsubscribed.
     */
    private final Promise.Callback<List<CommonInfo>> visibilityCallback;
    /**
     * Null while no stripe is bound; run checks it before showing the indicator.
     */
    private Promise<List<CommonInfo>> visibilityPromise;
    private FrameLayout stripeContainer;
    /**
     * Last inflated placeholder; the reference is kept after the view is removed.
     */
    private View vodEmptyWatchlist;
    Stripe stripe;

    public StripeViewHolder(View container, int position, String errorMessage, Promise.Holder hopes) {
        super(container);
        this.hopes = hopes;
        this.context = container.getContext();
        this.viewType = position;
        recyclerView = container.findViewById(R.id.stripe_recycler_view);
        errorTextView = container.findViewById(R.id.stripe_no_results);
        errorTextView.setText(errorMessage);
        loading = container.findViewById(R.id.stripe_loading_indicator);
        stripeContainer = container.findViewById(R.id.stripe_container);
        this.visibilityCallback = makeCallback();
    }

    public void bind(final Stripe stripe, RecyclerAdapter<CommonInfo> adapter, int position) {
        // Detaches the previous promise's callback and pending indicator before the new stripe is
        // wired up.
        unbind();

        final ItvParentObject category = stripe.category;
        this.stripe = stripe;

        if (!(stripe.category instanceof NdvrQuotaParent)) {
            final ViewGroup.LayoutParams layoutParams = stripeContainer.getLayoutParams();
            // Widescreen styles keep the layout's own height; other styles get the computed stripe
            // height.
            if (!stripe.style.isWidescreen()) {
                layoutParams.height = AppUtils.getStripeHeight(context, viewType, stripe.style.itemStyle, stripe.style.posterScaling);
            }
            stripeContainer.setLayoutParams(layoutParams);
        }

        // Clears a placeholder left by the stripe this holder showed before.
        removeEmptyWatchlistView();

        subscribe(category.getPagingPromise());

        // Tags, adapter and top margin are only refreshed when the adapter changes, so rebinding
        // with the same adapter leaves them as they were.
        if (this.recyclerView.getAdapter() != adapter) {
            this.recyclerView.setTag(R.id.vod_subcategory, category);
            this.recyclerView.setTag(R.id.index, position);
            this.recyclerView.setAdapter(adapter);

            int marginTop = 0;
            // Superhero stripes after the first position get a top margin; all others get none.
            if (stripe.style.isSuperhero() && position > 0) {
                marginTop = (int) this.recyclerView.getResources().getDimension(R.dimen.stripe_see_all_margin_top);
            }

            ((FrameLayout.LayoutParams) this.recyclerView.getLayoutParams()).setMargins(0, marginTop, 0, 0);
        }
    }

    public void unbind() {
        if (visibilityPromise != null) {
            visibilityPromise.unsubscribe(visibilityCallback);
            visibilityPromise = null;
        }
        stopLoading();
    }

    private void subscribe(PagerPromise<List<CommonInfo>> promise) {
        this.visibilityPromise = promise;
        visibilityPromise.subscribeRecurring(visibilityCallback);
        // While loading, the list is INVISIBLE so it keeps its space, and the indicator stays
        // hidden until run fires after the delay.
        if (visibilityPromise.isRunning()) {
            loading.setVisibility(View.GONE);
            errorTextView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.INVISIBLE);
            loading.postDelayed(this, LOADING_INDICATOR_DELAY);
        }
    }

    private void stopLoading() {
        // Cancels a pending run so the indicator cannot appear after a result has arrived.
        loading.removeCallbacks(this);
        this.loading.setVisibility(View.GONE);
    }

    private Promise.Callback<List<CommonInfo>> makeCallback() {
        // The qualified call below reaches the holder's own, possibly overridden, updateVisibility
        // rather than this inner helper.
        return new Promise.UICallback<List<CommonInfo>>(hopes.getFragile()) {

            @Override
            protected void onArrival(List<CommonInfo> result) {
                updateVisibility(result);
            }

            @Override
            protected void onError(Exception error) {
                // Errors reuse the empty-result path, so they show the error text or the watchlist
                // placeholder.
                updateVisibility(Collections.emptyList());
            }

            private void updateVisibility(List<CommonInfo> result) {
                StripeViewHolder.this.updateVisibility(result);
            }
        };
    }

    void updateVisibility(List<CommonInfo> result) {
        stopLoading();
        // An empty favourites stripe shows the placeholder instead of the error text; any other
        // empty stripe shows the error text.
        if (result.isEmpty()) {
            if (VodStorefrontManager.isFavoriteStripe(stripe.category)) {
                addEmptyWatchlistView();
                errorTextView.setVisibility(View.GONE);
            } else {
                errorTextView.setVisibility(View.VISIBLE);
            }

            recyclerView.setVisibility(View.INVISIBLE);
        } else {
            if (VodStorefrontManager.isFavoriteStripe(stripe.category)) {
                removeEmptyWatchlistView();
            }

            recyclerView.setVisibility(View.VISIBLE);
            errorTextView.setVisibility(View.GONE);
        }
    }

    void addEmptyWatchlistView() {
        // A placeholder from an earlier empty result goes first, so only one is ever shown.
        removeEmptyWatchlistView();
        // Inflated without a parent, so it has no layout params yet and measureView falls back to
        // match-parent width and wrap-content height.
        vodEmptyWatchlist = LayoutInflater.from(context).inflate(R.layout.vod_empty_watchlist, null);

        AppCompatImageView vodEmptyWatchlistImage = vodEmptyWatchlist.findViewById(R.id.vod_empty_watchlist_image);
        vodEmptyWatchlistImage.setImageDrawable(new TextDrawable(context, String.valueOf(UIUtils.getCharFromHex(WATCH_LIST_ICON_CODE))));
        AppCompatTextView vodEmptyWatchlistDescription = vodEmptyWatchlist.findViewById(R.id.vod_empty_watchlist_description);

        int emptyWatchlistViewHeight;
        // With a header card the placeholder is as tall as one poster; otherwise it is its
        // measured height plus three text-size units and the bottom padding, e.g. 200 + 3 × 14 + 8
        // = 250 px.
        if (stripe.header.isHeaderItemPresented) {
            if (!LayoutUtils.isTablet()) {
                setLayoutElementsPhone(vodEmptyWatchlistImage, vodEmptyWatchlistDescription);
            } else {
                setLayoutElementsTablet(vodEmptyWatchlistImage);
            }
            emptyWatchlistViewHeight = AppUtils.getPosterHeight(context, viewType, stripe.style.itemStyle, stripe.style.posterScaling);

        } else {
            measureView(vodEmptyWatchlist);
            emptyWatchlistViewHeight = vodEmptyWatchlist.getMeasuredHeight()
                    + context.getResources().getDimensionPixelOffset(R.dimen.asset_item_info_area_text_size) * 3
                    + context.getResources().getDimensionPixelOffset(R.dimen.asset_item_info_area_padding_bottom);
        }

        // Overwrites the container height directly; the next bind resets it for non-widescreen
        // stripes.
        stripeContainer.getLayoutParams().height = emptyWatchlistViewHeight;
        stripeContainer.addView(vodEmptyWatchlist);
    }

    void removeEmptyWatchlistView() {
        // The field is not cleared, so a later call just asks the container to remove a view it no
        // longer holds.
        if (vodEmptyWatchlist != null) {
            stripeContainer.removeView(vodEmptyWatchlist);
        }
    }

    /**
     * Horizontal items hide the image and allow one description line at small scaling, two
     * otherwise; square items always hide the image and fall through; vertical items hide it only
     * at small scaling.
     */
    private void setLayoutElementsPhone(AppCompatImageView image, AppCompatTextView description) {
        switch (stripe.style.itemStyle) {
            case StripeStyle.ITEM_HORIZONTAL:
                image.setVisibility(View.GONE);
                if (stripe.style.posterScaling == StripeStyle.SCALING_SMALL) {
                    description.setMaxLines(1);
                } else {
                    description.setMaxLines(2);
                }
                break;
            case StripeStyle.ITEM_SQUARE:
                image.setVisibility(View.GONE);
                // Fall through
            case StripeStyle.ITEM_VERTICAL:
                if (stripe.style.posterScaling == StripeStyle.SCALING_SMALL) {
                    image.setVisibility(View.GONE);
                }
            default:
        }
    }

    /**
     * Resizes the image as a square from its layout height: horizontal items shrink it, e.g. 90 /
     * 1.8 = 50 px at small scaling, while square and vertical items grow it at medium and large
     * scaling, e.g. 100 × 1.6 = 160 px; other combinations leave it unchanged.
     */
    private void setLayoutElementsTablet(AppCompatImageView image) {
        switch (stripe.style.itemStyle) {
            case StripeStyle.ITEM_HORIZONTAL:
                if (stripe.style.posterScaling == StripeStyle.SCALING_SMALL) {
                    setDimensionsEmptywatchlistImage(image, image.getLayoutParams().height / 1.8);
                } else if (stripe.style.posterScaling == StripeStyle.SCALING_MEDIUM) {
                    setDimensionsEmptywatchlistImage(image, image.getLayoutParams().height / 1.4);
                } else if (stripe.style.posterScaling == StripeStyle.SCALING_LARGE) {
                    setDimensionsEmptywatchlistImage(image, image.getLayoutParams().height / 1.2);
                }
                break;
            case StripeStyle.ITEM_SQUARE:
                if (stripe.style.posterScaling == StripeStyle.SCALING_MEDIUM) {
                    setDimensionsEmptywatchlistImage(image, image.getLayoutParams().height * 1.3);
                } else if (stripe.style.posterScaling == StripeStyle.SCALING_LARGE) {
                    setDimensionsEmptywatchlistImage(image, image.getLayoutParams().height * 1.5);
                }
                break;
            case StripeStyle.ITEM_VERTICAL:
                if (stripe.style.posterScaling == StripeStyle.SCALING_MEDIUM) {
                    setDimensionsEmptywatchlistImage(image, image.getLayoutParams().height * 1.6);
                } else if (stripe.style.posterScaling == StripeStyle.SCALING_LARGE) {
                    setDimensionsEmptywatchlistImage(image, image.getLayoutParams().height * 1.8);
                }
                break;
        }
    }

    private void setDimensionsEmptywatchlistImage(AppCompatImageView image, double height) {
        // Truncates toward zero and uses the same value for width, keeping the image square.
        image.getLayoutParams().height = (int) height;
        image.getLayoutParams().width = (int) height;
    }

    private void measureView(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null)
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // A parent spec of 0 is unspecified, so width is only fixed when the params give an exact
        // size.
        int widthSpec = ViewGroup.getChildMeasureSpec(0, 0, params.width);
        int heightSpec;
        // A positive height is enforced exactly; otherwise the view reports its natural height.
        if (params.height > 0) {
            heightSpec = View.MeasureSpec.makeMeasureSpec(params.height, View.MeasureSpec.EXACTLY);
        } else {
            heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        }

        view.measure(widthSpec, heightSpec);
    }

    // Runnable, triggered by loading.postDelayed
    @Override
    public void run() {
        // The promise may have finished, or the holder been unbound, during the delay; the
        // indicator shows only if loading is still running.
        if (visibilityPromise != null && visibilityPromise.isRunning()) {
            loading.setVisibility(View.VISIBLE);
        }
    }
}
