/*
 * Models one TV channel, built either from a server JSON object or back from a Parcel. The JSON
 * constructor passes one shared key mapper to three units (parental rating, common info such as
 * title and images, and playback resources) and reads the channel's id, number, call sign and type
 * itself. Most interface methods just return or replace those units, so a unit swapped in through
 * a setter is what later calls and parceling see. writeToParcel and the Parcel constructor must
 * keep the same field order, because the Parcel is read back by position.
 */
package com.vallenex.android.backoffice.tv;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.BaseResponseDataMapper;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvObject;
import com.vallenex.android.ItvPlayableObject;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfoUnit;
import com.vallenex.android.interfaces.ParentallyRestrictedUnit;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvChannelUnit;
import com.vallenex.android.interfaces.impl.CommonInfoImpl;
import com.vallenex.android.interfaces.impl.ParentallyRestrictedImpl;
import com.vallenex.android.interfaces.impl.PlayableImpl;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * A channel of the lineup, played live from its playback resources.
 */
public class ItvChannelObject extends ItvObject implements TvChannel, Playable, Parcelable {

    /**
     * Lets Android rebuild a channel from a Parcel written by writeToParcel, through the protected
     * Parcel constructor.
     */
    public static final Creator<ItvChannelObject> CREATOR = new Creator<ItvChannelObject>() {
        @Override
        public ItvChannelObject createFromParcel(Parcel in) {
            return new ItvChannelObject(in);
        }

        @Override
        public ItvChannelObject[] newArray(int size) {
            return new ItvChannelObject[size];
        }
    };

    /**
     * One mapper is shared by all channels and handed to all three units. "contentId" feeds both
     * CommonInfoUnit.content_id and PlayableUnit.playable_id, and "channelId" also serves as
     * analytics_sub_object_id, so changing one of those keys changes several values at once.
     */
    private static final ResponseDataMapper RESP_MAPPER = new BaseResponseDataMapper() {
        @Override
        public void initResponseMap(HashMap<String, String[]> m) {
            m.put("ParentalyRestricted.rating_data", new String[]{"parentalLevel"});
            m.put("ParentalyRestricted.adult", new String[]{"adult"});

            m.put("CommonInfoUnit.uri", new String[]{"uri"});
            m.put("CommonInfoUnit.thumbnail", new String[]{"thumbnail"});
            m.put("CommonInfoUnit.images", new String[]{"images", "image"});
            m.put("CommonInfoUnit.title", new String[]{"title"});
            m.put("CommonInfoUnit.content_id", new String[]{"contentId"});
            m.put("CommonInfoUnit.description", new String[]{"description"});
            m.put("CommonInfoUnit.analytics_sub_object_id", new String[]{"channelId"});

            m.put("PlayableUnit.playable_id", new String[]{"contentId"});
            m.put("PlayableUnit.multiple_playback_resources", new String[]{"playbackResources", "resource"});
            m.put("PlayableUnit.denied_platforms", new String[]{"playback_blocking_rule"});
            m.put("PlayableResource.resource_protocol", new String[]{"protocol"});
            m.put("PlayableResource.resource_playback_url", new String[]{"url"});
            m.put("PlayableResource.resource_encryption", new String[]{"encryption"});
        }
    };

    private ParentallyRestrictedUnit mParental;
    private CommonInfoUnit mCommonInfo;
    private PlayableUnit mPlayable;
    /**
     * Set once, from "channelId" or from a Parcel; a channel whose JSON lacks the key gets 0
     * through optInt.
     */
    private final int mChannelId;
    private final String mChannelNumber;
    private final String mCallSign;
    private final TvChannelUnit.ChannelType mChannelType;

