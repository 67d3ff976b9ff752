/*
 * Binds content items into Leanback ImageCardViews for stripe rows. The constructor fixes the card
 * size from dimensions, and onCreateViewHolder builds themed cards at that size. onBindViewHolder
 * sets the title and subtitle according to the display flags, shows a placeholder colour and
 * starts an asynchronous image load. The card's tag holds the bound item, so a load that finishes
 * after the card was rebound or unbound is dropped. The image tag arrays are read at each bind, so
 * a change to them affects only cards bound afterwards.
 */
package com.vallenex.itvfusion.tv.yourtv.ondemand;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.ContextThemeWrapper;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.Presenter;

import com.vallenex.android.backoffice.configurables.StripeStyle;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.utils.PlaybackUtils;
import com.vallenex.android.utils.UIUtils;
import com.vallenex.android.utils.async.ImagePromise;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.R;

/**
 * Draws a content item as a card: its image (loaded for the stripe's style and image tags), its
 * title and, unless the display flags hide them, its metadata.
 */
public class AssetViewPresenter extends Presenter {

    private final Promise.Fragile fragile;
    private final int themeResId;
    private final ImageView.ScaleType scaleType;
    private final int displayFlags;
    protected final StripeStyle style;
    private final int cardWidth;
    private final int imageHeight;
    /**
     * These tag filters are passed unchanged to UIUtils.makeImagePromise and are null until their
     * setters are called.
     */
    private String[] imageTagsMandatory;
    private String[] imageTagsOptional;

    /**
     * @param themeResId   the cards' theme, 0 for the screen's
     * @param displayFlags StripeStyle flags: METADATA_HIDDEN, CONTENT_TITLE_HIDDEN
     */
    public AssetViewPresenter(Promise.Fragile fragile, Context context, int themeResId, ImageView.ScaleType scaleType,
                              int displayFlags, StripeStyle style) {
        this.fragile = fragile;
        this.themeResId = themeResId;
        this.scaleType = scaleType;
        this.displayFlags = displayFlags;
        this.style = style;
        // The width and height are read once and used both for the card's image area and as the
        // requested image size, so loaded images are sized for the slot.
        cardWidth = context.getResources().getDimensionPixelSize(R.dimen.tv_card_width);
        imageHeight = context.getResources().getDimensionPixelSize(R.dimen.tv_card_image_height);
    }

    public void setImageTagsMandatory(String[] tags) {
        imageTagsMandatory = tags;
    }

    public void setImageTagsOptional(String[] tags) {
        imageTagsOptional = tags;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        Context context = themeResId != 0 ? new ContextThemeWrapper(parent.getContext(), themeResId) : parent.getContext();
        ImageCardView card = new ImageCardView(context);
        card.setFocusable(true);
        card.setFocusableInTouchMode(true);
        card.setMainImageScaleType(scaleType);
        card.setMainImageDimensions(cardWidth, imageHeight);
        card.setInfoAreaBackgroundColor(ContextCompat.getColor(context, R.color.tv_card_background));
        return new ViewHolder(card);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        final ImageCardView card = (ImageCardView) viewHolder.view;
        // The tag records which item the card shows now; loadImage compares against it to drop
        // stale results on recycled cards.
        card.setTag(item);
        // Each flag is tested as a bitmask: with CONTENT_TITLE_HIDDEN set, (flags & flag) is
        // nonzero, and the text is set to null instead of keeping a recycled item's text.
        card.setTitleText((displayFlags & StripeStyle.CONTENT_TITLE_HIDDEN) == 0 ? getTitle(item) : null);
        card.setContentText((displayFlags & StripeStyle.METADATA_HIDDEN) == 0 ? getSubtitle(item) : null);
        // The placeholder replaces the previous image first, so a recycled card never shows the
        // former item's picture while loading; an item that is not CommonInfo keeps the
        // placeholder.
        card.setMainImage(new ColorDrawable(ContextCompat.getColor(card.getContext(), R.color.tv_epg_program_now_background)));
        if (item instanceof CommonInfo) {
            loadImage(card, (CommonInfo) item);
        }
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        ImageCardView card = (ImageCardView) viewHolder.view;
        // Clearing the tag makes any pending load for the old item fail the identity check in
        // onArrival.
        card.setTag(null);
        card.setMainImage(null);
    }

    protected String getTitle(Object item) {
        return item instanceof CommonInfo ? PlaybackUtils.getTitle((CommonInfo) item) : "";
    }

    protected String getSubtitle(Object item) {
        // style is dereferenced here and must be non-null; the subtitle format depends on whether
        // the stripe is horizontal.
        return item instanceof CommonInfo ? PlaybackUtils.getRegularStripeSubtitle((CommonInfo) item, style.isHorizontal()) : "";
    }

    /**
     * Shows the item's image once loaded, if the card still shows the item; an item without an
     * image keeps the placeholder colour.
     */
    private void loadImage(final ImageCardView card, final CommonInfo item) {
        UIUtils.makeImagePromise(item, UIUtils.getImageUsage(item, style.itemStyle), cardWidth, imageHeight, false,
                imageTagsMandatory, imageTagsOptional, false)
                .subscribe(new Promise.UICallback<ImagePromise.Result>(fragile) {
                    @Override
                    protected void onArrival(ImagePromise.Result image) {
                        // The comparison is by identity, so an equal but distinct item object also
                        // counts as stale.
                        if (card.getTag() == item) {
                            // The decoded bitmap is preferred; when the result has none, its
                            // drawable is used instead.
                            card.setMainImage(image.bitmap != null
                                    ? new BitmapDrawable(card.getResources(), image.bitmap)
                                    : image.drawable);
                        }
                    }

                    // Failures are ignored, so the placeholder colour stays.
                    @Override
                    protected void onError(Exception e) {
                    }
                });
    }
}
