/*
 * Represents one episode parsed from JSON by handing the same JSON object and shared key map to
 * four unit objects: numbering, parental restriction, common info and available sources. Most
 * interface methods forward to these units, and the setters replace them. The URI is built lazily
 * from the EpisodeItem default, switched to the PPV endpoint when the episode's main channel is a
 * PPV channel, and cached until setUri is called. The details promise is created once per instance
 * through the edge manager. Parcel transfer writes and reads the four units in one fixed order.
 */
package com.vallenex.android.backoffice.tv;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.BaseResponseDataMapper;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.interfaces.CommonInfoUnit;
import com.vallenex.android.interfaces.DetailsPromised;
import com.vallenex.android.interfaces.EpisodeItem;
import com.vallenex.android.interfaces.MultipleAvailableSources;
import com.vallenex.android.interfaces.MultipleAvailableSourcesUnit;
import com.vallenex.android.interfaces.NumberedItemUnit;
import com.vallenex.android.interfaces.ParentallyRestrictedUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvChannelUnit;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.interfaces.impl.CommonInfoImpl;
import com.vallenex.android.interfaces.impl.MultipleAvailableSourcesImpl;
import com.vallenex.android.interfaces.impl.NumberedItemImpl;
import com.vallenex.android.interfaces.impl.ParentallyRestrictedImpl;
import com.vallenex.android.utils.async.Promise;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Class that represents tv series season episode
 */