    /**
     * Reads "channelId", "channelNumber", "callSign" and "channelType" (REGULAR unless "PPV")
     * besides the common, parental and playable keys.
     */
    public ItvChannelObject(ItvJSONParser<?> parser, JSONObject json) {
        super(parser, json);
        // a channel plays as TV_CHANNEL: the player and the main screen tell channels by it
        mParental = new ParentallyRestrictedImpl(ItvObjectType.TV_CHANNEL, RESP_MAPPER, parser, json);
        mCommonInfo = new CommonInfoImpl(RESP_MAPPER, parser, json);
        mPlayable = new PlayableImpl(RESP_MAPPER, parser, json);
        mChannelId = json.optInt("channelId");
        mChannelNumber = json.optString("channelNumber");
        mCallSign = json.optString("callSign");
        // "PPV" in any case, such as "ppv", picks PPV; a missing key gives "" from optString, and
        // that or any other value falls back to REGULAR.
        mChannelType = "PPV".equalsIgnoreCase(json.optString("channelType"))
                ? TvChannelUnit.ChannelType.PPV : TvChannelUnit.ChannelType.REGULAR;
    }

    /**
     * Reads in exactly the order writeToParcel writes: the three units, then the id, number, call
     * sign and type ordinal.
     */
    protected ItvChannelObject(Parcel in) {
        mParental = in.readParcelable(ParentallyRestrictedImpl.class.getClassLoader());
        mCommonInfo = in.readParcelable(CommonInfoImpl.class.getClassLoader());
        mPlayable = in.readParcelable(PlayableImpl.class.getClassLoader());
        mChannelId = in.readInt();
        mChannelNumber = in.readString();
        mCallSign = in.readString();
        // The type travels as its ordinal, so reordering ChannelType's constants would turn
        // parceled channels into another type; an ordinal past the end throws
        // ArrayIndexOutOfBoundsException.
        mChannelType = TvChannelUnit.ChannelType.values()[in.readInt()];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mParental, flags);
        dest.writeParcelable(mCommonInfo, flags);
        dest.writeParcelable(mPlayable, flags);
        dest.writeInt(mChannelId);
        dest.writeString(mChannelNumber);
        dest.writeString(mCallSign);
        dest.writeInt(mChannelType.ordinal());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Channels are told apart by their channel id.
     */
    @Override
    protected String getUniqueId() {
        // Two channels with the same id share one unique id, and every channel without "channelId"
        // gets "0".
        return String.valueOf(mChannelId);
    }

    @Override
    public int getChannelId() {
        return mChannelId;
    }

    @Override
    public TvChannelUnit.ChannelType getChannelType() {
        return mChannelType;
    }

    @Override
    public String getChannelNumber() {
        return mChannelNumber;
    }

    @Override
    public String getCallSign() {
        return mCallSign;
    }

    /**
     * A channel is playable when one of its resources is.
     */
    @Override
    public boolean isTechnicallyPlayable() {
        // Delegates wholly to the playable unit, so a unit set through setPlayableUnit decides the
        // answer.
        return mPlayable.isTechnicallyPlayable();
    }

    @Override
    public ImageUsage getDefaultImageUsage() {
        // Channels show their logo by default, where trailers use DETAILS and seasons BROWSE.
        return ImageUsage.CH_LOGO;
    }

    @Override
    public CommonInfoUnit getCommonInfoUnit() {
        return mCommonInfo;
    }

    @Override
    public void setCommonInfo(CommonInfoUnit unit) {
        // Replaces the unit outright; later getters and writeToParcel use the new one.
        mCommonInfo = unit;
    }

    @Override
    public ParentallyRestrictedUnit getParentallyRestrictedUnit() {
        return mParental;
    }

    @Override
    public void setParentallyRestrictedUnit(ParentallyRestrictedUnit unit) {
        mParental = unit;
    }

    @Override
    public PlayableUnit getPlayableUnit() {
        return mPlayable;
    }

    @Override
    public void setPlayableUnit(PlayableUnit unit) {
        mPlayable = unit;
    }

    @Override
    public Playable clone() {
        // Returns a new ItvPlayableObject made from this channel, not an ItvChannelObject.
        return new ItvPlayableObject(this);
    }

    @Override
    public String toString() {
        // Shows only id, number and call sign, for example "ItvChannelObject{12 4 NEWS}".
        return "ItvChannelObject{" + mChannelId + " " + mChannelNumber + " " + mCallSign + "}";
    }
}
