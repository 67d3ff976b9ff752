/*
 * Binds a stripe's list of CommonInfo items to RecyclerView rows and picks one of four holder
 * kinds for each item. The constructor sizes posters from the stripe style and subscribes a
 * callback to the category's paging promise with subscribeRecurring. Each delivery is cut to
 * stripe.maxItems and handed to replaceAll, and an error delivers an empty list instead.
 * getItemViewType maps each item to a layout id, or to the style's item mask for plain asset
 * items; onCreateViewHolder turns the mask back into asset_item, and createViewHolder picks the
 * holder from that layout id. Holders fill in text, progress and tint on bind, then adjust title
 * or call-sign overlays in onImage once the poster image result is known.
 */
package com.vallenex.android.itvfusion.devices.shared.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;

import com.google.android.gms.common.images.Size;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.android.backoffice.configurables.StripeItem;
import com.vallenex.android.backoffice.tv.ItvTvSeasonItemObject;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.ChannelScheduleCarrier;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Episodic;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.utils.AppUtils;
import com.vallenex.android.itvfusion.devices.shared.utils.DetailsInfoUtils;
import com.vallenex.android.remotescheduler.NdvrQuotaParent;
import com.vallenex.android.remotescheduler.RecAsset;
import com.vallenex.android.utils.DetailedInfoProvider;
import com.vallenex.android.utils.LayoutUtils;
import com.vallenex.android.utils.PadinPadoutHelper;
import com.vallenex.android.utils.PlaybackUtils;
import com.vallenex.android.utils.UIUtils;
import com.vallenex.android.utils.async.ImagePromise;
import com.vallenex.android.utils.async.Promise;

import java.util.Collections;
import java.util.List;

public class StripeItemAdapter extends RecyclerAdapter<CommonInfo> {

    private static final String TAG = StripeItemAdapter.class.getSimpleName();
    /**
     * Passed to UIUtils.setUiTag, along with a yellow colour and a yellow-bordered drawable,
     * whenever StripeViewHolder finds a ui tag view to fill.
     */
    private static final String UI_TAG_SERIES_ICON = "e965";
    /**
     * getItem and getData both read this list directly, so every bound position must be below its
     * size.
     */
    protected final List<CommonInfo> mDataSet;
    protected final Stripe stripe;
    protected final String mSeason;
    /**
     * Layout chosen once, from the category type, in the constructor; when it is asset_item,
     * getItemViewType reports the style's item mask instead.
     */
    protected final int resId;
    protected final int mPosterWidth;
    protected final int mPosterHeight;
    protected final DetailedInfoProvider mInfoProvider;
    /**
     * Set from stripe.contentType; it switches StripeViewHolder into channel-logo layout and text,
     * and turns off progress bars through isItemContentVariable.
     */
    protected final boolean isChannelStripe;
    /**
     * When true, superhero styles get fixed sizing arguments, and StripeViewHolder uses the
     * ui_tag_gop view and keeps the title, info row and metadata hidden.
     */
    private boolean isGOP;

    /**
     * Field initializers run after super(context, hopes) returns, so hopes is already set here;
     * the callback is built from hopes.getFragile().
     */
    private Promise.UICallback<List<CommonInfo>> callback = new Promise.UICallback<List<CommonInfo>>(hopes.getFragile()) {
        protected void onArrival(List<CommonInfo> result) {
            finished(result);
        }

        protected void onError(Exception ex) {
            // A failed page load is treated as a result with no items, so the stripe is emptied
            // through the same path as a normal arrival.
            finished(Collections.EMPTY_LIST);
        }

        private void finished(List<CommonInfo> result) {
            // Example: maxItems 10 with 25 results keeps subList(0, 10), a view backed by the
            // delivered list; with 10 or fewer results the list is passed on unchanged.
            if (stripe.maxItems < result.size())
                result = result.subList(0, stripe.maxItems);
            // The second argument is true only for non-channel stripes that show progress bars,
            // the case where a row's content changes over time.
            replaceAll(result, isItemContentVariable());
        }
    };

