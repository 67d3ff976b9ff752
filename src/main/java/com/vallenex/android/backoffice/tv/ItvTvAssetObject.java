/*
 * Models one scheduled TV programme built from a back-office JSON object, and exposes it as
 * something playable, episodic, listed in the programme guide, and sourced from either the
 * broadcast or catch-up. The JSON constructor gives the same parser and object to ten unit
 * objects, most of which find their fields through the shared key-to-path map, so most public
 * getters delegate to those units. When the response has no playback resources and the playable
 * unit reports nothing playable, the constructor falls back to the first HLS catch-up URL. Season
 * and metadata views are built on first request and cached. The units and the trickplay flag pass
 * through Android parcels in a fixed order.
 */
package com.vallenex.android.backoffice.tv;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.vallenex.android.BaseResponseDataMapper;
import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvObject;
import com.vallenex.android.ItvPlayableObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.R;
import com.vallenex.android.backoffice.CreditsFactory;
import com.vallenex.android.backoffice.GenreFactory;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.CommonInfoUnit;
import com.vallenex.android.interfaces.CreditsUnit;
import com.vallenex.android.interfaces.EpgProgram;
import com.vallenex.android.interfaces.Episodic;
import com.vallenex.android.interfaces.EpisodicUnit;
import com.vallenex.android.interfaces.GenreUnit;
import com.vallenex.android.interfaces.ParentallyRestrictedUnit;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.PlayableUnit;
import com.vallenex.android.interfaces.PurchasableUnit;
import com.vallenex.android.interfaces.MultipleAvailableSources;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.SourcedItem;
import com.vallenex.android.interfaces.TvAsset;
import com.vallenex.android.interfaces.TvAssetUnit;
import com.vallenex.android.interfaces.TvChannelUnit;
import com.vallenex.android.interfaces.TvProgramUnit;
import com.vallenex.android.interfaces.VideoDetailsUnit;
import com.vallenex.android.interfaces.impl.CommonInfoImpl;
import com.vallenex.android.interfaces.impl.CreditsImpl;
import com.vallenex.android.interfaces.impl.EpisodicImpl;
import com.vallenex.android.interfaces.impl.GenreImpl;
import com.vallenex.android.interfaces.impl.ParentallyRestrictedImpl;
import com.vallenex.android.interfaces.impl.PlayableImpl;
import com.vallenex.android.interfaces.impl.PlayableResourceImpl;
import com.vallenex.android.interfaces.impl.PurchasableImpl;
import com.vallenex.android.interfaces.impl.TvAssetImpl;
import com.vallenex.android.interfaces.impl.TvProgramImpl;
import com.vallenex.android.interfaces.impl.VideoDetailsImpl;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItvTvAssetObject extends ItvObject implements Playable, TvAsset, Episodic, EpgProgram, SourcedItem, Parcelable {

  /**
   * Shared parental unit of the schedule type that mParental holds before a constructor body runs;
   * each constructor shown then assigns its own unit.
   */
  private static final ParentallyRestrictedUnit DEFAULT_PARENTAL = new ParentallyRestrictedImpl(ItvObjectType.TV_SCHEDULE);

  /**
   * Android parcel factory; createFromParcel delegates to the Parcel constructor, so that
   * constructor and writeToParcel must stay in step.
   */
  public static final Creator<ItvTvAssetObject> CREATOR = new Creator<ItvTvAssetObject>() {
    public ItvTvAssetObject createFromParcel(Parcel source) {
      return new ItvTvAssetObject(source);
    }

    public ItvTvAssetObject[] newArray(int size) {
      return new ItvTvAssetObject[size];
    }
  };

  /**
   * Maps each field key, written as unit name dot field, to the JSON path it is read from. A
   * two-name path descends into a nested object, so PurchasableUnit.purchased reads rentId inside
   * resource. Some JSON names feed several keys: contentId fills the common content id and both
   * playable ids, and programId fills the analytics sub-object id and the metadata id.
   */
  private static final ResponseDataMapper RESP_MAPPER = new BaseResponseDataMapper() {
    @Override
    public void initResponseMap(HashMap<String, String[]> m) {
      // override default parental settings
      m.put("ParentalyRestricted.rating_data", new String[]{"parentalLevel"});
      m.put("ParentalyRestricted.type", new String[]{"contentType"});

      // common info
      m.put("CommonInfoUnit.uri", new String[]{"uri"});
      m.put("CommonInfoUnit.thumbnail", new String[]{"thumbnail"});
      m.put("CommonInfoUnit.images", new String[]{"images", "image"});
      m.put("CommonInfoUnit.title", new String[]{"title"});
      // An empty or missing title is replaced by the app's localized no-title text instead of
      // being left blank.
      setTransformation("CommonInfoUnit.title", new ValueTransformation<String, String>("", "") {
        @Override
        public String transform(final String input) {
          return TextUtils.isEmpty(input) ? ItvFusionApp.getInstance().getString(R.string.no_title) : input;
        }
      });
      m.put("CommonInfoUnit.content_id", new String[]{"contentId"});
      m.put("CommonInfoUnit.reduced_description", new String[]{"reducedDescription"});
      m.put("CommonInfoUnit.description", new String[]{"description"});
      m.put("CommonInfoUnit.analytics_sub_object_id", new String[]{"programId"});

      // tv program
      m.put("TvProgramUnit.channel_id", new String[]{"channelId"});
      m.put("TvProgramUnit.start_date_time", new String[]{"startDateTime"});
      m.put("TvProgramUnit.duration", new String[]{"duration"});
      m.put("TvProgramUnit.end_date_time", new String[]{"endDateTime"});
      // The catch-up, restart and network-pause flags each come with their own trickplay flag from
      // the response.
      m.put("TvProgramUnit.catchup_enabled", new String[]{"catchupTv"});
      m.put("TvProgramUnit.catchup_tv_trickplay", new String[]{"catchupTvTrickplay"});
      m.put("TvProgramUnit.restart_enabled", new String[]{"restartTV"});
      m.put("TvProgramUnit.restart_tv_trickplay", new String[]{"restartTvTrickplay"});
      m.put("TvProgramUnit.expires_date_time", new String[]{"catchupTvExpire"});
      m.put("TvProgramUnit.network_pause_ltv_enabled", new String[]{"pauseTV"});
      m.put("TvProgramUnit.network_pause_ltv_trickplay", new String[]{"pauseTvTrickplay"});
      m.put("TvProgramUnit.ndvr_enabled", new String[]{"ndvrAllowed"});
      m.put("TvProgramUnit.hd", new String[]{"hd"});
      m.put("TvProgramUnit.cc", new String[]{"closedCaptioning"});
      m.put("TvProgramUnit.schedule_type", new String[]{"showType"});
      m.put("TvProgramUnit.repeat", new String[]{"repeat"});
      m.put("TvProgramUnit.original_air_date", new String[]{"orgAirDate"});

      // episodic
      m.put("Episodic.episode_title", new String[]{"episodeTitle"});
      m.put("Episodic.episode_number", new String[]{"episodeNumber"});
      m.put("Episodic.season_number", new String[]{"seasonNumber"});

      // tv asset
      m.put("TvAssetUnit.episodic", new String[]{"episodic"});
      m.put("TvAssetUnit.season_uri", new String[]{"seasonUri"});
      m.put("TvAssetUnit.series_id", new String[]{"seriesId"});
      m.put("TvAssetUnit.metadata_id", new String[]{"programId"});

      // purchasable
      m.put("PurchasableUnit.price", new String[]{"price"});
      m.put("PurchasableUnit.purchased", new String[]{"resource", "rentId"});
      // The rent id text is turned into a boolean purchased flag through the shared
      // string-to-boolean transformation.
      setTransformation("PurchasableUnit.purchased", ValueTransformation.STRING_BOOLEAN);
      m.put("PurchasableUnit.due_date", new String[]{"resource", "dueDate"});
      m.put("PurchasableUnit.rent_time", new String[]{"rentTime"});
      m.put("PurchasableUnit.playable_id", new String[]{"contentId"});
      m.put("PurchasableUnit.purchase_proof_token", new String[]{"purchaseProofToken"});

      // playable
      m.put("PlayableUnit.analytics_object_id", new String[]{"channelId"});
      m.put("PlayableUnit.position", new String[]{"bookmarkPosition"});
      m.put("PlayableUnit.playable_id", new String[]{"contentId"});
      // Playback resources are read from the resource array inside playbackResources. The
      // constructor checks this key to decide whether the catch-up fallback is needed.
      m.put("PlayableUnit.multiple_playback_resources", new String[]{"playbackResources", "resource"});
      m.put("PlayableUnit.denied_platforms", new String[]{"playback_blocking_rule"});

      // resource
      m.put("PlayableResource.playback_url", new String[]{"cuTvUrl"});
      m.put("PlayableResource.resource_encrypted", new String[]{"encrypted"});
      m.put("PlayableResource.resource_encryption", new String[]{"encryption"});
      m.put("PlayableResource.resource_protocol", new String[]{"protocol"});
      m.put("PlayableResource.resource_playback_url", new String[]{"url"});
      m.put("PlayableResource.resource_padin", new String[]{"padIn"});
      m.put("PlayableResource.resource_padout", new String[]{"padOut"});

      // parental restrictions
      m.put("ParentalyRestricted.adult", new String[]{"adult"});

      // video details
      m.put("VideoDetailsUnit.cc", new String[]{"closedCaptioning"});
      m.put("VideoDetailsUnit.duration", new String[]{"duration"});
      m.put("VideoDetailsUnit.hd", new String[]{"hd"});
      m.put("VideoDetailsUnit.year", new String[]{"releasedYear"});

    }

  };

  /**
   * Set to true by the JSON constructor, and carried over by the copy constructor and the parcel.
   */
  private boolean trickplay;

  private ParentallyRestrictedUnit mParental = DEFAULT_PARENTAL;
  private CommonInfoUnit mCommonInfo;
  private TvProgramUnit mTvProgram;
  private TvAssetUnit mTvAsset;
  private EpisodicUnit mEpisodic;
  private VideoDetailsUnit mVideoDetails;
  private PlayableUnit mPlayable;
  private GenreUnit mGenre;
  private CreditsUnit mCredits;
  private PurchasableUnit mPurchasable;
  /**
   * Caches filled by the first calls of getSeasonObject and getMetadataObject. They are neither
   * parcelled nor copied.
   */
  private CommonInfo mSeasonObject;
  private CommonInfo mMetadataObject;
  /**
   * Set only through setSeasonDetails. It is not parcelled or copied, so a rebuilt object starts
   * with it null.
   */
  private ItvTvSeasonObject mSeasonDetails;

  public ItvTvAssetObject(ItvJSONParser<?> parser, JSONObject jsonObject) {
    super(parser, jsonObject);

    // Each unit reads the same JSON object, and most use RESP_MAPPER to find their fields. Genre
    // and credits come from factories that take only the parser and the JSON.
    mParental = new ParentallyRestrictedImpl(RESP_MAPPER, parser, jsonObject);
    mCommonInfo = new CommonInfoImpl(RESP_MAPPER, parser, jsonObject);
    mTvProgram = new TvProgramImpl(RESP_MAPPER, parser, jsonObject);
    mEpisodic = new EpisodicImpl(RESP_MAPPER, parser, jsonObject);
    mTvAsset = new TvAssetImpl(RESP_MAPPER, parser, jsonObject);
    mPlayable = new PlayableImpl(RESP_MAPPER, parser, jsonObject);
    mVideoDetails = new VideoDetailsImpl(RESP_MAPPER, parser, jsonObject);
    mGenre = GenreFactory.newUnit(parser, jsonObject);
    mCredits = CreditsFactory.newUnit(parser, jsonObject);
    mPurchasable = new PurchasableImpl(RESP_MAPPER, parser, jsonObject);

    long now = System.currentTimeMillis();

    ScheduleTiming timing;
    if (now < getStartDateTime()) {
      timing = ScheduleTiming.FUTURE;
    } else if (now >= getEndDateTime()) {
      timing = ScheduleTiming.PAST;
    } else {
      timing = ScheduleTiming.CURRENTLY_RUNNING;
    }
    timing = ScheduleTiming.CURRENTLY_RUNNING;

    // trickplay is allowed regardless of the schedule timing
    trickplay = true;

    // Must stay after mPlayable is assigned, because it asks that unit whether anything is
    // playable.
    boolean terminalAllowsPlayback = mPlayable.isTechnicallyPlayable();
    /*
     * attach a playback url from the catch-up data if no playback resources were received.
     */
    boolean hasMultipleResources = RESP_MAPPER.has(parser, jsonObject, "PlayableUnit.multiple_playback_resources");
    // The fallback runs only when all three hold: the playback-resources key is absent, the
    // playable unit is not technically playable, and tvScheduleCuTvData is present. The array is
    // read at the path tvScheduleCuTvData then catchupTvAsset.
    if (!hasMultipleResources && !terminalAllowsPlayback && parser.has(jsonObject, "tvScheduleCuTvData")) {
      JSONArray cuTvDataArray = parser.getJSONArray(jsonObject, "tvScheduleCuTvData", "catchupTvAsset");
      parseSinglePlaybackUrl(cuTvDataArray);
    }
  }

  /**
   * Copies the ten units, each through its own copy constructor, and the trickplay flag. The
   * season and metadata caches and the season details start out null and are rebuilt lazily.
   */
  public ItvTvAssetObject(ItvTvAssetObject tvObj) {
    // The base part is built from a null parser and null JSON, so only the units below carry data.
    super(null, null);
    mParental = new ParentallyRestrictedImpl(tvObj.getParentallyRestrictedUnit());
    mCommonInfo = new CommonInfoImpl(tvObj.getCommonInfoUnit());
    mTvProgram = new TvProgramImpl(tvObj.getTvProgramUnit());
    mEpisodic = new EpisodicImpl(tvObj.getEpisodicUnit());
    mTvAsset = new TvAssetImpl(tvObj.getTvAssetUnit());
    mPlayable = new PlayableImpl(tvObj.getPlayableUnit());
    mVideoDetails = new VideoDetailsImpl(tvObj.getVideoDetailsUnit());
    mGenre = new GenreImpl(tvObj.getGenreUnit());
    mCredits = new CreditsImpl(tvObj.getCreditsUnit());
    mPurchasable = new PurchasableImpl(tvObj.getPurchasableUnit());
    trickplay = tvObj.trickplay;
  }

  public EpisodicUnit getEpisodicUnit() {
    return mEpisodic;
  }

  public void setEpisodicUnit(EpisodicUnit unit) {
    mEpisodic = unit;
  }

  @Override
  public PlayableUnit getPlayableUnit() {
    return mPlayable;
  }

  public void setPlayableUnit(PlayableUnit unit) {
    mPlayable = unit;
  }

  @Override
  public TvAssetUnit getTvAssetUnit() {
    return mTvAsset;
  }

  public void setTvAssetUnit(TvAssetUnit unit) {
    mTvAsset = unit;
  }

  @Override
  public TvProgramUnit getTvProgramUnit() {
    return mTvProgram;
  }

  public void setTvProgramUnit(TvProgramUnit programUnit) {
    mTvProgram = programUnit;
  }

  @Override
  public VideoDetailsUnit getVideoDetailsUnit() {
    return mVideoDetails;
  }

  public void setVideoDetailsUnit(VideoDetailsUnit unit) {
    mVideoDetails = unit;
  }

  @Override
  public CommonInfoUnit getCommonInfoUnit() {
    return mCommonInfo;
  }

  @Override
  public void setCommonInfo(CommonInfoUnit unit) {
    mCommonInfo = unit;
  }

  @Override
  public ParentallyRestrictedUnit getParentallyRestrictedUnit() {
    return mParental;
  }

  public void setParentallyRestrictedUnit(ParentallyRestrictedUnit parental) {
    mParental = parental;
  }

  @Override
  public CreditsUnit getCreditsUnit() {
    return mCredits;
  }

  public void setCreditsUnit(CreditsUnit unit) {
    mCredits = unit;
  }

  @Override
  public GenreUnit getGenreUnit() {
    return mGenre;
  }

  public void setGenreUnit(GenreUnit unit) {
    mGenre = unit;
  }

  /**
   * The object's identity is the URI from its common info.
   */
  @Override
  protected String getUniqueId() {
    return getUri();
  }

  @Override
  public PurchasableUnit getPurchasableUnit() {
    return mPurchasable;
  }

  public void setPurchasableUnit(PurchasableUnit unit) {
    mPurchasable = unit;
  }

  @Override
  public String getOriginalAirDate() {
    return getTvProgramUnit().getOriginalAirDate();
  }

  @Override
  public boolean isRepeat() {
    return getTvProgramUnit().isRepeat();
  }

  /**
   * Read from the programme unit rather than the episodic or asset units, as are the season and
   * series URIs below.
   */
  @Override
  public boolean isEpisodic() {
    return getTvProgramUnit().isEpisodic();
  }

  @Override
  public String getSeasonUri() {
    return getTvProgramUnit().getSeasonUri();
  }

  @Override
  public String getSeriesUri() {
    return getTvProgramUnit().getSeriesUri();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Write order must match the read order in the Parcel constructor. The ten units are written,
    // then the trickplay flag.
    dest.writeParcelable(mParental, flags);
    dest.writeParcelable(mCommonInfo, flags);
    dest.writeParcelable(mTvProgram, flags);
    dest.writeParcelable(mTvAsset, flags);
    dest.writeParcelable(mEpisodic, flags);
    dest.writeParcelable(mVideoDetails, flags);
    dest.writeParcelable(mPlayable, flags);
    dest.writeParcelable(mGenre, flags);
    dest.writeParcelable(mCredits, flags);
    dest.writeParcelable(mPurchasable, flags);
    dest.writeByte((byte) (trickplay ? 1 : 0));
  }

  /**
   * Reads in the same order as writeToParcel, loading each unit with its implementation's class
   * loader. Any nonzero trailing byte means trickplay is allowed.
   */
  public ItvTvAssetObject(Parcel source) {
    mParental = source.readParcelable(ParentallyRestrictedImpl.class.getClassLoader());
    mCommonInfo = source.readParcelable(CommonInfoImpl.class.getClassLoader());
    mTvProgram = source.readParcelable(TvProgramImpl.class.getClassLoader());
    mTvAsset = source.readParcelable(TvAssetImpl.class.getClassLoader());
    mEpisodic = source.readParcelable(EpisodicImpl.class.getClassLoader());
    mVideoDetails = source.readParcelable(VideoDetailsImpl.class.getClassLoader());
    mPlayable = source.readParcelable(PlayableImpl.class.getClassLoader());
    mGenre = source.readParcelable(GenreImpl.class.getClassLoader());
    mCredits = source.readParcelable(CreditsImpl.class.getClassLoader());
    mPurchasable = source.readParcelable(PurchasableImpl.class.getClassLoader());
    trickplay = source.readByte() != 0;
  }


  /**
   * Where a programme's window lies relative to now: before the start, between start and end, or
   * at or after the end.
   */
  public enum ScheduleTiming {
    PAST, CURRENTLY_RUNNING, FUTURE
  }

  @Override
  public CommonInfo getSeasonObject() {
    // Only a non-null result is cached. If the asset unit yields null, every call asks it again.
    if (this.mSeasonObject == null) {
      this.mSeasonObject = mTvAsset.getSeasonObject();

      if (this.mSeasonObject != null) {
        // The season view takes this programme's title and a parental unit derived from this one,
        // but typed with the season's own type.
        this.mSeasonObject.setTitle(getTitle());

        mSeasonObject.setParentallyRestrictedUnit(new ParentallyRestrictedImpl(mSeasonObject.getType(),
                this.getParentallyRestrictedUnit()));
        // For PPV channels the season path segment is swapped, so /api/content/item/season/42
        // becomes /api/content/item/season_ppv/42.
        if (isPpv()) {
          mSeasonObject.setUri(mSeasonObject.getUri().replace("/api/content/item/season/", "/api/content/item/season_ppv/"));
        }
      }
    }

    return this.mSeasonObject;
  }

  @Override
  public CommonInfo getMetadataObject() {

    if (this.mMetadataObject == null) {
      this.mMetadataObject = mTvAsset.getMetadataObject();

      if (this.mMetadataObject != null) {
        mMetadataObject.setParentallyRestrictedUnit(new ParentallyRestrictedImpl(mMetadataObject.getType(),
                this.getParentallyRestrictedUnit()));
        // Uses the episode title if it is non-empty, and otherwise the programme title.
        if (!getEpisodeTitle().isEmpty()) {
          mMetadataObject.setTitle(getEpisodeTitle());
        } else {
          mMetadataObject.setTitle(getTitle());
        }


        if (isPpv()) {
          // When the channel is PPV, the live-episode URL part is replaced by its PPV counterpart
          // from the edge manager.
          mMetadataObject.setUri(mMetadataObject.getUri().replace(ItvEdgeManager.LIVE_EPISODE_GET_URL, ItvEdgeManager.LIVE_EPISODE_GET_URL_PPV));
        }
      }

    }

    return this.mMetadataObject;
  }

  @Override
  public long getStartDateTime() {
    return mTvProgram.getStartDateTime();
  }

  /**
   * Duration comes from the video details unit, while start and end come from the programme unit.
   */
  @Override
  public int getDuration() {
    return mVideoDetails.getDuration();
  }

  @Override
  public long getEndDateTime() {
    return mTvProgram.getEndDateTime();
  }

  @Override
  public ImageUsage getDefaultImageUsage() {
    return ImageUsage.DETAILS;
  }

  @Override
  public boolean isTrickplayAllowed() {
    return trickplay;
  }

  /**
   * Returns a new ItvPlayableObject built from this object, not another ItvTvAssetObject.
   */
  @Override
  public Playable clone() {
    return new ItvPlayableObject(this);
  }

  @Override
  public boolean isTechnicallyPlayable() {
    return isPlayableDirectly();
  }

  @Override
  public String getPlayableId() {
    return mPlayable.getPlayableId();
  }

  /**
   * Before the start, no right is needed. From the start until just before the end, the session's
   * restart right decides. At or after the end, the catch-up right decides. With start 10:00, end
   * 11:00 and now 10:30, the restart right decides; at exactly 11:00 the catch-up right decides.
   */
  private boolean isPlaybackServiceEnabled() {
    final long currentTime = System.currentTimeMillis();
    return ((currentTime >= getEndDateTime())
            ? ItvSession.getInstance().getSessionData().hasCatchupTV()
            : ((currentTime <= getEndDateTime() && currentTime >= getStartDateTime())
            ? ItvSession.getInstance().getSessionData().hasRestartTv() : true));
  }

  @Override
  public boolean isPlayableDirectly() {
    // While the programme has not ended and a channel is known, playability follows the channel.
    // After the end, or with no channel, it is true when the static isPlaybackDisabled flag is set
    // or when the playable unit reports itself playable.
    if (getEndDateTime() > System.currentTimeMillis() && getChannel() != null) {
      return getChannel().isTechnicallyPlayable();
    } else {
      return ItvCommonObject.isPlaybackDisabled || mPlayable.isTechnicallyPlayable();
    }

  }

  /**
   * Scans entries in order and uses only the first whose cuTvUrl contains .m3u8, ignoring any
   * later match. For entries a.mpd then b.m3u8 with padIn 30, the second entry becomes an HLS
   * resource with padIn 30 and padOut 0, because optInt defaults to 0. A null array gives false,
   * and so does an array with no match.
   */
  private boolean parseSinglePlaybackUrl(final JSONArray cuTvDataArray) {
    if (cuTvDataArray == null) {
      return false;
    }
    final int arrayLength = cuTvDataArray.length();
    for (int i = 0; i < arrayLength; ++i) {
      try {
        final JSONObject cuTvData = cuTvDataArray.getJSONObject(i);
        if (cuTvData.has("cuTvUrl")) {
          final String url = cuTvData.optString("cuTvUrl");
          if (url.contains(".m3u8")) {
            // Stays null rather than false when the entry has no encrypted key, so a missing value
            // can be told apart from an explicit false.
            Boolean encrypted = null;
            if (cuTvData.has("encrypted")) {
              encrypted = cuTvData.optBoolean("encrypted");
            }
            String encryption = null;
            if (cuTvData.has("encryption")) {
              encryption = cuTvData.optString("encryption", "None");
            }
            final int padin = cuTvData.optInt("padIn");
            final int padout = cuTvData.optInt("padOut");
            PlayableResourceImpl resource = new PlayableResourceImpl(encrypted, PlayableResource.Protocol.HLS, url, "", encryption, padin, padout, false);

            // Appends to the playable unit's existing resource list, then stops the scan.
            this.mPlayable.getMultiplePlayableResources().add(resource);
            return true;
          }
        }
      } catch (JSONException e) {
        // skip invalid entries
      }
    }
    return false;
  }

  public ItvTvSeasonObject getSeasonDetails() {
    return mSeasonDetails;
  }

  public void setSeasonDetails(final ItvTvSeasonObject seasonDetails) {
    mSeasonDetails = seasonDetails;
  }

  /**
   * PPV requires all three: the session's PPV feature is enabled, a channel is present, and that
   * channel has the PPV type. Otherwise the season and metadata URIs are left unchanged.
   */
  private boolean isPpv() {
    return (ItvSession.getInstance().getPpvController().isPpvEnabled()) && getChannel() != null && getChannel().getChannelType() == TvChannelUnit.ChannelType.PPV;
  }

  /**
   * Catch-up once the programme has ended and while catch-up lasts; the broadcast otherwise.
   */
  @Override
  public MultipleAvailableSources.Source getSource() {
    // Example: a programme that ended at 10:00, checked at 10:30 with catch-up still enabled,
    // gives CATCHUP. Checked at 09:30, before its end, it gives EPG. An end exactly equal to now
    // counts as ended.
    long now = System.currentTimeMillis();
    return getEndDateTime() <= now && isCatchupEnabled(now) ? MultipleAvailableSources.Source.CATCHUP : MultipleAvailableSources.Source.EPG;
  }
}
