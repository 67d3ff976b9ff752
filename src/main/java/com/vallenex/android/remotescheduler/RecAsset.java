/*
 * Builds a recorded-program object from one RemoteScheduler JSON record and exposes it through the
 * recording, playable and TV-asset interfaces. The constructor passes the same parser, JSON object
 * and response mapper to each per-concern unit (parental, common info, program, episodic,
 * recording, playable and others). RecAssetResponseMapper maps unit field keys to JSON keys and
 * converts raw strings such as dates, bookmarks and protocolInfo into typed values. After parsing,
 * the playable resources are normalised and the status is set from whether any resource has a URL.
 * A later setSchedule call overlays parental, descriptive and program data taken from the program
 * that created the recording. Instances can be parcelled, copied or wrapped by clone.
 */
package com.vallenex.android.remotescheduler;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.vallenex.android.BaseResponseDataMapper;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvObject;
import com.vallenex.android.ItvPlayableObject;
import com.vallenex.android.R;
import com.vallenex.android.backoffice.CreditsFactory;
import com.vallenex.android.backoffice.GenreFactory;
import com.vallenex.android.backoffice.tv.ItvProgramObject;
import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.constants.ScheduleStatus;
import com.vallenex.android.constants.Task;
import com.vallenex.android.interfaces.CommonInfoUnit;
import com.vallenex.android.interfaces.CreditsUnit;
import com.vallenex.android.interfaces.Episodic;
import com.vallenex.android.interfaces.EpisodicUnit;
import com.vallenex.android.interfaces.Genre;
import com.vallenex.android.interfaces.GenreUnit;
import com.vallenex.android.interfaces.ParentallyRestrictedUnit;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.PlayableUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.TvAsset;
import com.vallenex.android.interfaces.TvAssetUnit;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.TvProgramUnit;
import com.vallenex.android.interfaces.TvRecording;
import com.vallenex.android.interfaces.TvRecordingUnit;
import com.vallenex.android.interfaces.VideoDetailsUnit;
import com.vallenex.android.interfaces.impl.CommonInfoImpl;
import com.vallenex.android.interfaces.impl.CreditsImpl;
import com.vallenex.android.interfaces.impl.EpisodicImpl;
import com.vallenex.android.interfaces.impl.GenreImpl;
import com.vallenex.android.interfaces.impl.ParentallyRestrictedImpl;
import com.vallenex.android.interfaces.impl.PlayableImpl;
import com.vallenex.android.interfaces.impl.PlayableResourceImpl;
import com.vallenex.android.interfaces.impl.TvAssetImpl;
import com.vallenex.android.interfaces.impl.TvProgramImpl;
import com.vallenex.android.interfaces.impl.TvRecordingImpl;
import com.vallenex.android.interfaces.impl.VideoDetailsImpl;
import com.vallenex.android.utils.ItvLog;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Recorded Asset.
 */
public class RecAsset extends ItvObject implements Parcelable, TvRecording, Playable {

    /**
     * Log tag used by setSchedule's debug messages.
     */
    private static final String TAG = "RecAsset";

