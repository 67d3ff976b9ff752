/*
 * Models a VOD trailer as a playable object made of three units fed by one key mapper: parental
 * rating typed TRAILER, common info, and playback. It is built from a server JSON object or back
 * from a Parcel. writeToParcel and the Parcel constructor carry only the three units, in the same
 * order. Its unique id is its uri, and the getters and setters just hand out or replace the units.
 */
package com.vallenex.android.backoffice.vod;

import android.os.Parcel;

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
import com.vallenex.android.interfaces.impl.CommonInfoImpl;
import com.vallenex.android.interfaces.impl.ParentallyRestrictedImpl;
import com.vallenex.android.interfaces.impl.PlayableImpl;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * The trailer of a video on demand, at the asset's "trailerUri": a title, a description and the
 * stream ("vsFile" or "playbackResources").
 */
public class ItvTrailerObject extends ItvObject implements Playable {

    /**
     * Unlike the channel mapper, this one maps a single-stream "vsFile" key as
     * PlayableResource.playback_url next to the "playbackResources"/"resource" list. It reads
     * "encrypted" rather than "encryption", and has no thumbnail, adult, analytics or
     * blocking-rule entries.
     */
    private static final ResponseDataMapper RESP_MAPPER = new BaseResponseDataMapper() {
        @Override
        public void initResponseMap(HashMap<String, String[]> map) {
            map.put("ParentalyRestricted.rating_data", new String[] { "parentalLevel" });
            map.put("CommonInfoUnit.uri", new String[] { "uri" });
            map.put("CommonInfoUnit.images", new String[] { "images", "image" });
            map.put("CommonInfoUnit.title", new String[] { "title" });
            map.put("CommonInfoUnit.description", new String[] { "description" });
            map.put("CommonInfoUnit.content_id", new String[] { "contentId" });
            map.put("PlayableUnit.playable_id", new String[] { "contentId" });
            map.put("PlayableUnit.multiple_playback_resources", new String[] { "playbackResources", "resource" });
            map.put("PlayableResource.playback_url", new String[] { "vsFile" });
            map.put("PlayableResource.resource_protocol", new String[] { "protocol" });
            map.put("PlayableResource.resource_playback_url", new String[] { "url" });
            map.put("PlayableResource.resource_encrypted", new String[] { "encrypted" });
        }
    };

    /**
     * Rebuilds a trailer from a Parcel through the protected Parcel constructor.
     */
    public static final Creator<ItvTrailerObject> CREATOR = new Creator<ItvTrailerObject>() {
        @Override
        public ItvTrailerObject createFromParcel(Parcel in) {
            return new ItvTrailerObject(in);
        }

        @Override
        public ItvTrailerObject[] newArray(int size) {
            return new ItvTrailerObject[size];
        }
    };

    private ParentallyRestrictedUnit mParental;
    private CommonInfoUnit mCommonInfo;
    private PlayableUnit mPlayable;

    public ItvTrailerObject(final ItvJSONParser<?> parser, final JSONObject json) {
        super(parser, json);
        // Typed TRAILER, where channels pass TV_CHANNEL and seasons pass no type.
        mParental = new ParentallyRestrictedImpl(ItvObjectType.TRAILER, RESP_MAPPER, parser, json);
        mCommonInfo = new CommonInfoImpl(RESP_MAPPER, parser, json);
        mPlayable = new PlayableImpl(RESP_MAPPER, parser, json);
    }

    /**
     * Must read the units in the order writeToParcel writes them: parental, common info, playable.
     */
    protected ItvTrailerObject(final Parcel in) {
        mParental = in.readParcelable(ParentallyRestrictedImpl.class.getClassLoader());
        mCommonInfo = in.readParcelable(CommonInfoImpl.class.getClassLoader());
        mPlayable = in.readParcelable(PlayableImpl.class.getClassLoader());
    }

    @Override
    protected String getUniqueId() {
        // Keyed by the trailer's uri, so two trailers with the same "uri" share one unique id.
        return getUri();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mParental, flags);
        dest.writeParcelable(mCommonInfo, flags);
        dest.writeParcelable(mPlayable, flags);
    }

    @Override
    public int describeContents() {
        return 0;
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

    /**
     * Playable here when its stream is, as a channel's.
     */
    @Override
    public boolean isTechnicallyPlayable() {
        // Depends only on the playable unit, so a unit set through setPlayableUnit changes the
        // answer.
        return mPlayable.isTechnicallyPlayable();
    }

    @Override
    public Playable clone() {
        // Returns a new ItvPlayableObject made from this trailer, not an ItvTrailerObject.
        return new ItvPlayableObject(this);
    }

    @Override
    public ImageUsage getDefaultImageUsage() {
        // Trailers default to the DETAILS image, while channels use CH_LOGO and seasons BROWSE.
        return ImageUsage.DETAILS;
    }
}
