package com.vallenex.android.remotescheduler;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvParentObject;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.interfaces.CommonInfo;

import java.util.Collections;
import java.util.List;

/**
 * The recordings category that shows the account's recording space: its only item is the quota
 * card, whose figures come from {@link RecordingsDataManager_v3#promiseGetQuota()}.
 */
public class NdvrQuotaParent extends ItvParentObject {

    static final String QUOTA_URI = "/recordings/quota";

    private final ItvCommonObject mCard = new ItvCommonObject();

    /**
     * @param cardTitle the title of the quota card
     */
    public NdvrQuotaParent(ItvEdgeManager edge, String cardTitle) {
        super(edge, QUOTA_URI);
        mCard.setUri(QUOTA_URI);
        mCard.setTitle(cardTitle);
    }

    @Override
    protected List<CommonInfo> loadPage(ItvEdgeManager edge, int offset, int count) {
        return offset == 0 && count > 0 ? Collections.<CommonInfo>singletonList(mCard) : Collections.<CommonInfo>emptyList();
    }
}
