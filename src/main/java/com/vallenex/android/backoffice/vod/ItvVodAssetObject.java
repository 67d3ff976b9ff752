/*
 * Represents one video-on-demand asset as a set of separately parcelable units (parental, common
 * info, video details, purchase, playback, asset, genre, credits, episodic, provider), each filled
 * from the same JSON object through one shared key map. The JSON constructor also resolves a
 * third-party app from the session's app catalogue, which feeds isTechnicallyPlayable. The Parcel
 * constructor reads the units in exactly the order writeToParcel writes them. Season, series and
 * trailer links are set afterwards by callers. Episode navigation walks the season's episode list
 * and, at its ends, fetches neighbouring seasons of the series asynchronously.
 */
package com.vallenex.android.backoffice.vod;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.vallenex.android.AppLibraryItem;
import com.vallenex.android.BaseResponseDataMapper;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvObject;
import com.vallenex.android.ItvPlayableObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.CreditsFactory;
import com.vallenex.android.backoffice.GenreFactory;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.CommonInfoUnit;
import com.vallenex.android.interfaces.Credits;
import com.vallenex.android.interfaces.CreditsUnit;
import com.vallenex.android.interfaces.Episodic;
import com.vallenex.android.interfaces.EpisodicUnit;
import com.vallenex.android.interfaces.Genre;
import com.vallenex.android.interfaces.GenreUnit;
import com.vallenex.android.interfaces.ParentallyRestrictedUnit;
import com.vallenex.android.interfaces.ParentalyRestricted;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.PlayableUnit;
import com.vallenex.android.interfaces.Purchasable;
import com.vallenex.android.interfaces.PurchasableUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.TvnProvider;
import com.vallenex.android.interfaces.TvnProviderUnit;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.interfaces.VideoDetailsUnit;
import com.vallenex.android.interfaces.VodAsset;
import com.vallenex.android.interfaces.VodAssetUnit;
import com.vallenex.android.interfaces.impl.CommonInfoImpl;
import com.vallenex.android.interfaces.impl.CreditsImpl;
import com.vallenex.android.interfaces.impl.EpisodicImpl;
import com.vallenex.android.interfaces.impl.GenreImpl;
import com.vallenex.android.interfaces.impl.ParentallyRestrictedImpl;
import com.vallenex.android.interfaces.impl.PlayableImpl;
import com.vallenex.android.interfaces.impl.PurchasableImpl;
import com.vallenex.android.interfaces.impl.TvnProviderImpl;
import com.vallenex.android.interfaces.impl.VideoDetailsImpl;
import com.vallenex.android.interfaces.impl.VodAssetImpl;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.android.utils.async.SyncAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class ItvVodAssetObject extends ItvObject implements ParentalyRestricted, CommonInfo, VideoDetails, Purchasable, Playable, VodAsset,
        Parcelable, Genre, Credits, Episodic, TvnProvider {
    /**
     * One mapper instance is shared by every asset. Each key names the unit and the field it
     * feeds, and the array gives the JSON names it is read from. Several keys reuse a source:
     * "contentId" feeds CommonInfo, Purchasable and Playable ids, and "protocol" feeds both
     * technically_playable and the resource protocol.
     */
    private static final ResponseDataMapper RESP_MAPPER = new BaseResponseDataMapper() {

        @Override
        public void initResponseMap(final HashMap<String, String[]> responseMap) {
            responseMap.put("ParentalyRestricted.rating_data", new String[]{"parentalLevel"});
            responseMap.put("ParentalyRestricted.type", new String[]{"contentType"});

            responseMap.put("CommonInfoUnit.uri", new String[]{"uri"});
            responseMap.put("CommonInfoUnit.thumbnail", new String[]{"thumbnail"});
            responseMap.put("CommonInfoUnit.images", new String[]{"images", "image"});
            responseMap.put("CommonInfoUnit.title", new String[]{"title"});
            responseMap.put("CommonInfoUnit.content_id", new String[]{"contentId"});
            responseMap.put("CommonInfoUnit.reduced_description", new String[]{"reducedDescription"});
            responseMap.put("CommonInfoUnit.description", new String[]{"description"});
            responseMap.put("CommonInfoUnit.children", new String[]{"children"});
            responseMap.put("CommonInfoUnit.technically_playable", new String[]{"protocol"});

            responseMap.put("VideoDetailsUnit.year", new String[]{"releasedYear"});
            responseMap.put("VideoDetailsUnit.duration", new String[]{"runtime"});
            responseMap.put("VideoDetailsUnit.hd", new String[]{"hd"});
            responseMap.put("VideoDetailsUnit.cc", new String[]{"closedCaptioning"});
            responseMap.put("VideoDetailsUnit.trailer_uri", new String[]{"trailerUri"});
            responseMap.put("VideoDetailsUnit.is_favorite", new String[]{"isFavorite"});

            responseMap.put("PurchasableUnit.price", new String[]{"price"});
            // Two purchase flags read rentId differently. The plain one goes through
            // STRING_BOOLEAN, set below. The browse one counts any non-empty rentId as purchased.
            responseMap.put("PurchasableUnit.purchased", new String[]{"resource", "rentId"});
            responseMap.put("PurchasableUnit.purchased_browse", new String[]{"rentId"});
            responseMap.put("PurchasableUnit.due_date", new String[]{"resource", "dueDate"});
            responseMap.put("PurchasableUnit.rent_time", new String[]{"rentTime"});
            responseMap.put("PurchasableUnit.playable_id", new String[]{"contentId"});
            responseMap.put("PurchasableUnit.purchase_proof_token", new String[]{"purchaseProofToken"});

            responseMap.put("VodAssetUnit.series_uri", new String[]{"seriesURI"});
            responseMap.put("VodAssetUnit.season_uri", new String[]{"seasonURI"});
            responseMap.put("VodAssetUnit.series_title", new String[]{"seriesTitle"});
            responseMap.put("VodAssetUnit.tvn_asset_id", new String[]{"tvnAssetId"});
            responseMap.put("VodAssetUnit.download_allowed", new String[]{"downloadAllowed"});
            responseMap.put("VodAssetUnit.subscribed", new String[]{"subscribed"});
            responseMap.put("VodAssetUnit.is_subscription_part", new String[]{"isSubscriptionPart"});

            responseMap.put("TvnProviderUnit.tvn_provider_id", new String[]{"tvnProviderId"});

            responseMap.put("PlayableUnit.playable_id", new String[]{"contentId"});
            responseMap.put("PlayableUnit.bookmark_position", new String[]{"bookmarkPosition"});
            responseMap.put("PlayableUnit.position", new String[]{"resource", "bookmarkPosition"});
            responseMap.put("PlayableUnit.analytics_object_id", new String[]{"resourceId"});
            responseMap.put("PlayableUnit.trickplay_allowed", new String[]{"trickPlay"});
            responseMap.put("PlayableUnit.multiple_playback_resources", new String[] {"playbackResources","resource"});
            responseMap.put("PlayableUnit.denied_platforms", new String[] {"playback_blocking_rule"});
            responseMap.put("PlayableUnit.is_watched", new String[] {"isWatched"});
            responseMap.put("PlayableUnit.end_credits_limit", new String[] {"endCreditsDuration"});

            responseMap.put("Episodic.episode_title", new String[]{"episodeTitle"});
            responseMap.put("Episodic.season_number", new String[]{"seasonNumber"});
            responseMap.put("Episodic.episode_number", new String[]{"episodeNumber"});

            responseMap.put("PlayableResource.playback_url", new String[] {"vsFile"});
            responseMap.put("PlayableResource.resource_encrypted", new String[]{"encrypted"});
            responseMap.put("PlayableResource.resource_encryption", new String[]{"encryption"});
            responseMap.put("PlayableResource.resource_protocol", new String[]{"protocol"});
            responseMap.put("PlayableResource.resource_playback_url", new String[]{"url"});

            // Turns the raw protocol string into a Boolean through
            // PlayableResource.Protocol.isTechnicallyPlayable, so the common-info flag depends
            // only on whether the protocol is one the player accepts.
            setTransformation("CommonInfoUnit.technically_playable", new ValueTransformation<String, Boolean>("", false) {
                @Override
                public Boolean transform(String value) {
                    return PlayableResource.Protocol.isTechnicallyPlayable(value);
                }
            });
            setTransformation("PurchasableUnit.purchased", ValueTransformation.STRING_BOOLEAN);
            // For example, rentId "" gives false and any other string such as "r1" gives true. The
            // value itself is ignored.
            setTransformation("PurchasableUnit.purchased_browse", new ValueTransformation<String, Boolean>("", false) {
                @Override
                public Boolean transform(String value) {
                    return !value.isEmpty();
                }
            });
        }
    };

    private ParentallyRestrictedUnit mParental;
    private CommonInfoUnit mCommonInfo;
    private VideoDetailsUnit mVideoDetails;
    private PurchasableUnit mPurchasable;
    private PlayableUnit mPlayable;
    private VodAssetUnit mVodAsset;
    private GenreUnit mGenre;
    private CreditsUnit mCredits;
    private EpisodicUnit mEpisodic;
    private TvnProviderUnit mTvnProvider;
    /**
     * Null when no session data existed, no app matched the provider id, or the lookup threw.
     * hasThirdPartyAppMatch relies on that null.
     */
    private AppLibraryItem mAppForRedirection;

    private ItvVodSeasonObject mSeason;  // Not serialized
    private ItvVodSeriesObject mSeries;  // Not serialized
    private Playable mTrailerPlayable;  // Not serialized


    /**
     * Builds a new copy of each unit through its Impl copy constructor. Credits, episodic and
     * provider are copied only when present, so a null there stays null. The genre unit is copied
     * without a null check. The redirection app is shared by reference. Season, series and trailer
     * are left null and must be set again before episode navigation works on the copy. ItvObject
     * gets no parser or JSON.
     */
    public ItvVodAssetObject(ItvVodAssetObject copyFrom) {
        super(null, null);
        mParental = new ParentallyRestrictedImpl(copyFrom.getParentallyRestrictedUnit());
        mCommonInfo = new CommonInfoImpl(copyFrom.getCommonInfoUnit());
        mVideoDetails = new VideoDetailsImpl(copyFrom.getVideoDetailsUnit());
        mPurchasable = new PurchasableImpl(copyFrom.getPurchasableUnit());
        mPlayable = new PlayableImpl(copyFrom.getPlayableUnit());
        mVodAsset = new VodAssetImpl(copyFrom.getVodAssetUnit());
        mGenre = new GenreImpl(copyFrom.getGenreUnit());
        if (copyFrom.getCreditsUnit() != null) {
            mCredits = new CreditsImpl(copyFrom.getCreditsUnit());
        }
        if (copyFrom.getEpisodicUnit() != null) {
            mEpisodic = new EpisodicImpl(copyFrom.getEpisodicUnit());
        }
        if (copyFrom.getTvnProviderUnit() != null) {
            mTvnProvider = new TvnProviderImpl(copyFrom.getTvnProviderUnit());
        }
        mAppForRedirection = copyFrom.getAppForRedirection();
    }

    /**
     * Every unit reads the same jsonObject. The units built with RESP_MAPPER pick their fields
     * through the keys above, while genre and credits come from their factories.
     */
    public ItvVodAssetObject(ItvJSONParser<?> parser, JSONObject jsonObject) {
        super(parser, jsonObject);

        mParental = new ParentallyRestrictedImpl(RESP_MAPPER, parser, jsonObject);
        mCommonInfo = new CommonInfoImpl(RESP_MAPPER, parser, jsonObject);
        mVideoDetails = new VideoDetailsImpl(RESP_MAPPER, parser, jsonObject);
        mPurchasable = new PurchasableImpl(RESP_MAPPER, parser, jsonObject);
        mPlayable = new PlayableImpl(RESP_MAPPER, parser, jsonObject);
        mVodAsset = new VodAssetImpl(RESP_MAPPER, parser, jsonObject);
        mGenre = GenreFactory.newUnit(parser, jsonObject);
        mCredits = CreditsFactory.newUnit(parser, jsonObject);
        mEpisodic = new EpisodicImpl(RESP_MAPPER, parser, jsonObject);
        mTvnProvider = new TvnProviderImpl(RESP_MAPPER, parser, jsonObject);

        // Runs after all units exist, since getTvnProviderId is read for the match. It is skipped
        // when the session has no data manager.
        SessionDataManager dataManager = ItvSession.getInstance().getSessionData();
        if (dataManager != null) {
            try {
                // SyncAdapter.valueForPromise waits for the apps root paging promise inside the
                // constructor, so construction takes as long as that promise. Any exception is
                // printed and leaves mAppForRedirection null rather than failing the parse.
                mAppForRedirection = AppLibraryItem.getAppForVodLaunch(
                        SyncAdapter.valueForPromise(dataManager.getAppsVodRoot().getPagingPromise()), getTvnProviderId());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * True when a resource with the APP protocol is found under the given argument. The lookup
     * itself belongs to the Playable side.
     */
    public boolean hasAppProtocolResource() {
        return getPlayableResource(PlayableResource.Protocol.APP, 3) != null;
    }

    public boolean hasThirdPartyAppMatch() {
        return mAppForRedirection != null;
    }

    public AppLibraryItem getAppForRedirection () {
        return mAppForRedirection;
    }

    public VideoDetailsUnit getVideoDetailsUnit() {
        return mVideoDetails;
    }

    public void setVideoDetailsUnit(final VideoDetailsUnit videoDetails) {
        mVideoDetails = videoDetails;
    }

    public CommonInfoUnit getCommonInfoUnit() {
        return mCommonInfo;
    }

    public void setCommonInfo(final CommonInfoUnit commonInfo) {
        mCommonInfo = commonInfo;
    }

    public ImageUsage getDefaultImageUsage() {
        return ImageUsage.DETAILS;
    }

    /**
     * Returns an ItvPlayableObject wrapping this asset, not an ItvVodAssetObject, so callers get a
     * Playable of a different class.
     */
    public Playable clone() {
        return new ItvPlayableObject(this);
    }


    /**
     * A matched third-party app makes the asset playable regardless of resources. Otherwise a
     * purchased asset is judged by its playback unit and an unpurchased one by the browse-level
     * protocol flag. For example, with no app match and isPurchased false, the result is just
     * mCommonInfo.isTechnicallyPlayable().
     */
    public boolean isTechnicallyPlayable() {
        return (hasThirdPartyAppMatch() || (isPurchased() ? mPlayable.isTechnicallyPlayable() : mCommonInfo.isTechnicallyPlayable()));
    }


    public CreditsUnit getCreditsUnit() {
        return mCredits;
    }

    public void setCreditsUnit(CreditsUnit mCredits) {
        this.mCredits = mCredits;
    }

    public GenreUnit getGenreUnit() {
        return mGenre;
    }

    public void setGenreUnit(GenreUnit mGenre) {
        this.mGenre = mGenre;
    }

    /**
     * Standard Parcelable factory. It delegates to the protected Parcel constructor.
     */
    public static final Creator<ItvVodAssetObject> CREATOR = new Creator<ItvVodAssetObject>() {
        @Override
        public ItvVodAssetObject createFromParcel(Parcel in) {
            return new ItvVodAssetObject(in);
        }

        @Override
        public ItvVodAssetObject[] newArray(int size) {
            return new ItvVodAssetObject[size];
        }
    };

    /**
     * writeParcelable accepts null units such as an absent credits unit. Any field added here must
     * be read back at the same position in the Parcel constructor, or every later field is
     * misread.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mParental, flags);
        dest.writeParcelable(mCommonInfo, flags);
        dest.writeParcelable(mVideoDetails, flags);
        dest.writeParcelable(mPurchasable, flags);
        dest.writeParcelable(mPlayable, flags);
        dest.writeParcelable(mVodAsset, flags);
        dest.writeParcelable(mGenre, flags);
        dest.writeParcelable(mCredits, flags);
        dest.writeParcelable(mEpisodic, flags);
        dest.writeParcelable(mTvnProvider, flags);
        dest.writeParcelable(mAppForRedirection, flags);
    }

    /**
     * Reads back in write order, each with its Impl class loader. The transient season, series and
     * trailer links start null, so a parcelled asset cannot navigate episodes until they are set
     * again.
     */
    protected ItvVodAssetObject(Parcel in) {
        mParental = in.readParcelable(ParentallyRestrictedImpl.class.getClassLoader());
        mCommonInfo = in.readParcelable(CommonInfoImpl.class.getClassLoader());
        mVideoDetails = in.readParcelable(VideoDetailsImpl.class.getClassLoader());
        mPurchasable = in.readParcelable(PurchasableImpl.class.getClassLoader());
        mPlayable = in.readParcelable(PlayableImpl.class.getClassLoader());
        mVodAsset = in.readParcelable(VodAssetImpl.class.getClassLoader());
        mGenre = in.readParcelable(GenreImpl.class.getClassLoader());
        mCredits = in.readParcelable(CreditsImpl.class.getClassLoader());
        mEpisodic = in.readParcelable(EpisodicImpl.class.getClassLoader());
        mTvnProvider = in.readParcelable(TvnProviderImpl.class.getClassLoader());
        mAppForRedirection = in.readParcelable(AppLibraryItem.class.getClassLoader());
    }

    /**
     * The getters and setters below hand out and store unit references directly without copying,
     * so changes through a returned unit show up in this asset.
     */
    public PlayableUnit getPlayableUnit() {
        return mPlayable;
    }

    public void setPlayableUnit(PlayableUnit playable) {
        mPlayable = playable;
    }

    public ParentallyRestrictedUnit getParentallyRestrictedUnit() {
        return mParental;
    }

    public void setParentallyRestrictedUnit(ParentallyRestrictedUnit parentallyRestrictedUnit) {
        mParental = parentallyRestrictedUnit;
    }

    public PurchasableUnit getPurchasableUnit() {
        return mPurchasable;
    }

    public void setPurchasableUnit(PurchasableUnit purchasableUnit) {
        mPurchasable = purchasableUnit;
    }

    /**
     * Reads the id parsed from "contentId" for the playback unit. mPlayable must not be null, as
     * after a parcel written with a null unit.
     */
    public String getPlayableId() {
        return mPlayable.getPlayableId();
    }

    public VodAssetUnit getVodAssetUnit() {
        return mVodAsset;
    }

    public void setVodAssetUnit(VodAssetUnit unit) {
        mVodAsset = unit;
    }

    public TvnProviderUnit getTvnProviderUnit() {
        return mTvnProvider;
    }

    public void setTvnProviderUnit(TvnProviderUnit unit) {
        mTvnProvider = unit;
    }

    public int getDuration() {
        return mVideoDetails.getDuration();
    }

    /**
     * An asset's identity as an ItvObject is its URI.
     */
    @Override
    protected String getUniqueId() {
        return getUri();
    }


    @Override
    public EpisodicUnit getEpisodicUnit() {
        return mEpisodic;
    }

    @Override
    public void setEpisodicUnit(EpisodicUnit unit) {
        mEpisodic = unit;
    }

    /**
     * Season and series are links set from outside. Navigation needs both this asset in the
     * season's episode list and the season in the series' seasons list, both found by indexOf.
     */
    public void setSeason(ItvVodSeasonObject season) {
        mSeason = season;
    }

    public ItvVodSeasonObject getSeason() {
        return mSeason;
    }

    public void setSeries(ItvVodSeriesObject series) {
        mSeries = series;
    }

    @Override
    public void setTrailerPlayable(Playable trailer) {
        mTrailerPlayable = trailer;
    }

    @Override
    public Playable getTrailerPlayable() {
        return mTrailerPlayable;
    }

    public ItvVodSeriesObject getSeries() {
        return mSeries;
    }

    /**
     * Falls back to the general title when the episode title is null or empty.
     */
    public String getEpisodeTitle() {
        return TextUtils.isEmpty(mEpisodic.getEpisodeTitle()) ? getTitle() : mEpisodic.getEpisodeTitle();
    }

    /**
     * Entry point for navigation. It fails immediately, as an error promise rather than a throw,
     * when no season is linked or this asset is not in its episode list. For example, offset 1 is
     * the next episode and -1 the previous one. Offset 0 resolves to this asset.
     */
    public Promise<ItvVodAssetObject> getAdjacentEpisode(int offset) {
        ItvVodSeasonObject season = getSeason();

        if (season == null) {
            return Promise.forError(new IllegalStateException("VOD asset does not have season!"));
        }

        int currIndex = season.getEpisodeList().indexOf(this);
        if (currIndex == -1) {
            return Promise.forError(new IllegalStateException("VOD not found in the season!"));
        }

        return getAdjacentEpisode(offset, currIndex, season);
    }

    /**
     * Resolves directly when the target index is inside the current season. Otherwise it moves
     * exactly one season in the offset's direction and recurses with the remaining offset, so a
     * large offset can chain several season fetches.
     */
    private Promise<ItvVodAssetObject> getAdjacentEpisode(int offset, int currentIndex, ItvVodSeasonObject season) {
        List<ItvVodAssetObject> episodes = season.getEpisodeList();

        int newEpisodeIndex = currentIndex + offset;
        if (newEpisodeIndex >= 0 && newEpisodeIndex < episodes.size()) {
            return Promise.forValue(episodes.get(newEpisodeIndex));
        }

        // The series is always this asset's own, even in recursive calls made for a fetched
        // season.
        ItvVodSeriesObject series = getSeries();
        if (series == null) {
            return Promise.forError(new IllegalStateException("VOD asset does not have series!"));
        }

        List<ItvVodSeasonObject> seasons = series.getSeasonsList();

        int seasonIndex = seasons.indexOf(season);
        if (seasonIndex == -1) {
            return Promise.forError(new IllegalStateException("VOD season not found in the series!"));
        }

        // Step into the neighbouring season in the direction of the offset
        int newSeasonIndex = seasonIndex + (offset >= 0 ? 1 : -1);
        if (newSeasonIndex < 0 || newSeasonIndex >= seasons.size()) {
            // Reached when the target lies beyond the first or last season of the series.
            return Promise.forError(new IndexOutOfBoundsException(String.format(Locale.ROOT,
                    "Offset (%d) is out of range for (currentIndex: %d) (seasonIndex: %d)!",
                    offset, currentIndex, seasonIndex)));
        }

        ItvVodSeasonObject nextSeasonObject = seasons.get(newSeasonIndex);
        // The neighbouring season is fetched through the edge manager before its episodes are
        // used. The result is cast to ItvVodSeasonObject, so the call assumes that type comes
        // back.
        return ItvSession.getInstance().getEdgeManager().promiseGetInfo(nextSeasonObject)
                .also(new Promise.Result2Promise<ItvObject, ItvVodAssetObject>() {
                    @Override
                    public Promise<ItvVodAssetObject> forResult(ItvObject result) {
                        ItvVodSeasonObject seasonObject = (ItvVodSeasonObject) result;
                        // Forward, the rest of the offset counts from the fetched season's first
                        // episode; backward, from just past its last one.
                        int newOffset = offset >= 0 ? offset - (episodes.size() - currentIndex) : offset + currentIndex;
                        return getAdjacentEpisode(newOffset, offset >= 0 ? 0 : seasonObject.getEpisodeList().size(), seasonObject);
                    }
                });
    }

    /**
     * Only checks one step back and does not fetch. At the first episode it reports true when an
     * earlier season exists in the series, even if that season's episodes are not loaded. Without
     * a linked series it reports false.
     */
    public boolean hasPrevEpisode() {
        ItvVodSeasonObject currentSeason = getSeason();

        if (currentSeason != null) {
            int currIndex = currentSeason.getEpisodeList().indexOf(this);
            if (currIndex > -1) {
                if (currIndex > 0) {
                    return true;
                } else {
                    ItvVodSeriesObject series = getSeries();
                    if (series != null) {
                        return series.getSeasonsList().indexOf(currentSeason) > 0;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Mirror of hasPrevEpisode for one step forward. At the last episode, a later season in the
     * series counts as a next episode. An asset missing from its season's list is logged and
     * reported as having none.
     */
    public boolean hasNextEpisode() {
        ItvVodSeasonObject currentSeason = getSeason();
        if (currentSeason != null) {
            List<ItvVodAssetObject> episodes = currentSeason.getEpisodeList();
            int currentEpisodeIndex = episodes.indexOf(this);
            if (currentEpisodeIndex > -1) {
                if (currentEpisodeIndex < episodes.size() - 1) {
                    return true;
                } else {
                    ItvVodSeriesObject series = getSeries();
                    if (series != null) {
                        List<ItvVodSeasonObject> seasons = series.getSeasonsList();
                        return seasons.indexOf(currentSeason) < seasons.size() - 1;
                    }
                }
            } else  {
                ItvLog.d("ItvVodAssetObject", "EPISODES: this is not in season episode list: " + getTitle());
            }
        }

        return false;
    }

    /**
     * Asks the asset unit rather than checking for an episodic unit, so an asset can carry episode
     * fields yet report false.
     */
    @Override
    public boolean isEpisodic() {
        return getVodAssetUnit().isEpisodic();
    }

    /**
     * No file descriptors are written to the Parcel, so no content flags are set.
     */
    @Override
    public int describeContents() {
        return 0;
    }
}
