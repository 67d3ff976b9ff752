/*
 * Shows the details of a selected trailer, VOD asset, recording or scheduled TV program in two
 * places: a per-type layout inflated into a holder FrameLayout, and an optional overlay whose
 * child views are looked up once in setDetailsOverlay and cached in fields. displayDetails stores
 * the new item, wipes both places through clear, builds the holder layout by type, then passes any
 * VideoDetails to onDetailsUpdated to fill the overlay fields. Every cached overlay view is
 * null-checked before use, so the overlay, or any single view in it, may be absent. refreshDetails
 * runs the same path again with the stored item.
 */
package com.vallenex.android.itvfusion.devices.shared.handlers;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.BrandingDataManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.vod.ItvTrailerObject;
import com.vallenex.android.backoffice.vod.ItvVodAssetObject;
import com.vallenex.android.backoffice.vod.VodDataManager;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Episodic;
import com.vallenex.android.interfaces.TvAsset;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.interfaces.VodAsset;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.interfaces.DetailsOverlay;
import com.vallenex.android.utils.DetailedInfoProvider;

/**
 * State is the last item given to displayDetails plus view references cached from the overlay; any
 * of those references may be null, either because no overlay is set or because the overlay layout
 * lacks that id.
 */
public class DetailsHandler implements DetailsOverlay {
    private final Context mContext;

    /**
     * May be null; then displayDetails builds no per-type layout and clear skips removeAllViews,
     * but the overlay is still filled through onDetailsUpdated.
     */
    private final FrameLayout detailsHolder;

    /**
     * Null until setDetailsOverlay gets a group; onDetailsUpdated stores its argument as this
     * group's tag.
     */
    private ViewGroup detailsOverlay;
    private ViewFlipper posterFlipper;
    private ImageView poster;
    private ImageView channelLogo;
    private TextView channelNumber;
    private TextView channelCallSign;
    private TextView secondaryTitle;
    private TextView duration;
    private TextView rating;
    private TextView episode;
    private TextView genre;
    private TextView date;
    private TextView description;
    private TextView cast;
    private TextView title;

    /**
     * Created once here and used only for the start time in the TV holder layout; onDetailsUpdated
     * asks the info provider for a fresh formatter on each call instead.
     */
    private final DetailedInfoProvider.Formatter mFormatter;

    /**
     * Pixel sizes read from dimension resources when an overlay is set and reset to 0 when it is
     * removed; they size the poster thumbnail and the width of the channel logo.
     */
    private int posterWidth;
    private int posterHeight;

    private final BrandingDataManager brandingManager;
    private final EpgDataManager epgManager;
    private final VodDataManager vodManager;
    private final SessionDataManager sessionDataManager;

    /**
     * The item last passed to displayDetails, possibly null; getDisplayedDetails returns it and
     * refreshDetails renders it again.
     */
    private CommonInfo displayedDetails;

    /**
     * The session must be non-null and its session data must already be available, since the info
     * provider is asked for a formatter right away, using the application context.
     */
    public DetailsHandler(final Context context, final FrameLayout detailsHolder, final ItvSession session) {
        mContext = context;
        this.detailsHolder = detailsHolder;
        displayedDetails = null;
        detailsOverlay = null;

        brandingManager = session.getBranding();
        epgManager = session.getEpg();
        vodManager = session.getVodCategoriesManager();
        sessionDataManager = session.getSessionData();

        mFormatter = sessionDataManager.getInfoProvider().getNewFormatter(mContext.getApplicationContext());
    }

