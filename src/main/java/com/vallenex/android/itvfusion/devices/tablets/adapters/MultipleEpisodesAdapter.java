/*
 * Fills an expandable list for a series. Each group row is either an episode or a single source,
 * and each child row is either a source or a loading placeholder. The type numbers from the base
 * adapter choose which layout is inflated and which bind method fills it. Episode rows show a
 * title, an episode number or a channel logo, a start date and one icon per available source.
 * Source rows show the channel logo, number, call sign, timing and a source-type icon.
 */
package com.vallenex.android.itvfusion.devices.tablets.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.tv.ItvTvEpisodeItemObject;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.MultipleAvailableSources;
import com.vallenex.android.interfaces.SourcedItem;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.adapters.BaseMultipleSourcesAdapter;
import com.vallenex.android.utils.ItvLog;

/**
 * Adapter for displaying multiple episodes in a series
 */
public class MultipleEpisodesAdapter extends BaseMultipleSourcesAdapter {
    private static final String TAG = MultipleEpisodesAdapter.class.getSimpleName();

    public MultipleEpisodesAdapter(Context context, CommonInfo[] episodesAvail,
                                   SessionDataManager sessionDataManager, EpgDataManager epgDataManager) {
        super(context, episodesAvail, sessionDataManager, epgDataManager);
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A recycled convertView is reused as is, which relies on the list recycling rows by the
        // type returned for each position.
        switch (getGroupType(groupPosition)) {
            case 0: // Episode
                if (null == convertView) {
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.preview_episode_item, parent, false);
                }
                setEpisodeViewContent((ItvTvEpisodeItemObject) getGroup(groupPosition), convertView);
                break;

            case 1: // Source
                if (null == convertView) {
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.preview_source_item, parent, false);
                    // Mirror the right margin of the poster on its left side
                    final ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) convertView.findViewById(R.id.poster).getLayoutParams();
                    // This runs only when the row is inflated, so the margin is copied once per
                    // row view and not on every bind.
                    marginLayoutParams.leftMargin = marginLayoutParams.rightMargin;
                }
                setSourceViewContent((TvProgram) getGroup(groupPosition), convertView);
                break;
        }
        // A group row is activated only while no child is activated. For example, with
        // mActivatedGroup 2 and mActivatedChild -1 the group row is activated; once child 0 of
        // group 2 is activated, only that child is.
        convertView.setActivated((groupPosition == mActivatedGroup) && (-1 == mActivatedChild));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        switch (getChildType(groupPosition, childPosition)) {
            case 0: // Source
                if (null == convertView) {
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.preview_source_item, parent, false);
                }
                setSourceViewContent(getChild(groupPosition, childPosition), convertView);
                break;

            // The loading placeholder has no content to bind.
            case 1: // Loading item
                if (null == convertView) {
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.preview_loading_item, parent, false);
                }
                break;
        }
        convertView.setActivated((groupPosition == mActivatedGroup) && (childPosition == mActivatedChild));
        return convertView;
    }

    private void setEpisodeViewContent(ItvTvEpisodeItemObject episodeItem, View convertView) {
        // A restricted episode shows the restricted label in place of its real title.
        if (episodeItem.isRestricted()) {
            TextView titleView = (TextView) convertView.findViewById(R.id.title);
            titleView.setText(R.string.restricted);
        } else {
            TextView titleView = (TextView) convertView.findViewById(R.id.title);
            titleView.setText(episodeItem.getTitle());
        }
        int episodeNumber = episodeItem.getNumber();
        TextView episodeView = (TextView) convertView.findViewById(R.id.number);
        ImageView channelImg = (ImageView) convertView.findViewById(R.id.channel_logo);
        // The logo is cleared first because a recycled row may still show another episode's logo.
        // It is drawn again only when the episode has no number.
        channelImg.setImageDrawable(null);
        final MultipleAvailableSources.MainSource mainSource = episodeItem.getMainSource();
        // An episode number of 0 or below counts as no number.
        if (episodeNumber > 0) {
            // The number is formatted with the episode_brief label and the argument 2. A string of
            // four characters or fewer gets the up_to_four text size, and a longer one gets the
            // up_to_six size.
            String episodeNumberStr = episodeItem.getNumberAsString(mContext.getString(R.string.episode_brief), 2);
            // Different text sizes for longer text
            episodeView.setTextSize((episodeNumberStr.length() <= 4) ? mContext.getResources().getInteger(R.integer.preview_source_item_episode_up_to_four) : mContext.getResources().getInteger(R.integer.preview_source_item_episode_up_to_six));
            episodeView.setText(episodeNumberStr);
        } else {
            episodeView.setText("");
            // No episode number, show the channel logo instead
            TvChannel channel = epgDataManager.getChannelWithId(mainSource.getChannelId());
            // The logo is drawn at 90% of channelLogoSize, truncated to int. For example, a size
            // of 50 gives a 45 by 45 logo.
            if (null != channel)
                // Slightly smaller than the regular channel logo
                epgDataManager.putThumbnail(channel, (int) (channelLogoSize * .9F), (int) (channelLogoSize * .9F), channelImg);
        }
        long startDateTime = mainSource.getStartDateTime();
        // A start time of 0 or below means none is known, so the generic available_on text
        // replaces the formatted date.
        if (startDateTime > 0) {
            String availableOn = getFormattedDate(startDateTime);
            TextView availableView = (TextView) convertView.findViewById(R.id.available_on);
            availableView.setText(availableOn);
        }
        else
            ((TextView) convertView.findViewById(R.id.available_on)).setText(R.string.available_on);
        // Available sources for the episode
        LinearLayout sourcesLayout = (LinearLayout) convertView.findViewById(R.id.sources);
        // The source icons are rebuilt on every bind so a recycled row never keeps another
        // episode's icons.
        sourcesLayout.removeAllViews();
        for (MultipleAvailableSources.Source source : episodeItem.getAvailableSources()) {
            if (null != source) {
                ImageView sourceIconView = new ImageView(mContext);
                int iconRes;
                // A null source is skipped. A source whose icon resource is 0 still gets an empty
                // ImageView, so it still takes a slot and a margin.
                if (0 != (iconRes = getSourceIconRes(source)))
                    sourceIconView.setImageResource(iconRes);
                sourcesLayout.addView(sourceIconView);
                // Separate sources icon with icon distance
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) sourceIconView.getLayoutParams();
                marginLayoutParams.leftMargin = mContext.getResources().getDimensionPixelSize(R.dimen.ten_dp);
                sourceIconView.setLayoutParams(marginLayoutParams);
            }
        }
        convertView.setTag(episodeItem);
    }

    /**
     * Fills a source row from a program, and handles programs that have no channel.
     */
    private void setSourceViewContent(TvProgram tvEvent, View convertView) {
        TvChannel channel = tvEvent.getChannel();
        if (null != channel) {
            try {
                // A missing thumbnail resource is only logged, so the rest of the row still binds.
                epgDataManager.putThumbnail(channel, channelLogoSize, channelLogoSize, ((ImageView) convertView.findViewById(R.id.poster)));
            } catch (Resources.NotFoundException e) {
                ItvLog.w(TAG, e.toString());
            }
            TextView channelName = (TextView) convertView.findViewById(R.id.title);
            // For example, channel number 7 and call sign ABC give "7 | ABC".
            channelName.setText(channel.getChannelNumber() + " | " + channel.getCallSign());
        } else {
            // A reused row drops the previous program's channel.
            ((ImageView) convertView.findViewById(R.id.poster)).setImageDrawable(null);
            ((TextView) convertView.findViewById(R.id.title)).setText("");
        }
        TextView timeView = (TextView) convertView.findViewById(R.id.time);
        timeView.setText(getSourceTiming(tvEvent));
        ImageView typeView = (ImageView) convertView.findViewById(R.id.type);
        int resId;
        // The cast requires every program shown here to also be a SourcedItem. A resource of 0
        // clears the icon so a recycled row drops its old source type.
        if (0 != (resId = getSourceIconRes(((SourcedItem) tvEvent).getSource())))
            typeView.setImageResource(resId);
        else
            typeView.setImageDrawable(null);
        convertView.setTag(tvEvent);
    }
}
