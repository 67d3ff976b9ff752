/*
 * Keeps the parent stripe's endless-scroll count and position mapping but binds a wider layout.
 * Its metadata block adds an episode-container tag, a live TV row with channel logo, channel title
 * and start time, and a description. The holder sizes the poster once; presentItem then loads the
 * image and sets the title. After that it either makes the metadata views visible and lets each
 * present method fill or hide its own view, or hides them all. The channel logo loads
 * asynchronously and is only applied to the item it was requested for.
 */
package com.vallenex.android.itvfusion.devices.shared.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;

import com.vallenex.android.ManagerHolder;
import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.utils.AppUtils;
import com.vallenex.android.utils.LayoutUtils;
import com.vallenex.android.utils.UIUtils;
import com.vallenex.android.utils.async.ImagePromise;
import com.vallenex.android.utils.async.Promise;

import java.util.List;

public class SuperheroWidescreenItemAdapter extends SuperheroItemAdapter {

    SuperheroWidescreenItemAdapter(Context context, Promise.Holder hopes, Stripe stripe, List<CommonInfo> data, ManagerHolder managerHolder) {
        super(context, hopes, stripe, data, managerHolder);
    }

    @Override
    public RecyclerAdapter.RecyclerVH createViewHolder(View view, int viewType) {
        return new SuperheroWidescreenItemViewHolder(view);
    }

    @Override
    public int getItemViewType(int position) {
        return R.layout.superhero_widescreen_item;
    }

    private class SuperheroWidescreenItemViewHolder extends BaseViewHolder<CommonInfo> {
        private ConstraintLayout metadata;
        private TextView title;
        private ImageView episodicUiTag;
        private TextView subtitle;
        private Group liveTvGroup;
        private ImageView channelLogo;
        private TextView channelInfo;
        private TextView programInfo;
        private TextView description;

        SuperheroWidescreenItemViewHolder(View view) {
            super(view, R.id.superhero_poster);
            metadata = (ConstraintLayout) view.findViewById(R.id.metadata);
            title = metadata.findViewById(R.id.superhero_item_title);
            episodicUiTag = metadata.findViewById(R.id.episodic_ui_tag);
            subtitle = metadata.findViewById(R.id.superhero_item_subtitle);
            liveTvGroup = metadata.findViewById(R.id.liveTvGroup);
            channelLogo = metadata.findViewById(R.id.superhero_item_channel_logo);
            channelInfo = metadata.findViewById(R.id.superhero_item_channel_info);
            programInfo = metadata.findViewById(R.id.superhero_item_program_info);
            description = metadata.findViewById(R.id.superhero_item_description);

            ViewGroup.LayoutParams layoutParams = poster.getLayoutParams();
            // The poster is full screen width as in the parent holder, with other stripe-height
            // arguments, and on tablets half the width: a 1920-pixel screen gives 960, and the
            // compound multiply truncates the result back to int.
            int height = AppUtils.getStripeHeight(view.getContext(), 2048, 8, 64);
            layoutParams.width = LayoutUtils.getScreenWidth();
            if (LayoutUtils.isTablet()) layoutParams.width *= 0.5;
            layoutParams.height = height;
            poster.setLayoutParams(layoutParams);
        }

        /**
         * The text comes from the holder's item field, not from presentItem's argument, and the
         * parameter shadows the title field.
         */
        private void presentTitle(TextView title) {
            title.setVisibility(View.VISIBLE);
            // On phones the title is removed when it is turned off, and the whole metadata block too if metadata is also off
            if (LayoutUtils.isTablet()) {
                // On tablets the title is always shown, capped at two lines, whatever the
                // content-title flag says.
                title.setMaxLines(2);
            } else if(!stripe.style.isContentTitleVisible()) {
                title.setVisibility(View.GONE);
                if(!stripe.style.isMetadataVisible()) {
                    // Hiding the block also removes every metadata child, since they are all
                    // looked up inside it.
                    metadata.setVisibility(View.GONE);
                }
            }
            title.setText(mInfoProvider.getMainTitle(item));
        }

