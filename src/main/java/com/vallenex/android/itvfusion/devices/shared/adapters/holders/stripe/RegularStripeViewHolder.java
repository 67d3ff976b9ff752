/*
 * Extends the shared stripe holder with a title, a "show all" link and an optional header card
 * placed before the horizontal list. bind hides the link and clears its click actions first, then
 * lets the base class subscribe to the category's paging promise, then sizes and fills the title,
 * header card and list start padding from the stripe style. When results arrive, updateVisibility
 * uses the button's visibility mode and the item count to decide whether the link appears. The
 * title, link and header card share one click action that reports the stripe to the see-all
 * listener.
 */
package com.vallenex.android.itvfusion.devices.shared.adapters.holders.stripe;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.images.Size;
import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.android.backoffice.configurables.StripeStyle;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.adapters.RecyclerAdapter;
import com.vallenex.android.itvfusion.devices.shared.adapters.StripeAdapter;
import com.vallenex.android.itvfusion.devices.shared.utils.AppUtils;
import com.vallenex.android.itvfusion.devices.shared.utils.ItemOffsetDecoration;
import com.vallenex.android.remotescheduler.NdvrQuotaParent;
import com.vallenex.android.utils.LayoutUtils;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.android.widget.TextDrawable;

import java.util.List;

public class RegularStripeViewHolder extends StripeViewHolder {

    public final AppCompatTextView title;
    private final View headerView;
    private final Group headerGroup;
    private final AppCompatImageView headerImage;
    private final AppCompatTextView headerText;
    private final AppCompatTextView showAll;
    /**
     * May be null; the link then gets no click action and the title's colour follows whatever
     * click listener it already has.
     */
    private StripeAdapter.OnSeeAllClickListener seeAllClickListener;

    /**
     * Used while the title is clickable; the plain colour below is used otherwise.
     */
    private final ColorStateList titleColorSelector;
    private final int titleColorNonSelectable;
    /**
     * Replaces recyclerViewOffset as the list's start padding when a header card is shown.
     */
    private final int recyclerItemOffset;
    private final int recyclerViewOffset;

    /**
     * When true, bind never changes the list's start padding.
     */
    private boolean disableViewOffset = false;

