package com.vallenex.itvfusion.tv.yourtv.ondemand;

import android.content.Context;

import androidx.leanback.widget.PresenterSelector;

import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.widget.CustomListRowPresenter;

/**
 * The row of a superhero stripe: tall cards, with a hover card of the focused item below them.
 */
public class SuperheroListRowPresenter extends CustomListRowPresenter {

    /**
     * Null arguments keep the defaults: no hover card, and rows as tall as a superhero card.
     */
    public SuperheroListRowPresenter(Context context, PresenterSelector hoverCardPresenterSelector, Integer rowHeight,
                                     Integer expandedRowHeight) {
        super(context, false);
        int cardHeight = context.getResources().getDimensionPixelSize(R.dimen.default_image_card_height);
        setRowHeight(rowHeight != null ? rowHeight : cardHeight * 2);
        setExpandedRowHeight(expandedRowHeight != null ? expandedRowHeight : cardHeight * 2);
        if (hoverCardPresenterSelector != null) {
            setHoverCardPresenterSelector(hoverCardPresenterSelector);
        }
    }
}
