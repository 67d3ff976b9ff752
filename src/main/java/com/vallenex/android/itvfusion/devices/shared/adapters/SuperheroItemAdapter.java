/*
 * Shows a stripe of full-screen-width poster items. When the stripe style asks for wrapping and
 * there are at least two items, it scrolls without end by reporting a huge item count and folding
 * each position back onto the real list with a modulo. Each holder sizes its poster and a gradient
 * overlay once, then shows title, subtitle, description, rating and an HD mark according to the
 * stripe's visibility flags.
 */
package com.vallenex.android.itvfusion.devices.shared.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vallenex.android.ManagerHolder;
import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.utils.AppUtils;
import com.vallenex.android.utils.LayoutUtils;
import com.vallenex.android.utils.UIUtils;
import com.vallenex.android.utils.async.Promise;

import java.util.List;

public class SuperheroItemAdapter extends StripeItemAdapter {
    /**
     * Count reported in wrap mode so the list looks endless; getItem maps each of these positions
     * back onto the real data.
     */
    private static final int SUPERHERO_STRIPE_WRAPPED_SIZE = Integer.MAX_VALUE;

    SuperheroItemAdapter(Context context, Promise.Holder hopes, Stripe stripe, List<CommonInfo> data, ManagerHolder managerHolder) {
        super(context, hopes, stripe, data, managerHolder);
    }

    @Override
    public int getItemCount() {
        int size = getRealCount();

        // With zero or one item the real count is returned even in wrap mode, so a single item
        // never repeats and an empty stripe exposes no position to bind.
        if (size <= 1) {
            return size;
        } else {
            return stripe.style.wrap ? SUPERHERO_STRIPE_WRAPPED_SIZE : size;
        }
    }

    /**
     * Count of the underlying data; getItem needs it as the modulo divisor because getItemCount
     * may return the wrap constant instead.
     */
    public int getRealCount() {
        return super.getItemCount();
    }

    @Override
    protected CommonInfo getItem(int position) {
        // In wrap mode the position is folded onto the data: with 3 items, position 7 maps to 7 %
        // 3 = 1, the second item.
        return super.getItem(stripe.style.wrap ? position % getRealCount() : position);
    }

    @Override
    public RecyclerAdapter.RecyclerVH createViewHolder(View view, int viewType) {
        return new SuperheroViewHolder(view);
    }

    @Override
    public void replaceAll(List<CommonInfo> items) {
        // In wrap mode the list is refilled in place and the whole adapter is refreshed with
        // notifyDataSetChanged.
        if (!stripe.style.wrap) super.replaceAll(items);
        else {
            getData().clear();
            getData().addAll(items);
            notifyDataSetChanged();
        }
    }

    private class SuperheroViewHolder extends BaseViewHolder<CommonInfo> {
        private TextView title;
        private TextView subtitle;
        private TextView description;
        private TextView rating;
        private View hd;
        private View backgroundGradient;

        SuperheroViewHolder(View view) {
            super(view, R.id.superhero_poster);
            title = (TextView) view.findViewById(R.id.superhero_item_title);
            subtitle = (TextView) view.findViewById(R.id.superhero_item_subtitle);
            description = (TextView) view.findViewById(R.id.superhero_item_description);
            rating = (TextView) view.findViewById(R.id.superhero_item_rating);
            hd = view.findViewById(R.id.superhero_item_is_hd);
            backgroundGradient = view.findViewById(R.id.background_gradient);

            // The poster takes the full screen width and a height from AppUtils, and the gradient
            // below reuses that height.
            ViewGroup.LayoutParams layoutParams = poster.getLayoutParams();
            int height = AppUtils.getStripeHeight(view.getContext(), 2048, 2, 64);
            layoutParams.width = LayoutUtils.getScreenWidth();
            layoutParams.height = height;
            poster.setLayoutParams(layoutParams);

            ViewGroup.LayoutParams gradientParams = backgroundGradient.getLayoutParams();
            // The gradient height is the poster height times UIUtils' coefficient, so it scales
            // with the poster.
            gradientParams.height = (int) (height * UIUtils.getSuperheroGradientCoefficient());
            backgroundGradient.setLayoutParams(gradientParams);
        }

        @Override
        public void presentItem(CommonInfo item) {
            presentImage(item, ImageUsage.USE_TAGS);

            // The title becomes INVISIBLE rather than GONE, so its space stays reserved and the
            // other texts keep their place.
            if (stripe.style.isContentTitleVisible()) {
                title.setVisibility(View.VISIBLE);
                title.setText(mInfoProvider.getMainTitle(item));
            } else {
                title.setVisibility(View.INVISIBLE);
            }

            if (stripe.style.isMetadataVisible()) {
                String subtitleText = mInfoProvider.getSuperheroSubtitle(item);
                subtitle.setText(subtitleText);
                if (TextUtils.isEmpty(subtitleText)) subtitle.setVisibility(View.INVISIBLE);
                else subtitle.setVisibility(View.VISIBLE);

                description.setText(item.getDescription());
                String ratingText = item.getRating();
                // An empty rating is removed with GONE so it takes no space, unlike the subtitle,
                // which only turns INVISIBLE.
                if (TextUtils.isEmpty(ratingText)) rating.setVisibility(View.GONE);
                else {
                    rating.setVisibility(View.VISIBLE);
                    rating.setText(ratingText);
                }
                hd.setVisibility(mInfoProvider.isHd(item) ? View.VISIBLE : View.GONE);
            } else {
                subtitle.setVisibility(View.INVISIBLE);
                description.setVisibility(View.INVISIBLE);
                rating.setVisibility(View.INVISIBLE);
                hd.setVisibility(View.INVISIBLE);
            }

            // The gradient is shown whenever any text layer over the poster is shown, and hidden
            // when none is.
            if (stripe.style.isContentTitleVisible() || stripe.style.isMetadataVisible()) {
                backgroundGradient.setVisibility(View.VISIBLE);
            } else {
                backgroundGradient.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        return R.layout.superhero_item;
    }
}
