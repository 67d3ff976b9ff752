/*
 * Models one season of a VOD series. Rating and common info come from two shared units, and the
 * episodes are ItvVodAssetObjects, either built from the season's JSON or restored from a Parcel.
 * Both constructors add episodes through addEpisode, so episodes from either path are linked back
 * to the season. The season number is not read from the season's JSON; it is taken from the first
 * episode.
 */
package com.vallenex.android.backoffice.vod;

import android.os.Parcel;

import com.vallenex.android.BaseResponseDataMapper;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvObject;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Seasoned;
import com.vallenex.android.interfaces.CommonInfoUnit;
import com.vallenex.android.interfaces.ParentallyRestrictedUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.impl.CommonInfoImpl;
import com.vallenex.android.interfaces.impl.ParentallyRestrictedImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A season of a VOD series with its episodes, "episodes": {"episode": [assets]}. Each episode
 * gets this season as its season.
 */
public class ItvVodSeasonObject extends ItvObject implements CommonInfo, Seasoned {

    /**
     * Maps "contentType" as the parental unit's type, which the channel and trailer mappers leave
     * out. It has no playback entries, since the season does not implement Playable.
     */
    private static final ResponseDataMapper RESP_MAPPER = new BaseResponseDataMapper() {
        @Override
        public void initResponseMap(HashMap<String, String[]> map) {
            map.put("ParentalyRestricted.rating_data", new String[] { "parentalLevel" });
            map.put("ParentalyRestricted.type", new String[] { "contentType" });
            map.put("CommonInfoUnit.uri", new String[] { "uri" });
            map.put("CommonInfoUnit.images", new String[] { "images", "image" });
            map.put("CommonInfoUnit.title", new String[] { "title" });
            map.put("CommonInfoUnit.description", new String[] { "description" });
        }
    };

    public static final Creator<ItvVodSeasonObject> CREATOR = new Creator<ItvVodSeasonObject>() {
        @Override
        public ItvVodSeasonObject createFromParcel(Parcel in) {
            return new ItvVodSeasonObject(in);
        }

        @Override
        public ItvVodSeasonObject[] newArray(int size) {
            return new ItvVodSeasonObject[size];
        }
    };

    private ParentallyRestrictedUnit mParental;
    private CommonInfoUnit mCommonInfo;
    private final ArrayList<ItvVodAssetObject> mEpisodes = new ArrayList<>();

    public ItvVodSeasonObject(final ItvJSONParser<?> parser, final JSONObject json) {
        super(parser, json);
        mParental = new ParentallyRestrictedImpl(RESP_MAPPER, parser, json);
        mCommonInfo = new CommonInfoImpl(RESP_MAPPER, parser, json);
        // A missing "episodes" gives null and no episodes. Entries that are not JSON objects are
        // skipped, so the list keeps the JSON order of the remaining ones.
        JSONArray episodes = parser.getJSONArray(json, "episodes", "episode");
        if (episodes != null) {
            for (int i = 0; i < episodes.length(); ++i) {
                JSONObject episode = episodes.optJSONObject(i);
                if (episode != null) {
                    addEpisode(new ItvVodAssetObject(parser, episode));
                }
            }
        }
    }

    protected ItvVodSeasonObject(final Parcel in) {
        mParental = in.readParcelable(ParentallyRestrictedImpl.class.getClassLoader());
        mCommonInfo = in.readParcelable(CommonInfoImpl.class.getClassLoader());
        // Matches writeTypedList in writeToParcel; each restored episode goes through addEpisode
        // so its season link is set again.
        for (ItvVodAssetObject episode : in.createTypedArrayList(ItvVodAssetObject.CREATOR)) {
            addEpisode(episode);
        }
    }

    private void addEpisode(final ItvVodAssetObject episode) {
        // Set before the add, so the episode already points at this season once it is in the list.
        episode.setSeason(this);
        mEpisodes.add(episode);
    }

    public List<ItvVodAssetObject> getEpisodeList() {
        // Returns the list itself, not a copy; an episode added to it directly skips addEpisode
        // and gets no season link.
        return mEpisodes;
    }

    /**
     * The season number its episodes carry; 0 for a season without episodes.
     */
    @Override
    public int getSeasonNumber() {
        // Uses the first episode only. Episodes whose own season number is 2 give 2, and if
        // episodes disagreed, the first in JSON order would win.
        return mEpisodes.isEmpty() ? 0 : mEpisodes.get(0).getSeasonNumber();
    }

    @Override
    protected String getUniqueId() {
        // Keyed by uri, as trailers are.
        return getUri();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mParental, flags);
        dest.writeParcelable(mCommonInfo, flags);
        // Written after the two units, which is the order the Parcel constructor reads them back.
        dest.writeTypedList(mEpisodes);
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
    public ImageUsage getDefaultImageUsage() {
        return ImageUsage.BROWSE;
    }
}
