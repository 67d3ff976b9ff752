package com.vallenex.itvfusion.tv.yourtv.ppv;

import com.vallenex.android.ItvSession;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Purchasable;
import com.vallenex.android.ppv.Ppv;

/**
 * Pay-per-view state of items as the screens show it.
 */
public final class PpvUiMgr {

    private static final PpvUiMgr INSTANCE = new PpvUiMgr();

    private PpvUiMgr() {
    }

    public static PpvUiMgr getInstance() {
        return INSTANCE;
    }

    /**
     * With pay-per-view on, a purchasable item that is not free is to be bought until it is;
     * everything else is not sold per view.
     */
    public Ppv.PpvItemStatus getPpvItemStatus(CommonInfo item) {
        if (!ItvSession.getInstance().getPpvController().isPpvEnabled() || !(item instanceof Purchasable)
                || ((Purchasable) item).isFree()) {
            return Ppv.PpvItemStatus.PPV_ITEM_NOT_PPV;
        }
        return ((Purchasable) item).isPurchased() ? Ppv.PpvItemStatus.PPV_ITEM_PURCHASED : Ppv.PpvItemStatus.PPV_ITEM_NEED_PURCHASE;
    }
}
