/*
 * Holds a VOD series read from a JSON object: its parental data and common info are read through
 * RESP_MAPPER, and each object in the "seasons"/"season" array becomes an ItvVodSeasonObject. The
 * same three parts are written to and read back from a Parcel, in one fixed order shared by
 * writeToParcel and the Parcel constructor. Title, address and images come from the common-info
 * unit, which the CommonInfo defaults forward to, and the unique id is that unit's address.
 */
package com.vallenex.android.backoffice.vod;

import android.os.Parcel;

import com.vallenex.android.BaseResponseDataMapper;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvObject;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.interfaces.CommonInfo;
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
 * A VOD series with its seasons, "seasons": {"season": [seasons]}. A season listed here may
 * come without its episodes; they are fetched with it.
 */
public class ItvVodSeriesObject extends ItvObject implements CommonInfo {

    /**
     * Maps each unit field to the JSON key or key path it is read from; images use a two-key path,
     * "images" then "image".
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

    public static final Creator<ItvVodSeriesObject> CREATOR = new Creator<ItvVodSeriesObject>() {
        @Override
        public ItvVodSeriesObject createFromParcel(Parcel in) {
            return new ItvVodSeriesObject(in);
        }

        @Override
        public ItvVodSeriesObject[] newArray(int size) {
            return new ItvVodSeriesObject[size];
        }
    };

    private ParentallyRestrictedUnit mParental;
    private CommonInfoUnit mCommonInfo;
    /**
     * Final and filled only by the constructors; getSeasonsList hands out this same list, so
     * changes made by callers land here.
     */
    private final ArrayList<ItvVodSeasonObject> mSeasons = new ArrayList<>();

    public ItvVodSeriesObject(final ItvJSONParser<?> parser, final JSONObject json) {
        super(parser, json);
        mParental = new ParentallyRestrictedImpl(RESP_MAPPER, parser, json);
        mCommonInfo = new CommonInfoImpl(RESP_MAPPER, parser, json);
        // A missing array leaves the series with no seasons, and entries that are not JSON objects
        // are skipped.
        JSONArray seasons = parser.getJSONArray(json, "seasons", "season");
        if (seasons != null) {
            for (int i = 0; i < seasons.length(); ++i) {
                JSONObject season = seasons.optJSONObject(i);
                if (season != null) {
                    mSeasons.add(new ItvVodSeasonObject(parser, season));
                }
            }
        }
    }

    /**
     * The reads must follow writeToParcel's order (parental, common info, seasons), or each field
     * gets the wrong data.
     */
    protected ItvVodSeriesObject(final Parcel in) {
        mParental = in.readParcelable(ParentallyRestrictedImpl.class.getClassLoader());
        mCommonInfo = in.readParcelable(CommonInfoImpl.class.getClassLoader());
        // Appends to the empty final list rather than replacing it.
        in.readTypedList(mSeasons, ItvVodSeasonObject.CREATOR);
    }

    public List<ItvVodSeasonObject> getSeasonsList() {
        return mSeasons;
    }

    @Override
    protected String getUniqueId() {
        return getUri();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mParental, flags);
        dest.writeParcelable(mCommonInfo, flags);
        // Any field added here must be read at the same point in the Parcel constructor.
        dest.writeTypedList(mSeasons);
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
        return ImageUsage.DETAILS;
    }
}