    /**
     * Setting a new overlay does not fill it; its views stay as the layout defines them until the
     * next displayDetails or refreshDetails call. Ids the layout lacks leave the matching field
     * null, and later code skips that field.
     */
    public void setDetailsOverlay(ViewGroup overlay) {
        detailsOverlay = overlay;
        if (detailsOverlay != null) {
            posterFlipper = (ViewFlipper)detailsOverlay.findViewById(R.id.poster_flipper);
            poster = (ImageView)detailsOverlay.findViewById(R.id.poster);
            channelLogo = (ImageView)detailsOverlay.findViewById(R.id.channel_logo);
            channelNumber = (TextView)detailsOverlay.findViewById(R.id.channel_number);
            channelCallSign = (TextView)detailsOverlay.findViewById(R.id.channel_callsign);
            title = (TextView)detailsOverlay.findViewById(R.id.title);
            secondaryTitle = (TextView)detailsOverlay.findViewById(R.id.secondary_title);
            duration = (TextView)detailsOverlay.findViewById(R.id.duration);
            episode = (TextView)detailsOverlay.findViewById(R.id.episode);
            rating = (TextView)detailsOverlay.findViewById(R.id.rating);
            genre = (TextView)detailsOverlay.findViewById(R.id.genre);
            date = (TextView)detailsOverlay.findViewById(R.id.date);
            cast = (TextView)detailsOverlay.findViewById(R.id.details_cast);
            description = (TextView)detailsOverlay.findViewById(R.id.description);

            posterWidth = mContext.getResources().getDimensionPixelSize(R.dimen.poster_width);
            posterHeight = mContext.getResources().getDimensionPixelSize(R.dimen.poster_height);

            // The branding title color is applied only when it differs from white, so a white
            // branding color leaves whatever color the layout itself defines.
            final int fullscreenTitleColor = brandingManager.getFullscreenInfoBarTitleColor();
            if (fullscreenTitleColor != Color.WHITE) {
                if (channelCallSign != null) {
                    channelCallSign.setTextColor(fullscreenTitleColor);
                }
                if (channelNumber != null) {
                    channelNumber.setTextColor(fullscreenTitleColor);
                }
                if (title != null) {
                    title.setTextColor(fullscreenTitleColor);
                }
            }
        } else {
            // Dropping every reference makes clear and onDetailsUpdated skip the overlay entirely,
            // and the poster size falls back to 0.
            posterFlipper = null;
            poster = null;
            channelLogo = null;
            channelNumber = null;
            channelCallSign = null;
            title = null;
            secondaryTitle = null;
            duration = null;
            episode = null;
            rating = null;
            genre = null;
            date = null;
            cast = null;
            description = null;
            posterWidth = 0;
            posterHeight = 0;
        }
    }

    /**
     * Returns the item that was shown before. The order is store, clear, then render, so passing
     * null leaves both the holder and the overlay empty and getDisplayedDetails returning null.
     */
    public CommonInfo displayDetails(CommonInfo detailsObj) {
        CommonInfo returnValue = displayedDetails;
        displayedDetails = detailsObj;

        clear();

        if (detailsObj != null) {
            if (detailsHolder != null) {
                // Each case casts by the reported type, so an object whose type value does not
                // match the class it implements throws ClassCastException. An unknown type leaves
                // the holder empty.
                switch (detailsObj.getType()) {
                    case TRAILER:
                        displayDetails((ItvTrailerObject)detailsObj);
                        break;

                    case ASSET:
                        displayDetails((VodAsset)detailsObj);
                        break;

                    case RECORDING:
                    case TV_SCHEDULE:
                        displayDetails((TvAsset)detailsObj);
                        break;

                    default:
                        break;
                }
            }

            // Runs whether or not a holder exists. For a type that onDetailsUpdated does not
            // handle, only the overlay tag is set.
            if (detailsObj instanceof VideoDetails) {
                onDetailsUpdated((VideoDetails)detailsObj);
            }
        }

        return returnValue;
    }

    /**
     * A restricted trailer shows the restricted string as its title and an empty description. The
     * layout is inflated with a null root, so its root layout parameters are not taken from the
     * holder.
     */
    private void displayDetails(ItvTrailerObject details) {
        String title = "";
        String text = "";

        if (details.isRestricted()) {
            title = mContext.getString(R.string.restricted);
        } else {
            title = details.getTitle();
            text = details.getDescription();
        }

        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.vod_details, null);

        TextView textField = (TextView)view.findViewById(R.id.vod_details_description);
        textField.setText(text);