    public RegularStripeViewHolder(View container, int position, String errorMessage, Promise.Holder hopes, StripeAdapter.OnSeeAllClickListener onSeeAllClickListener, boolean disableViewOffset) {
        super(container, position, errorMessage, hopes);
        title = container.findViewById(R.id.vod_expanded_single_gallery_title);
        headerView = container.findViewById(R.id.regular_stripe_header_view);
        headerGroup = container.findViewById(R.id.regular_stripe_header_group);
        headerImage = container.findViewById(R.id.regular_stripe_header_image);
        headerText = container.findViewById(R.id.regular_stripe_header_text);
        showAll = container.findViewById(R.id.show_all);
        this.seeAllClickListener = onSeeAllClickListener;
        final Resources resources = context.getResources();
        titleColorSelector = ContextCompat.getColorStateList(context, R.color.stripes_title_color_selector);
        titleColorNonSelectable = resources.getColor(R.color.stripes_title_color);
        recyclerItemOffset = resources.getDimensionPixelSize(R.dimen.stripe_items_offset);
        recyclerViewOffset = resources.getDimensionPixelSize(R.dimen.stripe_margin_left);
        this.disableViewOffset = disableViewOffset;
        final int recyclerElevation = resources.getDimensionPixelSize(R.dimen.stripe_header_elevation);
        // Raises the header views while the list can still scroll back toward its left edge, and
        // drops them to zero elevation once it is back at the start.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (recyclerView.canScrollHorizontally(-1)) {
                    setHeaderItemsElevation(recyclerElevation);
                } else {
                    setHeaderItemsElevation(0);
                }
            }
        });

        // Add the item spacing only once per recycler view
        if (recyclerView.getItemDecorationCount() == 0) {
            recyclerView.addItemDecoration(new ItemOffsetDecoration(context, R.dimen.stripe_items_offset));
        }
    }

    /**
     * Matches the header card to the stripe's posters: horizontal and square styles take their own
     * poster height, any other style uses the height for item style 2 at the same scaling. Width
     * is the style 2 width, except for square, which copies the height so the card stays square.
     */
    private void setHeaderSizes(int itemStyle, int posterScaling) {
        ViewGroup.LayoutParams layoutParams = headerView.getLayoutParams();
        Size defaultCardSize = AppUtils.getStripePosterWidthHeight(context, 512, 2, posterScaling);
        Size currentCardSize;
        if (itemStyle == StripeStyle.ITEM_HORIZONTAL || itemStyle == StripeStyle.ITEM_SQUARE) {
            currentCardSize = AppUtils.getStripePosterWidthHeight(context, 512, itemStyle, posterScaling);
            layoutParams.height = currentCardSize.getHeight();
        } else {
            layoutParams.height = defaultCardSize.getHeight();
        }
        if (itemStyle == StripeStyle.ITEM_SQUARE) {
            layoutParams.width = layoutParams.height;
        } else {
            layoutParams.width = defaultCardSize.getWidth();
        }
        headerView.setLayoutParams(layoutParams);

        ConstraintLayout.LayoutParams headerImageLayoutParams = (ConstraintLayout.LayoutParams) headerImage.getLayoutParams();
        // The image is 30% of the card height with a 20% top margin, e.g. a 300 px card gives a 90
        // px image 60 px from the top; each side margin is half the image's current layout width.
        headerImageLayoutParams.height = (int) (layoutParams.height * 0.3);
        int headerImageMargin = headerImageLayoutParams.width / 2;
        headerImageLayoutParams.setMargins(headerImageMargin, (int) (layoutParams.height * 0.2), headerImageMargin, 0);
        headerImage.setLayoutParams(headerImageLayoutParams);
    }

    private void setHeaderItemsElevation(int elevation) {
        ViewCompat.setElevation(headerImage, elevation);
        ViewCompat.setElevation(headerText, elevation);
        ViewCompat.setElevation(headerView, elevation);
    }

    /**
     * Besides setting visibility, installs one shared click action on title, link and header card
     * when visible, and clears it when hidden so a hidden link leaves nothing clickable. The title
     * colour is then chosen from whether the title ends up with a listener.
     */
    private void changeShowAllVisibility(int visibility, final Stripe stripe) {
        showAll.setVisibility(visibility);

        if (this.seeAllClickListener != null) {
            View.OnClickListener onClickListener = visibility == View.VISIBLE ? v -> seeAllClickListener.onSeeAll(stripe) : null;
            title.setOnClickListener(onClickListener);
            showAll.setOnClickListener(onClickListener);
            headerView.setOnClickListener(onClickListener);
        }

        if (title.hasOnClickListeners()) {
            title.setTextColor(titleColorSelector);
        } else {
            title.setTextColor(titleColorNonSelectable);
        }
    }

    @Override
    public void bind(final Stripe stripe, RecyclerAdapter<CommonInfo> adapter, int position) {
        // The link starts hidden and without click actions; it only reappears once
        // updateVisibility has a result to judge.
        changeShowAllVisibility(View.GONE, stripe);
        super.bind(stripe, adapter, position);

        if (!(stripe.category instanceof NdvrQuotaParent)) {
            setHeaderSizes(stripe.style.itemStyle, stripe.style.posterScaling);

            // INVISIBLE rather than GONE keeps the title's space; an error text already shown also
            // forces the title visible.
            this.title.setVisibility((stripe.isTitleShown() || errorTextView.getVisibility() == View.VISIBLE) ? View.VISIBLE : View.INVISIBLE);
            this.title.setText(stripe.getTitle());
            // An empty button title falls back to the default string, and on tablets that default
            // is drawn in the normal typeface style.
            final String showAllText = stripe.button.getTitle();
            if (!TextUtils.isEmpty(showAllText)) {
                showAll.setText(showAllText);
            } else {
                if (LayoutUtils.isTablet()) {
                    showAll.setTypeface(null, Typeface.NORMAL);
                }

                showAll.setText(R.string.show_all);
            }
        } else {
            // Quota categories get no title, header sizing or button text; the base class likewise
            // leaves their container height alone.
            this.title.setVisibility(View.GONE);
        }

        // Local copy so a shown header switches the start padding to the item offset without
        // changing the field.
        int recyclerViewOffset = this.recyclerViewOffset;
        if (stripe.header.isHeaderItemPresented) {
            headerGroup.setVisibility(View.VISIBLE);
            headerText.setText(stripe.header.getTitle());
            // Horizontal items at small scaling leave room for only one line.
            if (stripe.style.itemStyle == StripeStyle.ITEM_HORIZONTAL && stripe.style.posterScaling == StripeStyle.SCALING_SMALL) {
                headerText.setMaxLines(1);
            } else {
                // the layout's two lines
                headerText.setMaxLines(2);
            }

            // An svgId of 0 means no icon, so the image is hidden.
            if (stripe.header.svgId != 0) {
                headerImage.setImageDrawable(new TextDrawable(context, stripe.header.svgId));
            } else {
                headerImage.setVisibility(View.GONE);
            }
            recyclerViewOffset = this.recyclerItemOffset;
        } else {
            headerGroup.setVisibility(View.GONE);
        }

        if (!this.disableViewOffset) {
            ViewCompat.setPaddingRelative(recyclerView, recyclerViewOffset, recyclerView.getPaddingTop(), ViewCompat.getPaddingEnd(recyclerView), recyclerView.getPaddingBottom());
        }
    }

    /**
     * SHOWN always shows the link; CONDITIONAL shows it only when results exceed stripe.maxItems,
     * e.g. 12 results with maxItems 10 show it while 10 results fall through to GONE; any other
     * mode hides it.
     */
    @Override
    void updateVisibility(List<CommonInfo> result) {
        super.updateVisibility(result);
        int visibility;
        switch (stripe.button.visibility) {
            case SHOWN:
                visibility = View.VISIBLE;
                break;
            case CONDITIONAL:
                if (result.size() > stripe.maxItems) {
                    visibility = View.VISIBLE;
                    break;
                }
                // Fall through
            default:
                visibility = View.GONE;
        }

        // An empty result always hides the link, and the title is made visible again if the stripe
        // wants it.
        if (result.isEmpty()) {
            changeShowAllVisibility(View.GONE, stripe);
            if(stripe.isTitleShown()) {
                title.setVisibility(View.VISIBLE);
            }
        } else {
            changeShowAllVisibility(visibility, stripe);
        }
    }

    @Override
    public void unbind() {
        // Uses the stripe bound last, which is still null before the first bind; with GONE no
        // click action captures it.
        changeShowAllVisibility(View.GONE, stripe);
        super.unbind();
    }
}
