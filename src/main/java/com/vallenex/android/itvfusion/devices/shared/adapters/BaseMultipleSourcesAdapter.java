package com.vallenex.android.itvfusion.devices.shared.adapters;

import android.content.Context;
import android.widget.BaseExpandableListAdapter;

import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.MultipleAvailableSources;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.utils.DetailedInfoProvider;

/**
 * The base of the episode lists: one group row per item, an episode offered by several sources
 * (group type 0) or a programme (group type 1). Child rows (a programme, type 0, or a loading row,
 * type 1) stay empty: the content server names no programmes per episode.
 */
public abstract class BaseMultipleSourcesAdapter extends BaseExpandableListAdapter {

    protected final Context mContext;
    protected final EpgDataManager epgDataManager;
    protected final int channelLogoSize;
    /** The selected group and child; -1 for none. */
    protected int mActivatedGroup = -1;
    protected int mActivatedChild = -1;

    private final CommonInfo[] items;
    private final DetailedInfoProvider.Formatter formatter;

    public BaseMultipleSourcesAdapter(Context context, CommonInfo[] items, SessionDataManager sessionDataManager,
                                      EpgDataManager epgDataManager) {
        mContext = context;
        this.items = items;
        this.epgDataManager = epgDataManager;
        this.formatter = sessionDataManager.getInfoProvider().getNewFormatter(context);
        channelLogoSize = context.getResources().getDimensionPixelSize(R.dimen.preview_channel_logo_size);
    }

    /**
     * Marks the row of the item shown (child -1 for the group row itself).
     */
    public void setActivated(int groupPosition, int childPosition) {
        mActivatedGroup = groupPosition;
        mActivatedChild = childPosition;
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return items.length;
    }

    @Override
    public CommonInfo getGroup(int groupPosition) {
        return items[groupPosition];
    }

    @Override
    public int getGroupTypeCount() {
        return 2;
    }

    @Override
    public int getGroupType(int groupPosition) {
        return items[groupPosition] instanceof MultipleAvailableSources ? 0 : 1;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return 0;
    }

    @Override
    public int getChildTypeCount() {
        return 2;
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        return 0;
    }

    /**
     * There are no child rows (getChildrenCount), so there is no programme to give.
     */
    @Override
    public TvProgram getChild(int groupPosition, int childPosition) {
        throw new IndexOutOfBoundsException("No child " + childPosition + " in group " + groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    /**
     * The day and time of {@code startDateTime} (ms), e.g. "Tue 14 May, 20:15".
     */
    protected String getFormattedDate(long startDateTime) {
        return formatter.formatStartDateTime(startDateTime, formatter.getDayOfWeekDateTimePattern());
    }

    /**
     * The icon of a kind of source; 0 for none.
     */
    protected int getSourceIconRes(MultipleAvailableSources.Source source) {
        if (source == null) {
            return 0;
        }
        switch (source) {
            case EPG:
                return R.drawable.source_epg;
            case CATCHUP:
                return R.drawable.source_catchup;
            case NDVR:
                return R.drawable.source_ndvr;
            case VOD:
                return R.drawable.source_vod;
            default:
                return 0;
        }
    }

    /**
     * When the programme is on: its day and time, and its length in minutes.
     */
    protected String getSourceTiming(TvProgram program) {
        return mContext.getString(R.string.preview_source_timing, getFormattedDate(program.getStartDateTime()),
                program.getDuration() / 60);
    }
}
