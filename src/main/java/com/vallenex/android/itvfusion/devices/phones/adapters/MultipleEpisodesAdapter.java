/*
 * Fills an expandable list of episodes and their broadcast sources. A group row is either an
 * episode or a single source. A child row is either a source or a loading placeholder, chosen by
 * type codes from the base class. Each row is inflated once per recycled view, and its text
 * colours are fixed at that moment. After that, the episode and source binds reset every text and
 * image so that a reused view shows no stale data. Text colours are white unless a resource flag
 * applies branding colours to source lists.
 */
package com.vallenex.android.itvfusion.devices.phones.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallenex.android.backoffice.BrandingDataManager;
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

public class MultipleEpisodesAdapter extends BaseMultipleSourcesAdapter {
	
	private static final String TAG = MultipleEpisodesAdapter.class.getSimpleName();
	
	/**
	 * Default colours used when branding_applies_to_sources is false.
	 */
	private int mTitleTextColor = Color.WHITE;
	private int mContentTextColor = Color.WHITE;
	
	public MultipleEpisodesAdapter(Context context, CommonInfo[] items,
			SessionDataManager sessionDataManager, BrandingDataManager brandingDataManager,
			EpgDataManager epgDataManager) {
		super(context, items, sessionDataManager, epgDataManager);
		
		boolean themeSources = context.getResources().getBoolean(R.bool.branding_applies_to_sources);
		if (themeSources) {
			mTitleTextColor = brandingDataManager.getTitleTextColor();
			mContentTextColor = brandingDataManager.getContentTextColor();
		}
	}
	
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		// Type 0 binds an ItvTvEpisodeItemObject and type 1 a TvProgram; getGroup is cast
		// accordingly, so the item at each position must match its type.
		switch (getGroupType(groupPosition)) {
		case 0: // episode
			// Colours are set only on inflation because they are fixed for the adapter's lifetime,
			// and a recycled view already carries them.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.preview_episode_item, parent, false);
				((TextView)convertView.findViewById(R.id.title)).setTextColor(mTitleTextColor);
				((TextView)convertView.findViewById(R.id.number)).setTextColor(mContentTextColor);
				((TextView)convertView.findViewById(R.id.available_on)).setTextColor(mContentTextColor);
			}
			setEpisodeViewContent((ItvTvEpisodeItemObject) getGroup(groupPosition), convertView);
			break;
		case 1: // source
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.preview_source_item, parent, false);
				((TextView)convertView.findViewById(R.id.title)).setTextColor(mTitleTextColor);
				((TextView)convertView.findViewById(R.id.time)).setTextColor(mContentTextColor);
			}
			setSourceViewContent((TvProgram) getGroup(groupPosition), convertView);
			break;
		}
		
		// Activation is recomputed on every bind so that a reused view does not keep the highlight
		// of another group.
		convertView.setActivated(groupPosition == mActivatedGroup);
		
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		// Type 0 binds a source row; type 1 is a loading placeholder inflated with no data bound.
		switch (getChildType(groupPosition, childPosition)) {
		case 0: // source
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.preview_source_item, parent, false);
				((TextView)convertView.findViewById(R.id.title)).setTextColor(mTitleTextColor);
				((TextView)convertView.findViewById(R.id.time)).setTextColor(mContentTextColor);
			}
			
			setSourceViewContent(
					getChild(groupPosition, childPosition),
					convertView);
			
			break;
		case 1: // loading
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.preview_loading_item, parent, false);
			}
			break;
		}
		
		return convertView;
	}

	private void setEpisodeViewContent(ItvTvEpisodeItemObject item, View v) {
		if (item.isRestricted()) {
			((TextView)v.findViewById(R.id.title)).setText(R.string.restricted);
		} else {
			((TextView)v.findViewById(R.id.title)).setText(item.getTitle());
		}
		
		int number = item.getNumber();
		TextView numberTV = (TextView)v.findViewById(R.id.number);
		
		ImageView channelLogo = (ImageView) v.findViewById(R.id.channel_logo);
		// Cleared first so that a recycled row does not keep another channel's logo when this
		// episode has a number.
		channelLogo.setImageDrawable(null);
		
		MultipleAvailableSources.MainSource source = item.getMainSource();
		
		// A positive episode number shows its label instead of a logo. Labels of up to four
		// characters get one integer text size and longer ones get another.
		if(number > 0) {
			String episode = item.getNumberAsString(mContext.getString(R.string.episode_brief), 2);
			float size = (float) ((episode.length() <= 4 ? mContext.getResources().getInteger(R.integer.preview_source_item_episode_up_to_four) :
															mContext.getResources().getInteger(R.integer.preview_source_item_episode_up_to_six)));
			numberTV.setTextSize(size);
			numberTV.setText(episode);
		} else {
			numberTV.setText("");
			// Without a number, the main source's channel logo is loaded at 90% of
			// channelLogoSize, e.g. 100 px gives 90 × 90.
			TvChannel chan = epgDataManager.getChannelWithId(source.getChannelId());
			if (chan != null) {
				epgDataManager.putThumbnail(chan, (int)(channelLogoSize*0.9f), (int)(channelLogoSize*0.9f), channelLogo);
			}
		}
		
		long programStartTime = source.getStartDateTime();
		// A start time of 0 or less shows the generic available_on text instead of a date.
		if(programStartTime > 0) {
			String timeText = getFormattedDate(programStartTime);
			((TextView)v.findViewById(R.id.available_on)).setText(timeText);
		} else {
			((TextView)v.findViewById(R.id.available_on)).setText(R.string.available_on);
		}
		
		LinearLayout sources = (LinearLayout) v.findViewById(R.id.sources);
		// Icons are rebuilt on every bind, one per non-null available source.
		sources.removeAllViews();
		for (MultipleAvailableSources.Source s: item.getAvailableSources()) {
			if (s != null) {
				ImageView icon = new ImageView(mContext);
				
				int res = getSourceIconRes(s);
				// A resource id of 0 means no icon, but the ImageView is still added and still
				// gets its margin.
				if (res != 0) icon.setImageResource(res);					
				sources.addView(icon);
				// Read after addView, because a view has no LayoutParams until its parent assigns
				// them; LinearLayout supplies margin-capable ones, so the cast holds.
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) icon.getLayoutParams();
				params.leftMargin = mContext.getResources().getDimensionPixelSize(R.dimen.ten_dp);
				icon.setLayoutParams(params);
			}
		}
		
		// The bound item is stored on the row view as its tag.
		v.setTag(item);
	}
	
	private void setSourceViewContent(TvProgram item, View view) {
		// With a channel, the title reads number | call sign, e.g. "5 | ABC"; without one, the
		// poster and title are cleared.
		TvChannel chan = item.getChannel();
		if (chan != null) {
			// A missing thumbnail resource is logged as a warning and the rest of the row is still
			// filled in.
			try {
				ImageView poster = (ImageView)view.findViewById(R.id.poster);
				epgDataManager.putThumbnail(chan, channelLogoSize, channelLogoSize, poster);
			} catch (Resources.NotFoundException e) {
				ItvLog.w(TAG, e.toString());
			}
			((TextView)view.findViewById(R.id.title)).setText(chan.getChannelNumber() + " | " + chan.getCallSign());
		} else {
			((ImageView)view.findViewById(R.id.poster)).setImageDrawable(null);
			((TextView)view.findViewById(R.id.title)).setText("");
		}

		((TextView)view.findViewById(R.id.time)).setText(getSourceTiming(item));
		ImageView sourceTypeImageView = (ImageView)view.findViewById(R.id.type);
		// The item must also implement SourcedItem for this cast to succeed; an icon id of 0
		// clears the image.
		int res = getSourceIconRes(((SourcedItem)item).getSource());
		if (res != 0) sourceTypeImageView.setImageResource(res);
		else sourceTypeImageView.setImageDrawable(null);
		
		view.setTag(item);
	}
}