public class ItvTvEpisodeItemObject extends ItvObject implements
        EpisodeItem, DetailsPromised, Parcelable {

    private static final String TAG = ItvTvEpisodeItemObject.class.getSimpleName();

    /**
     * One mapper instance is shared by all four unit constructors. Each key is prefixed with the
     * unit it belongs to, and several source and playback entries begin with "primarySource".
     */
    private static final ResponseDataMapper RESP_MAPPER = new BaseResponseDataMapper() {
        @Override
        public void initResponseMap(HashMap<String, String[]> map) {
            map.put("ParentalyRestricted.rating_data", new String[] { "parentalLevel" });
            map.put("ParentalyRestricted.type", new String[] { "contentType" });
            map.put("CommonInfoUnit.uri", new String[] { "uri" });
            map.put("CommonInfoUnit.thumbnail", new String[] { "thumbnail" });
            map.put("CommonInfoUnit.images", new String[] { "images", "image" });
            map.put("CommonInfoUnit.title", new String[] { "title" });
            map.put("CommonInfoUnit.content_id", new String[] { "contentId" });
            map.put("CommonInfoUnit.reduced_description", new String[] { "reducedDescription" });
            map.put("CommonInfoUnit.description", new String[] { "description" });
            map.put("MultipleAvailableSourcesUnit.sources", new String[]{ "sources", "source" });
            map.put("MultipleAvailableSourcesUnit.main_source_channel_id", new String[]{"channelId"});
            map.put("MultipleAvailableSourcesUnit.main_source_start_time", new String[]{"startDateTime"});
            map.put("MultipleAvailableSourcesUnit.main_source_duration", new String[]{"duration"});
            map.put("MultipleAvailableSourcesUnit.primary_source_content_id", new String[]{"primarySource", "contentId"});
            map.put("MultipleAvailableSourcesUnit.primary_source_channel_id", new String[]{"primarySource", "channelId"});
            map.put("MultipleAvailableSourcesUnit.primary_source_start_time", new String[]{"primarySource", "startDateTime"});
            map.put("MultipleAvailableSourcesUnit.primary_source_duration", new String[]{"primarySource", "duration"});
            map.put("MultipleAvailableSourcesUnit.primary_source_catchup_enabled", new String[]{"primarySource", "catchupTv"});
            map.put("MultipleAvailableSourcesUnit.primary_source_expires_date_time", new String[]{"primarySource", "catchupTvExpire"});
            map.put("PlayableUnit.multiple_playback_resources", new String[]{"primarySource", "playbackResources", "resource"});
            map.put("NumberedItemUnit.number", new String[] { "number" });
        }
    };

    private ParentallyRestrictedUnit mParental;
    private CommonInfoUnit mCommonInfo;
    private MultipleAvailableSourcesUnit mAvailableSources;
    private NumberedItemUnit mNumberedItem;

    /**
     * Created on the first getDetailsPromise call and reused afterwards. It is not parcelled, so a
     * restored copy creates its own promise.
     */
    private Promise<VideoDetails> detailsPromise;
    /**
     * Caches the final URI, including any PPV rewrite; null means getUri must derive it again.
     */
    private String mUri;

    @SuppressWarnings("unused")
    public ItvTvEpisodeItemObject(ItvJSONParser<?> parser, JSONObject jsonObject) {
        super(parser, jsonObject);

        // All four units read the same jsonObject through RESP_MAPPER, so each takes only its own
        // fields from one shared response.
        mNumberedItem = new NumberedItemImpl(RESP_MAPPER, parser, jsonObject);
        mParental = new ParentallyRestrictedImpl(RESP_MAPPER, parser, jsonObject);
        mCommonInfo = new CommonInfoImpl(RESP_MAPPER, parser, jsonObject);
        mAvailableSources = new MultipleAvailableSourcesImpl(RESP_MAPPER, parser, jsonObject);
    }

    @Override
    public int getNumber() {
        return mNumberedItem.getNumber();
    }

    @Override
    public String getNumberAsString(String prefix, int value, boolean asZeroPadded) {
        return mNumberedItem.getNumberAsString(prefix, value, asZeroPadded);
    }

    /**
     * Returns true only when the title has at least one character.
     */
    boolean hasTitle() {
        return !getTitle().isEmpty();
    }

    @Override
    public CommonInfoUnit getCommonInfoUnit() {
        return mCommonInfo;
    }

    @Override
    public void setCommonInfo(CommonInfoUnit commonInfo) {
        mCommonInfo = commonInfo;
    }

    @Override
    public ImageUsage getDefaultImageUsage() {
        return ImageUsage.BROWSE;
    }

    @Override
    public MultipleAvailableSourcesUnit getMultipleAvailableSourcesUnit() {
        return mAvailableSources;
    }

    @Override
    public void setMultipleAvailableSourcesUnit(MultipleAvailableSourcesUnit multipleAvailableSources) {
        mAvailableSources = multipleAvailableSources;
    }

    @Override
    public MultipleAvailableSources.Source[] getAvailableSources() {
        return mAvailableSources.getAvailableSources();
    }

    @Override
    public MultipleAvailableSources.MainSource getMainSource() {
        return mAvailableSources.getMainSource();
    }

    @Override
    public ParentallyRestrictedUnit getParentallyRestrictedUnit() {
        return mParental;
    }

    @Override
    public void setParentallyRestrictedUnit(ParentallyRestrictedUnit parentalUnit) {
        mParental = parentalUnit;
    }

    /**
     * Identity follows the possibly rewritten URI, so the id depends on the PPV state when getUri
     * first ran.
     */
    @Override
    protected String getUniqueId() {
        return getUri();
    }

    /**
     * Does not go through the JSON constructor; the four units are read in exactly the order
     * writeToParcel writes them, so the two lists must change together. mUri and detailsPromise
     * start null and are rebuilt lazily.
     */
    protected ItvTvEpisodeItemObject(Parcel in) {
        mParental = in.readParcelable(ParentallyRestrictedImpl.class.getClassLoader());
        mCommonInfo = in.readParcelable(CommonInfoImpl.class.getClassLoader());
        mAvailableSources = in.readParcelable(MultipleAvailableSourcesImpl.class.getClassLoader());
        mNumberedItem = in.readParcelable(NumberedItemImpl.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each cast requires the unit to implement Parcelable; a unit installed through a setter
        // that does not will throw ClassCastException here.
        dest.writeParcelable((Parcelable) mParental, flags);
        dest.writeParcelable((Parcelable) mCommonInfo, flags);
        dest.writeParcelable((Parcelable) mAvailableSources, flags);
        dest.writeParcelable((Parcelable) mNumberedItem, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<ItvTvEpisodeItemObject> CREATOR = new Parcelable.Creator<ItvTvEpisodeItemObject>() {
        @Override
        public ItvTvEpisodeItemObject createFromParcel(Parcel in) {
            return new ItvTvEpisodeItemObject(in);
        }

        @Override
        public ItvTvEpisodeItemObject[] newArray(int size) {
            return new ItvTvEpisodeItemObject[size];
        }
    };

    @Override
    public NumberedItemUnit getNumberedItemUnit() {
        return mNumberedItem;
    }

    @Override
    public void setNumberedItemUnit(NumberedItemUnit numberedItemUnit) {
        mNumberedItem = numberedItemUnit;
    }

    @Override
    public Promise<VideoDetails> getDetailsPromise(ManagerHolder holder) {
        // Only the holder passed on the first call is used; later calls return the same promise
        // whatever holder they pass.
        if (detailsPromise == null) {
            detailsPromise = holder.edge.createPresentDetailsPromise(this);
        }
        return detailsPromise;
    }


    @Override
    public String getUri() {
        // The PPV check consults the session and EPG only on the first call or after setUri; later
        // changes to PPV state are not seen until then.
        if (mUri == null) {
            String uri = EpisodeItem.super.getUri();
            if (isPpv()) {
                // Replaces every occurrence of the live episode path with its PPV form; a URI
                // without that path is kept unchanged.
                uri = uri.replace(ItvEdgeManager.LIVE_EPISODE_GET_URL, ItvEdgeManager.LIVE_EPISODE_GET_URL_PPV);
            }
            mUri = uri;
        }
        return mUri;
    }

    @Override
    public void setUri(String uri) {
        // Clearing the cache first makes the next getUri derive the URI from the new value and
        // repeat the PPV check.
        mUri = null;
        EpisodeItem.super.setUri(uri);
    }

    /**
     * Gives true only when PPV is enabled in the session, an EPG is loaded, and that EPG has a
     * channel with the main source's channel id whose type is PPV; a missing EPG or an unknown
     * channel gives false.
     */
    private boolean isPpv() {
        boolean isPpv = false;
        ItvSession sess = ItvSession.getInstance();
        if (sess.getPpvController().isPpvEnabled()) {
            int channelId = getMainSource().getChannelId();
            if (sess.getEpg() != null) {
                TvChannel channel = sess.getEpg().getChannelWithId(channelId);
                if (channel != null && channel.getChannelType() == TvChannelUnit.ChannelType.PPV) {
                    isPpv = true;
                }
            }
        }
        return isPpv;
    }
}