    /**
     * Steps run in order: flags, season label and resId first, then subscribe, then poster sizing.
     * subscribe only needs stripe.category and callback, so it can run before the poster size is
     * known.
     */
    public StripeItemAdapter(Context context, Promise.Holder hopes, final Stripe stripe, List<CommonInfo> dataSet, ManagerHolder managerHolder, boolean isGOP) {
        super(context, hopes);
        this.mDataSet = dataSet;
        this.stripe = stripe;
        this.isGOP = isGOP;
        this.isChannelStripe = stripe.contentType.equals(Stripe.ContentType.CHANNELS);
        this.mSeason = context.getString(R.string.season);
        this.resId = getResId(stripe.category);
        subscribe();
        Size scaledSize;
        // A superhero style on a GOP stripe uses the fixed arguments 512, 1 and 64 rather than the
        // style's stripeType, itemStyle and posterScaling.
        if (stripe.style.isSuperhero() && isGOP) {
            scaledSize = AppUtils.getStripePosterWidthHeight(context, 512, 1, 64);
        } else {
            scaledSize = AppUtils.getStripePosterWidthHeight(context, stripe.style.stripeType, stripe.style.itemStyle, stripe.style.posterScaling);
        }
        mPosterWidth = scaledSize.getWidth();
        mPosterHeight = scaledSize.getHeight();
        // Source of titles, subtitles, metadata text and progress values for every
        // StripeViewHolder bind.
        mInfoProvider = managerHolder.sessionData.getInfoProvider();
    }

    public StripeItemAdapter(Context context, Promise.Holder hopes, final Stripe stripe, List<CommonInfo> dataSet, ManagerHolder managerHolder) {
        // Same as the full constructor with isGOP false.
        this(context, hopes, stripe, dataSet, managerHolder, false);
    }

    @Override
    protected CommonInfo getItem(int position) {
        return mDataSet.get(position);
    }

    @Override
    protected List<CommonInfo> getData() {
        return mDataSet;
    }

    /**
     * Returns the view type of the item at <code>position</code>: a layout resource id,
     * or the stripe's item mask for regular asset items.
     *
     * @param position position to query
     * @return integer value identifying the type of the view needed to represent the item at
     * <code>position</code>.
     */
    @Override
    public int getItemViewType(int position) {
        // Checks run in order: a SHOW item always gets the series layout, even in a channel or
        // quota stripe; otherwise a quota category gets the quota layout, and anything else gets
        // resId. Example: an episode item in a LIVE_CHANNEL category returns channel_assets_item.
        CommonInfo commonInfo = getItem(position);
        switch (commonInfo.getType()) {
            case SHOW:
                return R.layout.series_assets_item;
            default:
                if (stripe.category instanceof NdvrQuotaParent) {
                    return R.layout.recording_quota_layout;
                }

                // Plain asset items report the style's item mask as their view type;
                // onCreateViewHolder maps it back to asset_item before inflating.
                return resId == R.layout.asset_item ? stripe.style.getItemMask() : resId;
        }
    }

    @Override
    public RecyclerVH onCreateViewHolder(ViewGroup parent, int viewType) {
        // Undoes the mask substitution from getItemViewType; any other value already is a layout
        // id and passes through unchanged.
        int layoutId = viewType == stripe.style.getItemMask() ? R.layout.asset_item : viewType;

        return super.onCreateViewHolder(parent, layoutId);
    }

    @Override
    public RecyclerVH createViewHolder(View itemView, int viewType) {
        // Dispatches on the layout id; asset_item and any other id not listed fall through to
        // StripeViewHolder.
        if (viewType == R.layout.channel_assets_item) {
            return new ChannelVH(itemView, mPosterHeight, mPosterWidth);
        } else if (viewType == R.layout.series_assets_item) {
            return new SeriesVH(itemView, mPosterHeight, mPosterWidth);
        } else if (viewType == R.layout.recording_quota_layout) {
            return new QuotaViewHolder(itemView);
        } else {
            return new StripeViewHolder(itemView, mPosterHeight, mPosterWidth);
        }
    }

    private boolean isItemContentVariable() {
        // Same condition StripeViewHolder.presentItem uses to decide whether to draw a progress
        // bar.
        return !isChannelStripe && stripe.style.isProgressBarVisible();
    }

    public void subscribe() {
        // Removing the callback first means calling subscribe again, for example from outside,
        // does not register it twice on the same promise.
        stripe.category.getPagingPromise().unsubscribe(callback);
        // hopes.hold registers the paging promise with the adapter's holder before the callback is
        // attached.
        hopes.hold(stripe.category.getPagingPromise()).subscribeRecurring(callback);
    }

