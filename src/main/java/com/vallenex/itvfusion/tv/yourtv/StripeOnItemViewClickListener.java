package com.vallenex.itvfusion.tv.yourtv;

import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

import com.vallenex.android.ManagerHolder;
import com.vallenex.android.analytics.ContentSelectedObject;
import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.utils.ItvLog;

/**
 * Opens what a card of a stripe row leads to: the details of its item; for the stripe's header
 * tile, the details of the stripe's category.
 */
public abstract class StripeOnItemViewClickListener implements OnItemViewClickedListener {

    private static final String TAG = "StripeOnItemViewClick";

    private final SingleActivity activity;

    public StripeOnItemViewClickListener(SingleActivity activity) {
        this.activity = activity;
    }

    /**
     * The stripe the item belongs to, or null.
     */
    public abstract Stripe getStripe(Object item, RowPresenter.ViewHolder rowViewHolder, Row row);

    /**
     * The session's managers; null until they are there, and clicks wait for them.
     */
    public abstract ManagerHolder getManagerHolder();

    /**
     * Called before a click is handled.
     */
    public abstract void willClick(Object item);

    /**
     * Where the item was selected, for the analytics; null to report nothing.
     */
    public abstract ContentSelectedObject getContentSelectedObject(Row row, Object item, RowPresenter.ViewHolder itemViewHolder);

    @Override
    public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
        if (getManagerHolder() == null) {
            return;
        }
        willClick(item);
        ContentSelectedObject selected = getContentSelectedObject(row, item, rowViewHolder);
        if (selected != null) {
            ItvLog.i(TAG, "contentSelected %s #%d", selected.stripeTitle, selected.position);
        }
        Stripe stripe = getStripe(item, rowViewHolder, row);
        if (item instanceof Stripe && stripe != null) {
            activity.presentDetails(stripe.category, itemViewHolder.view);
        } else if (item instanceof CommonInfo) {
            activity.presentDetails((CommonInfo) item, itemViewHolder.view);
        }
    }
}