        textField = (TextView)view.findViewById(R.id.vod_details_title);
        textField.setText(title);
        // The overlay's title shows it, as onDetailsUpdated does for video details.
        if (this.title != null) {
            this.title.setText(title);
        }

        // Trailers have no director or cast, so those rows of the shared VOD layout are hidden.
        view.findViewById(R.id.vod_details_director).setVisibility(View.GONE);

        view.findViewById(R.id.vod_details_cast).setVisibility(View.GONE);

        detailsHolder.addView(view);
    }

    /**
     * Expects getDirector and getCast to return non-null strings, since they are compared with
     * equals. When the asset is restricted both are left empty, so their rows are hidden.
     */
    private void displayDetails(VodAsset details) {
        String title = "";
        String description = "";
        String genre = "";
        String cast = "";
        String director = "";

        if (details.isRestricted()) {
            title = mContext.getString(R.string.restricted);
        } else {
            title = details.getTitle();
            description = details.getDescription();
            genre = details.getGenre();
            cast = details.getCast();
            director = details.getDirector();
        }

        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.vod_details, null);

        TextView textField = (TextView)view.findViewById(R.id.vod_details_description);
        textField.setText(description);

        textField = (TextView)view.findViewById(R.id.vod_details_title);
        textField.setText(title);

        textField = (TextView)view.findViewById(R.id.vod_details_genre);
        textField.setText(genre);

        textField = (TextView)view.findViewById(R.id.vod_details_rating);
        // Rating and duration are read even for restricted assets, so they show while title, genre
        // and description are masked.
        textField.setText(mContext.getResources().getString(R.string.rated) + " " + details.getRating());

        textField = (TextView)view.findViewById(R.id.vod_details_duration);
        textField.setText(mContext.getResources().getString(R.string.duration) + " " + formatDuration(details.getDuration()));

        if (!director.equals("")) {
            textField = (TextView)view.findViewById(R.id.vod_details_director);
            textField.setText(mContext.getResources().getString(R.string.director) + " " + director);
        } else {
            view.findViewById(R.id.vod_details_director).setVisibility(View.GONE);
        }

        if (!cast.equals("")) {
            textField = (TextView)view.findViewById(R.id.vod_details_cast);
            textField.setText(mContext.getResources().getString(R.string.cast) + " " + cast);
        } else {
            view.findViewById(R.id.vod_details_cast).setVisibility(View.GONE);
        }

        detailsHolder.addView(view);
    }

    /**
     * Same pattern as the VOD layout, but uses the live TV layout and adds a start time and
     * channel line. Director and cast are tested with isEmpty, so they too must not be null.
     */
    private void displayDetails(TvAsset details) {
        String title = "";
        String description = "";
        String genre = "";
        String cast = "";
        String director = "";

        if (details.isRestricted()) {
            title = mContext.getString(R.string.restricted);
        } else {
            title = details.getTitle();
            description = details.getDescription();
            genre = details.getGenre();
            cast = details.getCast();
            director = details.getDirector();
        }

        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.live_tv_details, null);

        TextView textField = (TextView)view.findViewById(R.id.live_tv_details_title);
        textField.setText(title);

        textField = (TextView)view.findViewById(R.id.live_tv_details_genre);
        textField.setText(genre);

        textField = (TextView)view.findViewById(R.id.live_tv_details_rating);
        textField.setText(mContext.getResources().getString(R.string.rated) + " " + details.getRating());

        final TvChannel channel = details.getChannel();

        // Without a channel the start-time line keeps whatever text the layout defines; with one
        // it shows the start time in the day-of-week pattern followed by a space and the call
        // sign.
        if (channel != null) {
            String startDateTime = mFormatter.formatStartDateTime(details.getStartDateTime(), mFormatter.getDayOfWeekDateTimePattern());

            textField = (TextView)view.findViewById(R.id.live_tv_details_startdatetime_onchannel);
            textField.setText(startDateTime + " " + channel.getCallSign());
        }

        textField = (TextView)view.findViewById(R.id.live_tv_details_duration);
        textField.setText(mContext.getResources().getString(R.string.duration) + " " + formatDuration(details.getDuration()));

        textField = (TextView)view.findViewById(R.id.live_tv_details_description);
        textField.setText(description);

        if (!director.isEmpty()) {
            textField = (TextView)view.findViewById(R.id.live_tv_details_director);
            textField.setText(mContext.getResources().getString(R.string.director) + " " + director);
        } else {
            view.findViewById(R.id.live_tv_details_director).setVisibility(View.GONE);
        }

        if (!cast.isEmpty()) {
            textField = (TextView)view.findViewById(R.id.live_tv_details_cast);
            textField.setText(mContext.getResources().getString(R.string.cast) + " " + cast);
        } else {
            view.findViewById(R.id.live_tv_details_cast).setVisibility(View.GONE);
        }

        detailsHolder.addView(view);
    }

    /**
     * Treats the input as seconds and drops leftover seconds. For example, 5400 gives 1 hour and
     * 30 minutes, so the hour string is used with "30" and the minutes string; 7260 gives 2 and
     * the hours string plus 1 and the minute string. Under 60 seconds, or any negative value,
     * yields an empty string, and an exact number of hours ends with a trailing space.
     */
    private String formatDuration(int duration) {
        String result = "";

        int hours = duration / 3600;
        int minutes = (duration / 60) % 60;

        if (hours == 1) {
            result = hours + " " + mContext.getResources().getString(R.string.hour) + " ";
        } else if (hours > 1) {
            result = hours + " " + mContext.getResources().getString(R.string.hours) + " ";
        }

        if (minutes == 1) {
            result += minutes + " " + mContext.getResources().getString(R.string.minute);
        } else if (minutes > 1) {
            result += minutes + " " + mContext.getResources().getString(R.string.minutes);
        }

        return result;
    }

    public CommonInfo getDisplayedDetails() {
        return displayedDetails;
    }

    /**
     * Resets the holder and every overlay view, and sets the poster flipper back to its first
     * child. It does not reset displayedDetails or the overlay tag.
     */
    @Override
    public void clear() {
        if (detailsHolder != null) {
            detailsHolder.removeAllViews();
        }

        if (description != null) {
            description.setText("");
        }

        if (duration != null) {
            duration.setText("");
        }

        if (cast != null) {
            cast.setText("");
        }

        if (genre != null) {
            genre.setText("");
        }

        if (episode != null) {
            episode.setText("");
        }

        if (secondaryTitle != null) {
            secondaryTitle.setText("");
        }

        if (rating != null) {
            rating.setText("");
        }

        if (date != null) {
            date.setText("");
        }

        if (title != null) {
            title.setText("");
        }

        if (poster != null) {
            poster.setImageDrawable(null);
        }

        if (channelLogo != null) {
            channelLogo.setImageDrawable(null);
        }

        if (channelCallSign != null) {
            channelCallSign.setText("");
        }

        if (channelNumber != null) {
            channelNumber.setText("");
        }

        if (posterFlipper != null) {
            posterFlipper.setDisplayedChild(0);
        }
    }

    @Override
    public void onDetailsUpdated(VideoDetails details) {
        // Year for VOD assets, recording/air/expiry info for TV assets
        String dateText = "";
        Episodic episodicInfo = null;
        DetailedInfoProvider.Formatter formatter;

        if (detailsOverlay != null) {
            detailsOverlay.setTag(details);
        }

        if (details == null) {
            return;
        }

        // Trailers fill only the shared fields below. Unknown types return here, before the title
        // or other fields are touched.
        switch (details.getType()) {
            case TRAILER:
                break;

            case ASSET:
                // Casts to the concrete asset class rather than VodAsset, so an ASSET-typed object
                // of another class throws here.
                ItvVodAssetObject asset = (ItvVodAssetObject)details;

                if (poster != null) {
                    vodManager.putThumbnail(asset, posterWidth, posterHeight, poster);
                }

                dateText = asset.getYear();
                break;

            case RECORDING:
            case TV_SCHEDULE:
                TvAsset tvasset = (TvAsset)details;
                final TvChannel channel = tvasset.getChannel();

                // Child 1 of the flipper holds the channel branding in place of the poster; clear
                // flips back to child 0.
                if (posterFlipper != null) {
                    posterFlipper.setDisplayedChild(1);

                    if (poster != null) {
                        poster.setImageDrawable(null);
                    }

                    // Only the logo and the channel are checked, so the number and call-sign views
                    // must exist whenever the logo view does.
                    if (channelLogo != null && channel != null) {
                        channelNumber.setText(channel.getChannelNumber());
                        channelCallSign.setText(channel.getCallSign());
                        // The logo height is derived from the width and truncated, e.g. a width of
                        // 350 gives 200 and a width of 300 gives 171.
                        epgManager.putThumbnail(channel, posterWidth, (int)(posterWidth / 1.75f), channelLogo);
                    }
                }

                // The date line is picked in order: a recording shows when it was recorded, a
                // program currently running shows its air time, and anything else shows its
                // expiry.
                formatter = sessionDataManager.getInfoProvider().getNewFormatter(mContext.getApplicationContext());
                if (tvasset.getType() == ItvObjectType.RECORDING) {
                    String startDateTime = formatter.formatStartDateTime(tvasset.getStartDateTime(), formatter.getDayOfWeekDateTimePattern());
                    dateText = mContext.getResources().getString(R.string.recorded_on) + " " + startDateTime;
                } else if (tvasset.isCurrentlyRunning()) {
                    String startDateTime = formatter.formatStartDateTime(tvasset.getStartDateTime(), formatter.getDayOfWeekDateTimePattern());
                    dateText = mContext.getResources().getString(R.string.air_time) + " " + startDateTime;
                } else {
                    dateText = mContext.getResources().getString(R.string.expires_on) + " " + tvasset.getExpiresDateTimeString();
                }

                // Non-episodic assets blank both episode fields here. For episodic ones the season
                // and episode text is formatted with the episode view's own context.
                if (tvasset instanceof Episodic) {
                    episodicInfo = (Episodic)tvasset;

                    if (secondaryTitle != null) {
                        secondaryTitle.setText(episodicInfo.getEpisodeTitle());
                    }

                    if (episode != null) {
                        episode.setText(episodicInfo.getSeasonEpisodeString(episode.getContext()));
                    }
                } else {
                    if (secondaryTitle != null) {
                        secondaryTitle.setText("");
                    }
                    if (episode != null) {
                        episode.setText("");
                    }
                }

                break;

            default:
                return;
        }

        String title = "";
        String description = "";
        String genre = "";
        String cast = "";

        // Restriction masks title, description, genre and cast, but duration, rating and the date
        // line are still shown below.
        if (details.isRestricted()) {
            title = mContext.getString(R.string.restricted);
        } else {
            title = details.getTitle();
            description = details.getDescription();
            // Genre comes from the info provider rather than from the details object itself,
            // unlike the holder layouts.
            genre = sessionDataManager.getInfoProvider().getGenre(details);
            cast = details.getCast();
        }

        if (this.title != null) {
            this.title.setText(title);
        }

        if (this.description != null) {
            this.description.setText(description);
        }

        if (duration != null) {
            duration.setText(formatDuration(details.getDuration()));
        }

        // An empty cast leaves the view as it was; after displayDetails it has already been
        // emptied by clear.
        if (this.cast != null && !cast.equals("")) {
            this.cast.setText(mContext.getResources().getString(R.string.cast) + " " + cast);
        }

        if (rating != null) {
            String tempRating = details.getRating();
            // Closed captioning is appended to the rating, separated by " | " before the cc
            // string.
            if (details.isCC()) {
                tempRating += " | " + mContext.getResources().getString(R.string.cc);
            }
            rating.setText(tempRating);
        }

        if (this.genre != null) {
            this.genre.setText(genre);
        }

        if (date != null) {
            date.setText(dateText);
        }
    }

    /**
     * Runs the full clear-and-render path with the stored item and ignores the returned value,
     * which is that same item. With nothing stored it only clears.
     */
    public void refreshDetails() {
        displayDetails(displayedDetails);
    }
}