    /**
     * The constructor passes stripe.category, so the argument and the field checked below are the
     * same object there.
     */
    private int getResId(CommonInfo category) {
        switch (category.getType()) {
            case LIVE_CHANNEL:
                return R.layout.channel_assets_item;
            default:
                // Quota stripes get their own layout here as well, matching the quota case in
                // getItemViewType.
                if (stripe.category instanceof NdvrQuotaParent) {
                    return R.layout.recording_quota_layout;
                }
                return R.layout.asset_item;
        }
    }

    private boolean isRecording(ItvObjectType type) {
        // These four types count as recordings: they never get the unplayable tint, and they force
        // the info row and metadata on in presentItem.
        return type == ItvObjectType.SINGLE_RECORDING ||
                type == ItvObjectType.SEASON_RECORDING ||
                type == ItvObjectType.SERIES_SCHEDULE ||
                type == ItvObjectType.SINGLE_SCHEDULE;
    }

    /**
     * Shared base for all four holders: it routes image loading and adds the stripe as an extra
     * view tag.
     */
    protected abstract class BaseViewHolder<T> extends RecyclerVH<T> {
        protected BaseViewHolder(View itemView, int posterId) {
            super(itemView, posterId);
        }

        @Override
        public void presentImage(CommonInfo item, ImageUsage usage) {
            // StripeItem images are fetched from their own URL; every other item goes through
            // tag-based selection using the style's mandatory and optional tags.
            if (item instanceof StripeItem) {
                presentStripeItemImage((StripeItem) item);
            } else {
                // Stacked-poster rendering is requested only for types that support it, and never
                // for superhero styles.
                presentImage(item, usage, stripe.style.imageTagsMandatory, stripe.style.imageTagsOptional, !stripe.style.isSuperhero() && item.getType().isStackOfPosters());
            }
        }

        @Override
        protected void setTag(CommonInfo item, int position) {
            super.setTag(item, position);
            // Runs after the base tag, so the item view carries the owning stripe under stripe_tag
            // in addition to whatever the base class stores.
            itemView.setTag(R.id.stripe_tag, stripe);
        }

        void presentStripeItemImage(StripeItem item) {
            // recycle runs first so the previous image subscription is dropped before item and
            // imagePromise are replaced.
            recycle();
            this.item = item;
            // Without a poster view the item is still recorded but no image is requested.
            if (poster != null) {
                ViewGroup.LayoutParams params = poster.getLayoutParams();
                // A default drawable sized to the poster's layout params is shown at once, and the
                // URL is requested with those same width and height values.
                poster.setImageDrawable(ItvSession.getInstance().getImageManager().
                        getDefaultDrawable(item, null, false, params.width, params.height));
                imagePromise = ImagePromise.forURL(((StripeItem) this.item).getImageUrl(params.width, params.height));
                imagePromise.subscribeRecurring(imageCallback);
            }
        }
    }

    /**
     * Shows recording quota for the session, using the same layout for every item it is bound to.
     */
    private class QuotaViewHolder extends BaseViewHolder<CommonInfo> {
        private ImageView ndvrQuota;
        private TextView textQuota;
        private ProgressBar detailsQuotaProgressBar;
        private TextView detailsQuotaText;

        private QuotaViewHolder(View view) {
            super(view, R.id.ndvr_quota);
            ndvrQuota = view.findViewById(R.id.ndvr_quota);
            textQuota = view.findViewById(R.id.textQuota);
            detailsQuotaText = view.findViewById(R.id.details_quota_text);
            detailsQuotaProgressBar = view.findViewById(R.id.details_quota_progress_bar);
            // Forces all four quota views visible whenever a holder is created.
            ndvrQuota.setVisibility(View.VISIBLE);
            textQuota.setVisibility(View.VISIBLE);
            detailsQuotaText.setVisibility(View.VISIBLE);
            detailsQuotaProgressBar.setVisibility(View.VISIBLE);
            // The row takes full width and a fixed height from recording_option_quota_size; its
            // right margin is taken from stripe_margin_left.
            ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.MATCH_PARENT,
                    (int) view.getResources().getDimension(R.dimen.recording_option_quota_size)
            );
            layoutParams.setMargins(0,0,view.getResources().getDimensionPixelOffset(R.dimen.stripe_margin_left),0);
            view.setLayoutParams(layoutParams);
        }

