/*
 * Lists a series' seasons as single-line text rows, colouring the selected season differently from
 * the rest. The adapter keeps its own list, filled from the constructor's list, and builds each
 * row's label from the item's season number.
 */
package com.vallenex.android.itvfusion.devices.shared.adapters;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Seasoned;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.utils.async.Promise;

import java.util.ArrayList;
import java.util.List;

public class VodSeriesSeasonAdapter extends RecyclerAdapter<CommonInfo> {
    /**
     * A separate list, so later changes to the caller's list do not reach the adapter.
     */
    private final List<CommonInfo> mDataSet = new ArrayList<>();
    private final Context context;
    private final CommonInfo selectedSeason;

    public VodSeriesSeasonAdapter(Context context, List<CommonInfo> data, Promise.Holder hopes, CommonInfo selectedSeason) {
        super(context, hopes);
        this.context = context;
        this.selectedSeason = selectedSeason;
        mDataSet.addAll(data);
    }

    @Override
    protected CommonInfo getItem(int position) {
        return mDataSet.get(position);
    }

    @Override
    protected List<CommonInfo> getData() {
        return mDataSet;
    }

    @Override
    public RecyclerVH createViewHolder(View view, int viewType) {
        return new VodSeriesSeasonViewHolder(view);
    }

    private class VodSeriesSeasonViewHolder extends RecyclerVH<CommonInfo> {

        private final TextView name;

        private VodSeriesSeasonViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
        }

        @Override
        public void presentItem(CommonInfo item) {
            // Seasons match by content id; selectedSeason and its content id must be non-null
            // because equals is called on them.
            int color = selectedSeason.getContentId().equals(item.getContentId())
                    ? R.color.details_info_content_text_color : R.color.details_info_text_color_grey;

            name.setText(getSeason(item, context));
            name.setTextColor(context.getResources().getColor(color));
            name.setSingleLine(true);
        }
    }

    /**
     * Every item must implement Seasoned, or the cast fails. A season number of 0 or below gets
     * the plain season label; 3 gives the long label formatted with 3.
     */
    private String getSeason(CommonInfo season, Context context) {
        int seasonNumber = ((Seasoned)season).getSeasonNumber();
        if (seasonNumber <= 0) return context.getString(R.string.season);
        else return context.getString(R.string.generic_lbl_season_long_name, seasonNumber);
    }

    @Override
    public int getItemViewType(int position) {
        return R.layout.season_content_item;
    }
}