        private void presentEpisodicTag() {
            // An episode container gets a yellow icon inside a yellow rounded border; any other
            // item loses the tag with GONE.
            if (UIUtils.isEpisodeContainer(item)) {
                episodicUiTag.setImageDrawable(UIUtils.getIcoDrawable(metadata.getContext(),"\ue965", R.color.yellow));
                episodicUiTag.setBackground(metadata.getContext().getResources().getDrawable(R.drawable.rounded_40_yellow_border));
                episodicUiTag.setVisibility(View.VISIBLE);
            } else {
                episodicUiTag.setVisibility(View.GONE);
            }
        }

        private void presentSubtitle() {
            subtitle.setText(mInfoProvider.getSuperheroWidescreenSubtitle(item));
            subtitle.setVisibility(View.VISIBLE);
        }

        private void presentLiveTVContent() {
            // Only TvProgram items have a channel and a start time, so the casts here and in
            // presentChannelLogo depend on this check; other items hide the whole live TV group.
            if (item instanceof TvProgram) {
                liveTvGroup.setVisibility(View.VISIBLE);
                presentChannelLogo();
                channelInfo.setText(item.getTitle());
                programInfo.setText(mInfoProvider.getProgramStartTime(((TvProgram) item).getStartDateTime()));
            } else {
                liveTvGroup.setVisibility(View.GONE);
            }
        }

        private void presentDescription() {
            description.setText(item.getDescription());
            description.setVisibility(View.VISIBLE);
        }

        /**
         * Runs before the present methods, which then set GONE on the tag or the live TV group
         * where the item does not need them.
         */
        private void showMetadata() {
            episodicUiTag.setVisibility(View.VISIBLE);
            subtitle.setVisibility(View.VISIBLE);
            liveTvGroup.setVisibility(View.VISIBLE);
            description.setVisibility(View.VISIBLE);
        }

        /**
         * GONE lets the layout collapse the metadata rows when the stripe turns metadata off.
         */
        private void hideMetadata() {
            episodicUiTag.setVisibility(View.GONE);
            subtitle.setVisibility(View.GONE);
            liveTvGroup.setVisibility(View.GONE);
            description.setVisibility(View.GONE);
        }

        private void presentChannelLogo() {
            // The fallback logo is set before loading, and a logo arriving after the holder was
            // bound to another item is dropped, so a recycled holder never keeps a previous
            // channel's logo. On error, the fallback stays.
            channelLogo.setImageBitmap(UIUtils.getChannelLogoFallbackImage(metadata.getContext(), R.color.gray_10));
            // Captures the item this request is for; the callback compares it by reference with
            // the holder's item when the logo arrives.
            final CommonInfo logoItem = item;
            UIUtils.makeChannelLogoPromise(((TvProgram)item).getChannel())
                    .subscribe(new Promise.UICallback<ImagePromise.Result>(hopes.getFragile()) {
                @Override
                protected void onArrival(ImagePromise.Result result) {
                    if (item != logoItem) {
                        return;
                    }
                    channelLogo.setImageBitmap(result.bitmap);
                    // FIT_CENTER is only set on a loaded logo, so the fallback image keeps the
                    // view's current scale type.
                    channelLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }

                @Override
                protected void onError(Exception e) {
                    //ignore
                }
            });
        }

        @Override
        public void presentItem(CommonInfo item) {
            presentImage(item, ImageUsage.USE_TAGS);
            presentTitle(title);
            // The title is handled before this check because presentTitle weighs both the title
            // flag and the metadata flag itself.
            if (stripe.style.isMetadataVisible()) {
                showMetadata();
                presentEpisodicTag();
                presentSubtitle();
                presentLiveTVContent();
                presentDescription();
            } else {
                hideMetadata();
            }
        }
    }
}