    /**
     * Format to parse RemoteScheduler timespec into Java time.
     */
    protected static final DateFormatPool ISO8601_FORMAT =
            new DateFormatPool("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ROOT);

    /**
     * Format to parse RemoteScheduler bookmark times into Java time.
     *
     * The bookmark time will come in at the beginning of the Epoch, but the date is irrelevant.
     * Only the seconds arithmetic into the epoch should be used.
     */
    private static final DateFormatPool BOOKMARK_FORMAT =
            new DateFormatPool("HH:mm:ss") {
                // Bookmarks are parsed as a time on the epoch day, so using UTC makes getTime()
                // equal the elapsed milliseconds. For example, "01:02:03" gives 3723000. A local
                // zone would shift the result by its offset.
                private final TimeZone utc = TimeZone.getTimeZone("UTC");
                @Override
                public synchronized DateFormat take() {
                    DateFormat fmt = super.take();
                    fmt.setTimeZone(utc);
                    return fmt;
                }
            };

    /**
     * Maps values of the JSON to the accessors in this class.
     */
    private static final ResponseDataMapper RESP_MAPPER = new RecAssetResponseMapper();

    /**
     * @see Creator
     */
    public static final Creator<RecAsset> CREATOR = new Creator<RecAsset>() {
        // Delegates to the parcel constructor, which reads the fields in the same order that
        // writeToParcel writes them.
        public RecAsset createFromParcel(Parcel source) {
            return new RecAsset(source);
        }

        public RecAsset[] newArray(int size) {
            return new RecAsset[size];
        }
    };

    /**
     * Source of the URI (and so the unique id), the start and end times and the duration of this
     * object.
     */
    protected TvRecordingUnit mTvRecording;

    /**
     * The program set through setSchedule.
     */
    private TvProgram mSchedule;

    /**
     * Initialized with the values of the JSON received in the REMOTESCHEDULER response;
     * replaced by the schedule's common info in setSchedule.
     */
    protected CommonInfoUnit mCommonInfo;

    /**
     * The common info related to RS.
     */
    private CommonInfoUnit mRSCommonInfo;

    /**
     * Each unit is parsed from the same JSON with the same mapper. setSchedule can replace the
     * parental, program, episodic, video-details, credits, genre and TV-asset units with the
     * schedule's units.
     */
    private ParentallyRestrictedUnit mParental;
    private TvProgramUnit mTvProgram;
    private EpisodicUnit mEpisodic;
    private VideoDetailsUnit mVideoDetails;
    private CreditsUnit mCredits;
    private GenreUnit mGenre;
    private PlayableUnit mPlayable;
    private TvAssetUnit mTvAsset;

    /**
     * The start time of the stored/recorded program.
     */
    private final long mProgramStartTime;

    /**
     * Identity comes from the recording URI, so two instances with the same recording URI share an
     * id.
     */
    @Override
    protected String getUniqueId() {
        return getUri();
    }

    /**
     * Writes a verbose dump of every non-null unit, followed by selected derived values.
     */
    @Override
    public void logInfo(final String logTag, final String indent) {

        if(mParental != null) {
            ItvLog.v(logTag, indent +" mParental: "+mParental);
        }
        if(mCommonInfo != null) {
            ItvLog.v(logTag, indent +" mCommonInfo: "+mCommonInfo);
        }
        if(mRSCommonInfo != null) {
            ItvLog.v(logTag, indent +" mRSCommonInfo: "+mRSCommonInfo);
        }
        if(mTvProgram != null) {
            ItvLog.v(logTag, indent +" mTvProgram: "+mTvProgram);
        }
        if(mEpisodic != null) {
            ItvLog.v(logTag, indent +" mEpisodic: "+mEpisodic);
        }        if(mVideoDetails != null) {
            ItvLog.v(logTag, indent +" mVideoDetails: "+mVideoDetails);
        }
        if(mCredits != null) {
            ItvLog.v(logTag, indent +" mCredits: "+mCredits);
        }
        if(mGenre != null) {
            ItvLog.v(logTag, indent +" mGenre: "+mGenre);
        }
        if(mPlayable != null) {
            ItvLog.v(logTag, indent +" mPlayable: "+mPlayable);
        }
        if(mTvAsset != null) {
            ItvLog.v(logTag, indent +" mTvAsset: "+mTvAsset);
        }
        if(mTvRecording != null) {
            ItvLog.v(logTag, indent +" mTvRecording: "+mTvRecording);
        }
        if(mSchedule != null) {
            ItvLog.v(logTag, indent +" mSchedule: "+mSchedule);
        }

        ItvLog.v(logTag, indent +" mProgramStartTime: "+mProgramStartTime);

        ItvLog.v(logTag, indent +" getTitle(): "+getTitle());
        ItvLog.v(logTag, indent +" getType(): "+getType());
        ItvLog.v(logTag, indent +" getUri(): "+getUri());
        ItvLog.v(logTag, indent +" getUuid(): "+getUuid());

        ItvLog.v(logTag, indent +" getUniqueId(): "+getUniqueId());

        if(mEpisodic != null) {
            ItvLog.v(logTag, indent +" mEpisodic.getSeasonNumber(): "+mEpisodic.getSeasonNumber());
            ItvLog.v(logTag, indent +" mEpisodic.getEpisodeNumber(): "+mEpisodic.getEpisodeNumber());
            ItvLog.v(logTag, indent +" mEpisodic.getEpisodeTitle(): "+mEpisodic.getEpisodeTitle());
        }

        if(mTvRecording != null) {
            ItvLog.v(logTag, indent +" mTvRecording.getRecordingUri(): "+mTvRecording.getRecordingUri());
            ItvLog.v(logTag, indent +" mTvRecording.getRecScheduleId(): "+mTvRecording.getRecScheduleId());
            ItvLog.v(logTag, indent +" mTvRecording.getSeriesId(): "+mTvRecording.getSeriesId());
            ItvLog.v(logTag, indent +" mTvRecording.getAdditionalStatusInfo(): "+mTvRecording.getAdditionalStatusInfo());
        }

        if(mSchedule != null) {
            ItvLog.v(logTag, indent +" mSchedule.getTitle(): "+mSchedule.getTitle());
            ItvLog.v(logTag, indent +" mSchedule.isCurrentlyRunning(): "+mSchedule.isCurrentlyRunning());
            ItvLog.v(logTag, indent +" mSchedule.getContentId(): "+mSchedule.getContentId());
            ItvLog.v(logTag, indent +" mSchedule.getScheduleType(): "+mSchedule.getScheduleType());
        }
    }

    @Override
    public PlayableUnit getPlayableUnit() {
        return this.mPlayable;
    }

    @Override
    public void setPlayableUnit(PlayableUnit playable) {
        this.mPlayable = playable;
    }

    /**
     * Each entry maps a "Unit.field" key to an array of JSON keys to read from. setTransformation
     * attaches a converter from the raw JSON string to the unit's value type.
     */
    protected static class RecAssetResponseMapper extends BaseResponseDataMapper {

        @Override
        public void initResponseMap(HashMap<String, String[]> map) {
            // ParentalyRestricted
            map.put("ParentalyRestricted.rating_data", new String[]{"parentalLevel"});

            // CommonInfoUnit
            map.put("CommonInfoUnit.title", new String[]{"title"});
            // An empty or null title becomes the app's localized "no title" string, so the UI
            // never shows a blank title.
            setTransformation("CommonInfoUnit.title", new ValueTransformation<String, String>("", "") {
                @Override
                public String transform(String s) {
                    return TextUtils.isEmpty(s) ? ItvFusionApp.getInstance().getString(R.string.no_title) : s;
                }
            });
            map.put("CommonInfoUnit.description", new String[]{"description"});
            map.put("CommonInfoUnit.content_id", new String[]{"programId"});
            // The record's own "id" becomes the analytics sub-object id. getAnalyticsSubObjectId
            // reads it through mRSCommonInfo, which setSchedule does not replace.
            map.put("CommonInfoUnit.analytics_sub_object_id", new String[]{"id"});

            // TvProgramUnit
            map.put("TvProgramUnit.channel_id", new String[]{"scheduledChannelId", "id"});

            // Episodic
            map.put("Episodic.episode_title", new String[]{"epizodeTitle"});
            map.put("Episodic.season_number", new String[]{"seasonNumber"});

            // TvRecordingUnit
            map.put("TvRecordingUnit.id", new String[]{"id"});
            map.put("TvRecordingUnit.series_id", new String[]{"seriesId"});
            map.put("TvRecordingUnit.rec_schedule_id", new String[]{"recordScheduleID"});
            map.put("TvRecordingUnit.series_info", new String[]{"additionalStatusInfo"});
            map.put("TvRecordingUnit.enabled_state", new String[]{"state"});
            map.put("TvRecordingUnit.status", new String[]{"writeStatus"});
            map.put("TvRecordingUnit.srs_task_id", new String[]{"srsRecordTaskID"});
            map.put("TvRecordingUnit.duration", new String[]{"duration"});
            map.put("TvRecordingUnit.recording_duration", new String[]{"recordedDuration"});
            map.put("TvRecordingUnit.start_date_time", new String[]{"startTime"});
            map.put("TvRecordingUnit.schedule_start_date_time", new String[]{"scheduledStartTime"});
            map.put("TvRecordingUnit.uuid", new String[]{"memorizedEpgId"});

            // VideoDetailsUnit
            map.put("VideoDetailsUnit.year", new String[]{"year"});

            // PlayableUnit
            map.put("PlayableUnit.position", new String[]{"lastPlaybackPosition"});
            map.put("PlayableUnit.analytics_object_id", new String[]{"scheduledChannelId", "id"});
            map.put("PlayableUnit.playable_id", new String[]{"id"});
            map.put("PlayableUnit.multiple_playback_resources", new String[]{"resources"});
            map.put("PlayableUnit.denied_platforms", new String[]{"playback_blocking_rule"});

            // PlayableResource
            map.put("PlayableResource.resource_encryption", new String[]{"protocolInfo"});
            map.put("PlayableResource.resource_playback_url", new String[]{"url"});
            map.put("PlayableResource.resource_protocol", new String[]{"protocolInfo"});
            map.put("PlayableResource.resource_analytics_sub_object_id", new String[]{"relatedAssetId"});
            map.put("PlayableResource.resource_padin", new String[]{"padIn"});
            map.put("PlayableResource.resource_padout", new String[]{"padOut"});
            map.put("PlayableResource.resource_start_offset", new String[]{"startOffset"});
            map.put("PlayableResource.resource_end_offset", new String[]{"endOffset"});

            // Takes the "encryption" value out of protocolInfo, or "None" when it is absent. For
            // example, "http-get:*:protocol=HLS;encryption=X" is parsed to {protocol=HLS,
            // encryption=X} and gives "X".
            setTransformation("PlayableResource.resource_encryption",
                    new ValueTransformation<String,String>("", "None"){
                        @Override
                        public String transform(String s) {
                            Map<String, String> parsedInfo = parseProtocolInfo(s);
                            if (parsedInfo.containsKey("encryption")) {
                                return parsedInfo.get("encryption");
                            }
                            return "None";
                        }
                    });

            // Reads the "protocol" value from the same protocolInfo string. With the example above
            // it yields "HLS", and an empty string when no such key exists.
            setTransformation("PlayableResource.resource_protocol",
                    new ValueTransformation<String,String>("", ""){
                        @Override
                        public String transform(String s) {
                            Map<String, String> parsedInfo = parseProtocolInfo(s);
                            if (parsedInfo.containsKey("protocol")) {
                                return parsedInfo.get("protocol");
                            }
                            return "";
                        }
                    });
            
            map.put("PlayableResource.resource_playback_url", new String[]{"url"});

            // Date transformations
            ValueTransformation<String, Long> dateTransformer =
                    new ValueTransformation<String, Long>("", 0L) {
                        // Shared by both recording start-time fields. An empty string, or a value
                        // that fails to parse, yields 0.
                        @Override
                        public Long transform(String s) {
                            Long out = defaultValue;
                            if (!s.isEmpty()) {
                                // SimpleDateFormat instances are not safe to share between
                                // threads, so each parse borrows one from the pool and returns it
                                // afterwards.
                                DateFormat fmt = ISO8601_FORMAT.take();
                                try {
                                    // Replaces the 'Z' UTC marker with an explicit +00:00 offset
                                    // before parsing against the Z zone pattern. getTime() yields
                                    // milliseconds since the epoch.
                                    out = fmt.parse(s.replace("Z", "+00:00")).getTime();
                                } catch (ParseException e) {
                                    ItvLog.w(e.toString(), "failed to parse RecAsset date " + s, e);
                                }
                                // Reached after a successful parse and also after a logged
                                // ParseException, so in both cases the format goes back to the
                                // pool.
                                ISO8601_FORMAT.recycle(fmt);
                            }
                            return out;
                        }
                    };
            setTransformation("TvRecordingUnit.start_date_time", dateTransformer);
            setTransformation("TvRecordingUnit.schedule_start_date_time", dateTransformer);

            // Turns the "HH:mm:ss" last-playback bookmark into whole seconds. A ParseException
            // leaves the result at 0.
            setTransformation("PlayableUnit.position",
                    new ValueTransformation<String, Integer>("00:00:00", 0) {
                        @Override
                        public Integer transform(String s) {
                            int out = defaultValue;
                            DateFormat fmt = BOOKMARK_FORMAT.take();
                            try {
                                // Milliseconds are divided down to seconds. For example,
                                // "00:10:30" parses to 630000 ms and gives 630.
                                out = (int)(fmt.parse(s).getTime() / 1000);
                            } catch (ParseException e) {
                                ItvLog.w(e.toString(), "failed to parse RecAsset bookmark " + s, e);
                            }
                            return out;
                        }
                    }
            );
        }
    }

    /**
     * Constructor used to parse Parcelable instances of the class.
     */
    RecAsset(Parcel source) {
        // Reads fields in exactly the order writeToParcel writes them. Each Parcelable is loaded
        // with its implementation class's class loader, and mSchedule may come back as null.
        mParental = source.readParcelable(ParentallyRestrictedImpl.class.getClassLoader());
        mCommonInfo = source.readParcelable(CommonInfoImpl.class.getClassLoader());
        mRSCommonInfo = source.readParcelable(CommonInfoImpl.class.getClassLoader());
        mTvProgram = source.readParcelable(TvProgramImpl.class.getClassLoader());
        mEpisodic = source.readParcelable(EpisodicImpl.class.getClassLoader());
        mVideoDetails = source.readParcelable(VideoDetailsImpl.class.getClassLoader());
        mCredits = source.readParcelable(CreditsImpl.class.getClassLoader());
        mGenre = source.readParcelable(GenreImpl.class.getClassLoader());
        mPlayable = source.readParcelable(PlayableImpl.class.getClassLoader());
        mTvAsset = source.readParcelable(TvAssetImpl.class.getClassLoader());
        mTvRecording = source.readParcelable(TvRecordingImpl.class.getClassLoader());
        mSchedule = source.readParcelable(ItvProgramObject.class.getClassLoader());
        mProgramStartTime = source.readLong();
    }

    /**
     * Builds every unit as a new implementation object from the source's unit, including the
     * separate RS common info. If the source has a schedule, setSchedule is applied afterwards, so
     * its values override the parental, common info and other units copied just before.
     */
    public RecAsset(RecAsset copyFrom) {
        super(null, null);
        mParental = new ParentallyRestrictedImpl(copyFrom.getParentallyRestrictedUnit());
        mCommonInfo = new CommonInfoImpl(copyFrom.getCommonInfoUnit());
        mRSCommonInfo = new CommonInfoImpl(copyFrom.getRSCommonInfoUnit());
        mTvProgram = new TvProgramImpl(copyFrom.getTvProgramUnit());
        mEpisodic = new EpisodicImpl(copyFrom.getEpisodicUnit());
        mTvAsset = new TvAssetImpl(copyFrom.getTvAssetUnit());
        mVideoDetails = new VideoDetailsImpl(copyFrom.getVideoDetailsUnit());
        mTvRecording = new TvRecordingImpl(copyFrom.getTvRecordingUnit());
        mCredits = new CreditsImpl(copyFrom.getCreditsUnit());
        mGenre = new GenreImpl(copyFrom.getGenreUnit());
        mPlayable = new PlayableImpl(copyFrom.getPlayableUnit());
        mProgramStartTime = copyFrom.getProgramStartTime();
        TvProgram tvProgram = copyFrom.getSchedule();
        if (tvProgram != null) {
            setSchedule(tvProgram);
        }
    }

    /**
     * Default entry point: the type is SINGLE_RECORDING and the shared static mapper is used.
     */
    public RecAsset(ItvJSONParser<?> parser, JSONObject jsonObject) throws InstantiationException {
        this(parser, jsonObject, ItvObjectType.SINGLE_RECORDING, RESP_MAPPER);
    }

    public RecAsset(ItvJSONParser<?> parser, JSONObject jsonObject,
                    ItvObjectType overrideType,
                    ResponseDataMapper responseDataMapper) {
        // overrideType is passed only to the parental unit; getType still returns
        // SINGLE_RECORDING.
        super(parser, jsonObject);
        mParental = new ParentallyRestrictedImpl(overrideType, responseDataMapper, parser, jsonObject);
        // Both fields start as the same object. setSchedule replaces only mCommonInfo, which keeps
        // the RemoteScheduler values in mRSCommonInfo for analytics.
        mRSCommonInfo = mCommonInfo = new CommonInfoImpl( responseDataMapper, parser, jsonObject);
        mTvProgram = new TvProgramImpl( responseDataMapper, parser, jsonObject);
        mEpisodic = new EpisodicImpl(responseDataMapper, parser, jsonObject);
        mTvAsset = new TvAssetImpl( responseDataMapper, parser, jsonObject);
        mVideoDetails = new VideoDetailsImpl( responseDataMapper, parser, jsonObject);
        mTvRecording = new TvRecordingImpl( responseDataMapper, parser, jsonObject);
        mPlayable = new PlayableImpl( responseDataMapper, parser, jsonObject);

        // Credits and genre are built by their factories rather than through the response mapper.
        mCredits = CreditsFactory.newUnit(parser, jsonObject);
        mGenre = GenreFactory.newUnit(parser, jsonObject);

        // optString returns "" for a missing key, and Long.valueOf("") throws, so a missing or
        // non-numeric value leaves 0. For example, "1500" becomes 1500, while "" or "abc" become
        // 0.
        long parsedStartTime = 0;
        try {
            parsedStartTime = Long.valueOf(jsonObject.optString("programStartTime"));
        }catch (NumberFormatException e){
            //ignore
        }
        mProgramStartTime = parsedStartTime;

        // Status is set only when the record lists resources. Without "resources" the status stays
        // as the superclass left it.
        if (parser.has(jsonObject, "resources")) {
            boolean hasSupportedResource = false;

            // The list returned by the playable unit is edited in place, through its iterator and
            // the addAll call below.
            ArrayList<PlayableResource> resources = mPlayable.getMultiplePlayableResources();
            ArrayList<PlayableResourceImpl> toAppend = null;
            Iterator<PlayableResource> resourceIterator = resources.iterator();

            // Only resources that have a playback URL are checked. The first rule that matches
            // decides the replacement.
            while (resourceIterator.hasNext()) {
                PlayableResource resource = resourceIterator.next();

                if (resource.hasPlaybackUrl()) {
                    PlayableResourceImpl alternate = null;
                    // A URL containing ".m3u8" is relabelled as HLS when another protocol was
                    // declared. A resource already marked HLS with such a URL falls through to the
                    // next rule instead.
                    if (resource.getPlaybackUrl().contains(".m3u8") &&
                            resource.getPlayableProtocol() != PlayableResource.Protocol.HLS) {
                        // that's a HLS link, but it is incorrectly encoded in RS as something else
                        alternate = new PlayableResourceImpl(
                                resource.isEncrypted(),
                                PlayableResource.Protocol.HLS,
                                resource.getPlaybackUrl(),
                                resource.getAnalyticsSubObjectId(),
                                resource.getEncryptionType(),
                                resource.getPadin(),
                                resource.getPadout(),
                                resource.getStartOffset(),
                                resource.getEndOffset(),
                                resource.isPCA(),
                                resource.getPlaybackUrl());
                    } else if (resource.getPlayableProtocol() == PlayableResource.Protocol.HLS &&
                            !resource.getPlaybackUrl().startsWith("http")) {
                        // HLS protocol without an http URL: mark the protocol as unknown
                        alternate = new PlayableResourceImpl(
                                resource.isEncrypted(),
                                PlayableResource.Protocol.UNKNOWN,
                                resource.getPlaybackUrl(),
                                resource.getAnalyticsSubObjectId(),
                                resource.getEncryptionType(),
                                resource.getPadin(),
                                resource.getPadout(),
                                resource.getStartOffset(),
                                resource.getEndOffset(),
                                resource.isPCA(),
                                resource.getPlaybackUrl());
                    }
                    // The original is removed through the iterator, and the replacement is held
                    // until the loop ends. Adding to the list while iterating it would throw
                    // ConcurrentModificationException. As a result, rewritten resources move to
                    // the end of the list.
                    if (alternate != null) {
                        resourceIterator.remove();
                        if (toAppend == null) {
                            toAppend = new ArrayList<>();
                        }
                        toAppend.add(alternate);
                    }
                    // Any resource with a URL counts, including one just rewritten to UNKNOWN.
                    hasSupportedResource = true;
                }
            }

            if (toAppend != null) {
                resources.addAll(toAppend);
            }

            // An empty list, or one where no resource has a URL, marks the asset as failed.
            if(hasSupportedResource) {
                setStatus(ScheduleStatus.ASSET_INGESTED);
            } else {
                setStatus(ScheduleStatus.ASSET_FAILED);
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the parcel constructor's read order. A change to one needs the
     * same change to the other, or fields will be read into the wrong slots.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mParental, flags);
        dest.writeParcelable(mCommonInfo, flags);
        dest.writeParcelable(mRSCommonInfo, flags);
        dest.writeParcelable(mTvProgram, flags);
        dest.writeParcelable(mEpisodic, flags);
        dest.writeParcelable(mVideoDetails, flags);
        dest.writeParcelable(mCredits, flags);
        dest.writeParcelable(mGenre, flags);
        dest.writeParcelable(mPlayable, flags);
        dest.writeParcelable(mTvAsset, flags);
        dest.writeParcelable(mTvRecording, flags);
        dest.writeParcelable(mSchedule, flags);
        dest.writeLong(mProgramStartTime);
    }

    @Override
    public TvRecordingUnit getTvRecordingUnit() {
        return mTvRecording;
    }

    @Override
    public void setTvRecordingUnit(TvRecordingUnit unit) {
        this.mTvRecording = unit;
    }

    @Override
    public TvAssetUnit getTvAssetUnit() {
        return this.mTvAsset;
    }

    @Override
    public void setTvAssetUnit(TvAssetUnit unit) {
        this.mTvAsset = unit;
    }

    @Override
    public TvProgramUnit getTvProgramUnit() {
        return this.mTvProgram;
    }

    @Override
    public void setTvProgramUnit(TvProgramUnit unit) {
        this.mTvProgram = unit;
    }

    @Override
    public VideoDetailsUnit getVideoDetailsUnit() {
        return this.mVideoDetails;
    }

    @Override
    public void setVideoDetailsUnit(VideoDetailsUnit unit) {
        this.mVideoDetails = unit;
    }

    /**
     * Used only by the copy constructor, so that the RS info is copied separately from the
     * possibly replaced common info.
     */
    private CommonInfoUnit getRSCommonInfoUnit() {
        return this.mRSCommonInfo;
    }

    @Override
    public CommonInfoUnit getCommonInfoUnit() {
        return mCommonInfo;
    }

    @Override
    public void setCommonInfo(CommonInfoUnit unit) {
        this.mCommonInfo = unit;
    }

    /**
     * The URI always comes from the recording unit, and setUri below ignores any value passed in.
     */
    @Override
    public String getUri() {
        return mTvRecording.getRecordingUri();
    }

    @Override
    @Deprecated
    public void setUri(String uri) {
        // do nothing
    }

    @Override
    public ImageUsage getDefaultImageUsage() {
        return ImageUsage.DETAILS;
    }

    /**
     * In this class getExternalSourceType returns NETWORK_RECORDING, so the first branch runs only
     * when a subclass returns LOCAL_RECORDING. Otherwise the id comes from the default playable
     * resource, or is "" when there is none.
     */
    @Override
    public String getAnalyticsSubObjectId() {
        if (getExternalSourceType() == ExternalSourceType.LOCAL_RECORDING) {
            return mRSCommonInfo.getAnalyticsSubObjectId();
        } else {
            return mPlayable.getDefaultPlayableResource() != null ? mPlayable.getDefaultPlayableResource().getAnalyticsSubObjectId() : "";
        }
    }

    @Override
    public boolean isBookmarkSupported() {
        return true;
    }

    @Override
    public boolean isTrickplayAllowed() {
        return true;
    }

    @Override
    public ExternalSourceType getExternalSourceType() {
        return ExternalSourceType.NETWORK_RECORDING;
    }

    /**
     * Returns an ItvPlayableObject built from this object, not a RecAsset.
     */
    @Override
    public Playable clone() {
        return new ItvPlayableObject(this);
    }

    @Override
    public CreditsUnit getCreditsUnit() { return this.mCredits; }

    @Override
    public void setCreditsUnit(CreditsUnit unit) {
        this.mCredits = unit;
    }

    @Override
    public EpisodicUnit getEpisodicUnit() { return this.mEpisodic; }

    @Override
    public void setEpisodicUnit(EpisodicUnit unit) {
        this.mEpisodic = unit;
    }

    @Override
    public GenreUnit getGenreUnit()  { return this.mGenre; }

    @Override
    public void setGenreUnit(GenreUnit unit) {
        this.mGenre = unit;
    }

    @Override
    public ParentallyRestrictedUnit getParentallyRestrictedUnit() {
        return this.mParental;
    }

    @Override
    public void setParentallyRestrictedUnit(ParentallyRestrictedUnit unit) {
        this.mParental = unit;
    }

    /**
     * Fixed, whatever overrideType the constructor was given.
     */
    @Override
    public ItvObjectType getType() {
        return ItvObjectType.SINGLE_RECORDING;
    }

    /** Playable here when one of its resources is. */
    @Override
    public boolean isTechnicallyPlayable() {
        return getPlayableUnit().isTechnicallyPlayable();
    }

    /**
     * Checks to see if the object has/is a schedule.
     * <p/>
     * We return UNSCHEDULED here explicitly because in this case, the schedule of this program is
     * an actual recording. The actual schedule, that is, the schedule that created this RecAsset,
     * is kept privately as mSchedule.
     *
     * @return default "unscheduled" enumeration
     * @see Task
     */
    @Override
    public Task isScheduled() {
        return Task.UNSCHEDULED;
    }

    @Override
    public boolean isTask() {
        return false;
    }

    @Override
    public void scheduleForRecording(Task task) {
    }

    /**
     * The recording carries no expiry data here: the time is -1, the string is empty and isExpired
     * returns false for any time.
     */
    @Override
    public long getExpiresDateTime() {
        return -1L;
    }

    @Override
    public String getExpiresDateTimeString() {
        return "";
    }

    @Override
    public boolean isExpired(long time) {
        return false;
    }

    public TvProgram getSchedule() {
        return mSchedule;
    }

    /**
     * Set the schedule object and update all related units from the schedule.
     *
     * @param tvProgram the scheduled program
     */
    @Override
    public void setSchedule(TvProgram tvProgram) {
        // tvProgram must not be null, because its units are read straight away. The title logged
        // here is the one from before the common info is replaced.
        ItvLog.d(TAG,"setting schedule TvProgram for "+getTitle());
        this.mSchedule = tvProgram;

        // take the parental rating from the item set as schedule
        setParentallyRestrictedUnit(new ParentallyRestrictedImpl(getType(), tvProgram.getParentallyRestrictedUnit()));
        // Parental and common info are wrapped in new implementation objects, while the other
        // units are stored exactly as the schedule's getters return them.
        setCommonInfo(new CommonInfoImpl(tvProgram.getCommonInfoUnit()));
        setTvProgramUnit(tvProgram.getTvProgramUnit());
        if (tvProgram instanceof TvAsset) {
            setCreditsUnit(((TvAsset) tvProgram).getCreditsUnit());
        }
        if (tvProgram instanceof Episodic) {
            setEpisodicUnit(((Episodic) tvProgram).getEpisodicUnit());
        }

        // A TvAsset schedule also supplies the asset and video-details units, replacing the ones
        // parsed from the JSON.
        if (tvProgram instanceof TvAsset) {
            ItvLog.d(TAG,"setting schedule TvAsset for "+getTitle());
            TvAsset asset = (TvAsset) tvProgram;
            setCreditsUnit(asset.getCreditsUnit());
            setTvAssetUnit(asset.getTvAssetUnit());
            setVideoDetailsUnit(asset.getVideoDetailsUnit());
        }

        if (tvProgram instanceof Genre) {
            setGenreUnit(((Genre) tvProgram).getGenreUnit());
        }
    }

    /**
     * Timing comes from the recording unit, not from the schedule's program unit.
     */
    @Override
    public long getStartDateTime() {
        return mTvRecording.getStartDateTime();
    }

    @Override
    public int getDuration() {
        return mTvRecording.getDuration();
    }

    @Override
    public long getEndDateTime() {
        return mTvRecording.getEndDateTime();
    }

    /**
     * These flags are read from the program unit, which setSchedule may have replaced with the
     * schedule's unit.
     */
    @Override
    public boolean isRepeat() {
        return getTvProgramUnit().isRepeat();
    }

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
    public String getOriginalAirDate() {
        return getTvProgramUnit().getOriginalAirDate();
    }

    /**
     * Start time of the recorded program, parsed from "programStartTime"; 0 if missing or invalid.
     */
    public long getProgramStartTime() {
        return mProgramStartTime;
    }

    /**
     * Parses a ';'-separated protocolInfo string into key=value pairs, taking the last
     * ':'-separated part of each entry.
     */
    public static Map<String, String> parseProtocolInfo(String protocolInfo) {
        // An entry is kept only when its last ':'-separated part contains exactly one '=', and
        // later duplicate keys overwrite earlier ones. An empty input gives an empty map.
        Map<String, String> protocolInfoMap = new HashMap<String, String>();
        String[] infoElements = protocolInfo.split(";");
        for (String infoElement : infoElements) {
            String[] subElements = infoElement.split(":");
            // Drops any colon-separated prefix. For example, "http-get:*:protocol=HLS" keeps only
            // "protocol=HLS".
            subElements = subElements[subElements.length - 1].split("=");
            if (subElements.length == 2) {
                protocolInfoMap.put(subElements[0], subElements[1]);
            }
        }

        return protocolInfoMap;
    }

    /**
     * Does nothing when the playable unit has no default resource.
     */
    public void setAnalyticsSubobjectId(String subobjectId){
        if(mPlayable.getDefaultPlayableResource() != null) {
            mPlayable.getDefaultPlayableResource().setAnalyticsSubobjectId(subobjectId);
        }
    }

    /**
     * A small synchronized stack of reusable formats, so each parse holds its own
     * SimpleDateFormat. The one-argument constructor uses the device's default locale.
     */
    protected static class DateFormatPool extends ArrayList<DateFormat> {
        private final String mFormat;
        private final Locale mLocale;

        private DateFormatPool(String format) {
            this(format, Locale.getDefault());
        }

        private DateFormatPool(String format, Locale locale) {
            mFormat = format;
            mLocale = locale;
        }

        /**
         * Hands out the most recently recycled format, or creates a new one when the pool is
         * empty.
         */
        synchronized public DateFormat take() {
            DateFormat out;
            int n = this.size();
            if (n == 0) {
                out = new SimpleDateFormat(mFormat, mLocale);
            } else {
                out = this.remove(n - 1);
            }
            return out;
        }

        synchronized public void recycle(DateFormat out) {
            this.add(out);
        }
    }
}
