/*
 * Supplies the hover card shown under a focused superhero card. It is a PresenterSelector that
 * hands one shared text Presenter to CommonInfo items and null to anything else. That presenter
 * joins the session's metadata text and the item's description into at most four ellipsized lines.
 */
package com.vallenex.itvfusion.tv.yourtv.ondemand;

import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;

import com.vallenex.android.ManagerHolder;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.R;

/**
 * The hover card under a focused superhero card: the item's metadata and description.
 */
public class SuperheroHoverPresenter extends PresenterSelector {

    private final Presenter presenter;

    /**
     * managerHolder is dereferenced at each bind, so its sessionData must exist by the time a card
     * gets focus.
     */
    public SuperheroHoverPresenter(final ManagerHolder managerHolder, Promise.Fragile fragile) {
        presenter = new Presenter() {
            @Override
            public ViewHolder onCreateViewHolder(ViewGroup parent) {
                TextView view = new TextView(parent.getContext());
                view.setTextColor(ContextCompat.getColor(parent.getContext(), R.color.gray_20));
                view.setMaxLines(4);
                view.setEllipsize(TextUtils.TruncateAt.END);
                return new ViewHolder(view);
            }

            @Override
            public void onBindViewHolder(ViewHolder viewHolder, Object item) {
                CommonInfo info = (CommonInfo) item;
                String metadata = managerHolder.sessionData.getInfoProvider().getMetadataText(info);
                // A restricted item's description becomes empty, so only its metadata shows. When
                // the metadata is empty, the text is just the description, with no blank first
                // line.
                String description = info.isRestricted() ? "" : info.getDescription();
                ((TextView) viewHolder.view).setText(TextUtils.isEmpty(metadata) ? description : metadata + "\n" + description);
            }

            @Override
            public void onUnbindViewHolder(ViewHolder viewHolder) {
                ((TextView) viewHolder.view).setText(null);
            }
        };
    }

    @Override
    public Presenter getPresenter(Object item) {
        // Returning null for other item types leaves them without a hover card.
        return item instanceof CommonInfo ? presenter : null;
    }
}