        @Override
        public void presentItem(CommonInfo item) throws InstantiationException {
            final ImageUsage imageUsage = UIUtils.getImageUsage(item, stripe.style.itemStyle);
            // Quota comes from the session's recordings data, not from the bound item; the item
            // only drives the image below.
            DetailsInfoUtils.initQuota(itemView,
                    ItvSession.getInstance().getRecordings_v3(), itemView.getContext(), false);
            presentImage(item, imageUsage);
        }
    }

    /**
     * Default holder for asset_item rows. It shows a poster, a tint, an optional progress bar,
     * text below the poster and a fallback text layout when no real image arrives.
     */
    private class StripeViewHolder extends BaseViewHolder<CommonInfo> {
        private final TextView title;
        private final View tint;
        private final ProgressBar progressBar;
        private final TextView infoTitle;
        private final TextView infoAdditional;
        private final TextView channelNumber;
        private final TextView infoMetadata;
        private LinearLayout mTvContentDefaultLayout;
        private ImageView mTvContentDefaultChannelImage;
        private TextView mTvContentDefaultTitle;
        private TextView mTvContentDefaultSubtitle;
        private TextView mTvContentDefaultCallSign;
        /**
         * Logo request for the TV fallback layout; kept so recycle can cancel it when the row is
         * reused.
         */
        private Promise<ImagePromise.Result> liveFallBackChannelImagePromise;
        private LinearLayoutCompat llAssetsAdditionalInfoBelowThePoster;

        /**
         * Logo callback for the fallback layout: a bitmap shows the logo and hides the call sign,
         * while a missing bitmap or an error hides the logo and shows the call-sign text.
         */
        private final Promise.Callback<ImagePromise.Result> liveFallBackChannelCallback = new Promise.UICallback<ImagePromise.Result>(hopes.getFragile()) {
            @Override
            protected void onArrival(ImagePromise.Result result) {
                if (result.bitmap != null) {
                    mTvContentDefaultChannelImage.setImageBitmap(result.bitmap);
                    mTvContentDefaultCallSign.setVisibility(View.GONE);
                    mTvContentDefaultChannelImage.setVisibility(View.VISIBLE);
                }
                onDefaultChannel(result);
            }

            @Override
            protected void onError(Exception t) {
                onDefaultChannel(null);
            }

            private void onDefaultChannel(ImagePromise.Result result) {
                if (result == null || result.bitmap == null) {
                    mTvContentDefaultChannelImage.setVisibility(View.GONE);
                    mTvContentDefaultCallSign.setVisibility(View.VISIBLE);
                }
            }
        };

        private StripeViewHolder(View itemView, int posterHeight, int posterWidth) {
            super(itemView, R.id.assets_item_poster);

            title = itemView.findViewById(R.id.assets_subcat_title);
            tint = itemView.findViewById(R.id.assets_item_tint);
            progressBar = itemView.findViewById(R.id.assets_progress_bar);
            infoTitle = itemView.findViewById(R.id.assets_title_below_the_poster);
            infoAdditional = itemView.findViewById(R.id.assets_additional_info_below_the_poster);
            channelNumber = itemView.findViewById(R.id.channel_number);
            infoMetadata = itemView.findViewById(R.id.assets_metadata_text);
            mTvContentDefaultLayout = itemView.findViewById(R.id.tv_content_default_layout);
            mTvContentDefaultTitle = itemView.findViewById(R.id.tv_content_default_title);
            mTvContentDefaultSubtitle = itemView.findViewById(R.id.tv_content_default_subtitle);
            mTvContentDefaultCallSign = itemView.findViewById(R.id.tv_content_default_callsign);
            mTvContentDefaultChannelImage = itemView.findViewById(R.id.tv_content_default_channel_image);
            llAssetsAdditionalInfoBelowThePoster = itemView.findViewById(R.id.ll_assets_additional_info_below_the_poster);


            // Channel stripes size the whole item view, and the poster becomes a smaller logo;
            // other stripes size only the poster.
            if (isChannelStripe) {
                UIUtils.setLayoutParams(itemView, posterHeight, posterWidth);
                // Horizontal styles derive the logo size from the poster height, other styles from
                // the poster width.
                int channelAssetImageHeightAndWidth = stripe.style.isHorizontal() ? UIUtils.getChannelLogoSize(posterHeight) : UIUtils.getChannelLogoSize(posterWidth);

                // square channel logo anchored to the parent's bottom

                ConstraintLayout.LayoutParams layoutParamsForPoster = (ConstraintLayout.LayoutParams) poster.getLayoutParams();
                layoutParamsForPoster.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
                // Clears any bottom-to-top constraint from the XML so only the parent-bottom
                // anchor positions the logo.
                layoutParamsForPoster.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
                layoutParamsForPoster.height = channelAssetImageHeightAndWidth;
                layoutParamsForPoster.width = channelAssetImageHeightAndWidth;
                poster.setLayoutParams(layoutParamsForPoster);
            } else {
                UIUtils.setLayoutParams(poster, posterHeight, posterWidth);
            }
        }

        @Override
        public void presentItem(CommonInfo item) {
            ItvObjectType type = item.getType();
            boolean isHorizontal = stripe.style.isHorizontal();
            final ImageUsage imageUsage = UIUtils.getImageUsage(item, stripe.style.itemStyle);

            if (isChannelStripe) {
                // Items in a channel stripe must implement TvChannel, or this cast throws
                // ClassCastException.
                TvChannel channel = (TvChannel) item;
                channelNumber.setText(channel.getChannelNumber());
                channelNumber.setVisibility(View.VISIBLE);
                itemView.setBackgroundColor(itemView.getResources().getColor(R.color.default_poster_color));
            }

            presentImage(item, imageUsage);

            boolean isRestricted = item.isRestricted();
            // Tint shows only for unrestricted items that are not technically playable and are not
            // recordings, VOD_SERIES or ASSET. Example: an unrestricted, unplayable TV_SCHEDULE
            // shows the tint; the same item restricted does not.
            boolean isTintVisible = !isRecording(type) && type != ItvObjectType.VOD_SERIES && type != ItvObjectType.ASSET && !item.isTechnicallyPlayable() && !isRestricted;

            tint.setVisibility(isTintVisible ? View.VISIBLE : View.GONE);

            // Same condition as isItemContentVariable.
            if (!isChannelStripe && stripe.style.isProgressBarVisible()) {
                int maxValue = mInfoProvider.getMaxProgressValue(item);
                final long now = System.currentTimeMillis();
                final Context context = itemView.getContext();
                Drawable progressDrawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.asset_item_progressbar_color_states, context.getTheme());


                int progress;
                // Single recordings show progress only while recording, using the recording
                // drawable; otherwise progress 0 is passed on.
                if (item.getType() == ItvObjectType.SINGLE_RECORDING) {
                    if (PlaybackUtils.isRecordingInProgress(item, now)) {
                        progressDrawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.asset_item_recording_progressbar_color_states, context.getTheme());
                        progress = PlaybackUtils.getActiveRecordingProgressValue((RecAsset) item, now);
                    } else {
                        progress = 0;
                    }
                } else {
                    // A currently running TvProgram switches to the live colour, but its value
                    // still comes from getCurrentProgressValueM10.
                    if (item instanceof TvProgram && ((TvProgram) item).isCurrentlyRunning()) {
                        progressDrawable = AppUtils.getLiveProgressColor(context);
                    }
                    progress = mInfoProvider.getCurrentProgressValueM10(item, now);
                }

                // The padding length passed to the helper equals progress, so the helper receives
                // the same value twice.
                int padinPadoutLength = progress;
                int position = PadinPadoutHelper.getPositionForProgress(item, padinPadoutLength, maxValue, progress);
                // A non-positive max or position leaves the bar INVISIBLE, which keeps its space,
                // while stripes with no progress bars use GONE. Example: maxValue 0 hides the bar
                // whatever position the helper returns.
                if (maxValue <= 0 || position <= 0) {
                    progressBar.setVisibility(View.INVISIBLE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgressDrawable(progressDrawable);
                    progressBar.setMax(maxValue);
                    progressBar.setProgress(position);
                }
            } else {
                progressBar.setVisibility(View.GONE);
            }

            // Stays null for channel stripes and for non-GOP stripes without metadata, in which
            // case setUiTag is skipped.
            ImageView uiTag = null;
            if (!isChannelStripe) {
                if (isGOP) {
                    uiTag = itemView.findViewById(R.id.ui_tag_gop);
                } else if (stripe.style.isMetadataVisible()) {
                    // Horizontal styles use the main title unless the item is Episodic; vertical
                    // styles and episodic items use getTitle.
                    String infoTitleText = isHorizontal && !(item instanceof Episodic) ?
                            mInfoProvider.getMainTitle(item) : mInfoProvider.getTitle(item);
                    infoTitle.setText(infoTitleText);
                    infoAdditional.setText(mInfoProvider.getSubtitle(item, isHorizontal));
                    uiTag = itemView.findViewById(R.id.ui_tag);
                }
            }

            if (uiTag != null) {
                UIUtils.setUiTag(llAssetsAdditionalInfoBelowThePoster, uiTag, item, UI_TAG_SERIES_ICON, R.color.yellow, R.drawable.rounded_40_yellow_border);
            }

            // Holders are reused, so all three text areas are hidden on every bind before the
            // style rules below turn some back on.
            infoMetadata.setText(mInfoProvider.getMetadataText(item));
            infoTitle.setVisibility(View.GONE);
            llAssetsAdditionalInfoBelowThePoster.setVisibility(View.GONE);
            infoMetadata.setVisibility(View.GONE);

            if (stripe.style.isMetadataVisible() && !isGOP) {
                infoTitle.setVisibility(View.VISIBLE);
                llAssetsAdditionalInfoBelowThePoster.setVisibility(View.VISIBLE);
                // Expanded metadata replaces the below-poster info row with the metadata text.
                if (stripe.style.shouldShowExpandedMetadata()) {
                    llAssetsAdditionalInfoBelowThePoster.setVisibility(View.GONE);
                    infoMetadata.setVisibility(View.VISIBLE);
                }
            }

            // Recordings show the info row, additional info and metadata whatever the style says.
            // setMetadataVisible is called on the stripe's style, the object every holder of this
            // adapter reads.
            if (isRecording(item.getType())) {
                llAssetsAdditionalInfoBelowThePoster.setVisibility(View.VISIBLE);
                infoMetadata.setVisibility(View.VISIBLE);
                infoAdditional.setVisibility(View.VISIBLE);
                stripe.style.setMetadataVisible();
            }
        }

        @Override
        protected void onImage(ImagePromise.Result res) {
            // Builds fallback text: the channel call sign or the item title, replaced by
            // mRestricted for restricted items.
            boolean isRestricted = item.isRestricted();
            String text;
            if (isChannelStripe) {
                TvChannel channel = (TvChannel) item;
                text = channel.getCallSign();
            } else {
                text = item.getTitle();
            }

            if (isRestricted) {
                text = mRestricted;
            }

            // An unrestricted item with a real, non-default image shows no text overlay; the title
            // is made INVISIBLE rather than GONE.
            if (!isRestricted && res != null && !res.isDefault) {
                title.setText("");
                title.setVisibility(View.INVISIBLE);
                mTvContentDefaultLayout.setVisibility(View.GONE);
            } else if (item.getType().equals(ItvObjectType.TV_SCHEDULE) && item instanceof TvProgram && !item.isRestricted()) {
                showDefaultTvView(item);
            } else {
                mTvContentDefaultLayout.setVisibility(View.GONE);
                title.setText(text);
                // Plain-text fallback: line count and text size come from the style's item style
                // and poster scaling.
                title.setMaxLines(AppUtils.getMaxLinesIfNoPoster(itemView.getContext(), stripe.style.itemStyle, stripe.style.posterScaling));
                title.setTextSize(LayoutUtils.pixelsToSp(LayoutUtils.getDefaultTvContentTitleTextSize(stripe.style.posterScaling, itemView.getContext()), itemView.getContext()));
                title.setVisibility(View.VISIBLE);
            }
        }

        private void showDefaultTvView(CommonInfo item) {
            Context context = itemView.getContext();
            // Title and call sign share the title size; the subtitle has its own size, and all
            // three are converted from pixels to sp.
            mTvContentDefaultTitle.setTextSize(LayoutUtils.pixelsToSp(LayoutUtils.getDefaultTvContentTitleTextSize(stripe.style.posterScaling, context), context));
            mTvContentDefaultSubtitle.setTextSize(LayoutUtils.pixelsToSp(LayoutUtils.getDefaultTvContentSubTitleTextSize(stripe.style.posterScaling, context), context));
            mTvContentDefaultCallSign.setTextSize(LayoutUtils.pixelsToSp(LayoutUtils.getDefaultTvContentTitleTextSize(stripe.style.posterScaling, context), context));

            mTvContentDefaultTitle.setText(PlaybackUtils.getTitle(item));
            mTvContentDefaultSubtitle.setText(PlaybackUtils.getRegularStripeSubtitle(item, stripe.style.isHorizontal()));

            // The logo box and the call-sign text share one height, so whichever of the two the
            // callback shows fills the same space.
            int imageSize = LayoutUtils.getDefaultTvContentImageSize(stripe.style.posterScaling, context);
            mTvContentDefaultChannelImage.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, imageSize));
            mTvContentDefaultCallSign.setHeight(imageSize);

            // The item must be a TvProgram; the TV_SCHEDULE check in onImage guarantees this for
            // the only call site.
            TvChannel channel = ((TvProgram) item).getChannel();
            if (channel != null) {
                // A new logo request is made for the program's channel at imageSize by imageSize;
                // the call-sign text set below stays as the fallback until the callback decides
                // which view to show.
                liveFallBackChannelImagePromise = UIUtils.makeImagePromise(channel, ImageUsage.CH_LOGO, imageSize, imageSize, true, stripe.style.imageTagsMandatory, stripe.style.imageTagsOptional, false);
                liveFallBackChannelImagePromise.subscribeRecurring(liveFallBackChannelCallback);
                mTvContentDefaultCallSign.setText(channel.getCallSign());
            } else {
                // No channel: no logo request is made, the call sign is blanked and the logo view
                // hidden.
                mTvContentDefaultCallSign.setText("");
                mTvContentDefaultChannelImage.setVisibility(View.GONE);
            }
            mTvContentDefaultLayout.setVisibility(View.VISIBLE);
        }

        @Override
        protected void recycle() {
            // Base recycle runs first; then the fallback logo request is cancelled, unsubscribed
            // and cleared so a late result cannot reach a reused row.
            super.recycle();
            if (liveFallBackChannelImagePromise != null) {
                liveFallBackChannelImagePromise.cancel();
                liveFallBackChannelImagePromise.unsubscribe(liveFallBackChannelCallback);
                liveFallBackChannelImagePromise = null;
            }
        }
    }


    /**
     * Holder for SHOW items; it fills its title and season text only in onImage, based on whether
     * a real image arrived.
     */
    private class SeriesVH extends BaseViewHolder<CommonInfo> {
        private final TextView title;
        private final TextView season;

        SeriesVH(View itemView, int posterHeight, int posterWidth) {
            super(itemView, R.id.assets_item_poster);
            // Both the item view and the poster take the stripe's poster size.
            UIUtils.setLayoutParams(itemView, posterHeight, posterWidth);
            UIUtils.setLayoutParams(poster, posterHeight, posterWidth);

            title = itemView.findViewById(R.id.assets_subcat_title);
            season = itemView.findViewById(R.id.assets_subcat_season);
        }

        @Override
        public void presentItem(CommonInfo item) {
            // Clears any background left on the view, for example the colour a channel stripe
            // binding sets.
            ViewCompat.setBackground(itemView, null);
            presentImage(item, ImageUsage.BROWSE);
        }

        @Override
        protected void onImage(ImagePromise.Result res) {
            boolean isRestricted = item.isRestricted();
            String titleText, seasonText;
            if (isRestricted) {
                titleText = mRestricted;
                seasonText = "";
            } else if (res == null || res.isDefault) {
                titleText = item.getTitle();
                seasonText = "";
                if (item instanceof ItvTvSeasonItemObject) {
                    ItvTvSeasonItemObject season = (ItvTvSeasonItemObject) item;
                    // Example: season number 3 gives getNumberAsString(mSeason, 2, false); number
                    // 0 shows the extras string; a negative number hides the season view.
                    if (season.getNumber() > 0) {
                        seasonText = season.getNumberAsString(mSeason, 2, false);
                        this.season.setVisibility(View.VISIBLE);
                    } else if (season.getNumber() == 0) {
                        seasonText = this.season.getResources().getString(R.string.extras);
                        this.season.setVisibility(View.VISIBLE);
                    } else {
                        this.season.setVisibility(View.GONE);
                    }
                }
            } else {
                titleText = "";
                seasonText = "";
            }

            title.setText(titleText);
            season.setText(seasonText);
        }
    }

    /**
     * Holder for channel rows, bound to a carrier that pairs a channel with its current schedule,
     * if any.
     */
    private class ChannelVH extends BaseViewHolder<ChannelScheduleCarrier> {
        private final TextView channelCallSign;
        private final TextView channelNumber;
        private final TextView channelTitle;
        private final TextView currentScheduleTitle;
        private final TextView currentScheduleEpisodeInfo;
        private final ProgressBar currentScheduleProgressBar;
        private final View tint;

        ChannelVH(View itemView, int posterHeight, int posterWidth) {
            super(itemView, R.id.channel_logo);
            // Passes MATCH_PARENT where the other holders pass posterHeight; the width still comes
            // from posterWidth.
            UIUtils.setLayoutParams(itemView, ViewGroup.LayoutParams.MATCH_PARENT, posterWidth);
            channelCallSign = itemView.findViewById(R.id.channel_callsign);
            channelNumber = itemView.findViewById(R.id.channel_number);
            channelTitle = itemView.findViewById(R.id.channel_title);
            currentScheduleTitle = itemView.findViewById(R.id.current_schedule_title);
            currentScheduleEpisodeInfo = itemView.findViewById(R.id.current_schedule_episode_info);
            currentScheduleProgressBar = itemView.findViewById(R.id.current_schedule_progress_bar);
            tint = itemView.findViewById(R.id.assets_item_tint);
        }

        @Override
        protected void setTag(CommonInfo item, int position) {
            // The row is tagged with the carrier's channel, not the carrier; any other item type
            // throws.
            if (item instanceof ChannelScheduleCarrier) {
                super.setTag(((ChannelScheduleCarrier) item).getChannel(), position);
            } else {
                throw new IllegalArgumentException("tag is not a ChannelScheduleCarrier");
            }
        }

        @Override
        public void presentItem(ChannelScheduleCarrier carrier) {
            TvProgram schedule = carrier.getSchedule();

            TvChannel channel = carrier.getChannel();
            // A carrier without a channel is rejected before any view is touched.
            if (channel == null) {
                throw new IllegalArgumentException("channel cannot be null");
            }

            tint.setVisibility(channel.isTechnicallyPlayable() ? View.GONE : View.VISIBLE);
            // The channel's own default image usage is used, not one derived from the stripe
            // style.
            presentImage(channel, channel.getDefaultImageUsage());

            channelNumber.setText(channel.getChannelNumber());
            String text = channel.getCallSign();
            if (channel.isRestricted()) {
                text = mRestricted;
            }
            channelTitle.setText(text);

            if (schedule != null) {
                currentScheduleTitle.setVisibility(View.VISIBLE);
                currentScheduleEpisodeInfo.setVisibility(View.VISIBLE);
                currentScheduleProgressBar.setVisibility(View.VISIBLE);
                currentScheduleProgressBar.setProgressDrawable(AppUtils.getLiveProgressColor(itemView.getContext()));
                // Schedule text follows the same restricted rule as the channel title above.
                text = schedule.isRestricted() ? mRestricted : schedule.getTitle();
                currentScheduleTitle.setText(text);
                // The schedule must also implement Episodic, or these casts throw
                // ClassCastException.
                currentScheduleEpisodeInfo.setText(UIUtils.getSeasonEpisodeString(itemView.getContext(), ((Episodic) schedule).getSeasonNumber(), ((Episodic) schedule).getEpisodeNumber()));
                currentScheduleProgressBar.setMax(schedule.getDuration());
                // Progress is in seconds since the schedule start; for example, a start 90,000 ms
                // ago gives 90. ProgressBar clamps values outside 0 to max.
                currentScheduleProgressBar.setProgress((int) ((System.currentTimeMillis() - schedule.getStartDateTime()) / 1000));
            } else {
                currentScheduleTitle.setVisibility(View.INVISIBLE);
                currentScheduleEpisodeInfo.setVisibility(View.INVISIBLE);
                currentScheduleProgressBar.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        protected void onImage(ImagePromise.Result res) {
            // Shows the channel title as call-sign text when no real logo arrived, and hides it
            // once one does.
            if (res == null || res.isDefault) {
                channelCallSign.setText(item.getTitle());
                channelCallSign.setVisibility(View.VISIBLE);
            } else {
                channelCallSign.setVisibility(View.GONE);
            }
        }
    }
}
