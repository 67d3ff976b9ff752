/*
 * Represents one TV season parsed from JSON, splitting it into parental, common info and numbering
 * units that share one key map, which also maps the "children" field. Getters and setters forward
 * to or replace these units. The URI is derived lazily from the CommonInfo default and, whenever
 * the session has PPV enabled, rewritten to the season PPV path without any channel check, then
 * cached until setUri. Parcel transfer carries the three units in a fixed order.
 */
package com.vallenex.android.backoffice.tv;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.BaseResponseDataMapper;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.CommonInfoUnit;
import com.vallenex.android.interfaces.NumberedItem;
import com.vallenex.android.interfaces.NumberedItemUnit;
import com.vallenex.android.interfaces.ParentallyRestrictedUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.impl.CommonInfoImpl;
import com.vallenex.android.interfaces.impl.NumberedItemImpl;
import com.vallenex.android.interfaces.impl.ParentallyRestrictedImpl;

import java.util.HashMap;

import org.json.JSONObject;

public class ItvTvSeasonItemObject extends ItvObject implements CommonInfo, NumberedItem, Parcelable {

    private static final String TAG = ItvTvSeasonItemObject.class.getSimpleName();
    /**
     * A single static mapper instance serves every season object; its class is declared as a
     * nested type further down.
     */
    private static final ResponseDataMapper RESP_MAPPER = new ItvTvSeasonItemObjectResponseMapper();

    private ParentallyRestrictedUnit mParental;
    private CommonInfoUnit mCommonInfo;
    private NumberedItemUnit mNumberedItem;

    /**
     * Caches the final, possibly rewritten URI; null forces getUri to derive it again.
     */
    private String mUri;

    @SuppressWarnings("unused")
    public ItvTvSeasonItemObject(ItvJSONParser<?> parser, JSONObject jsonObject) {
        super(parser, jsonObject);
        // All three units read the same jsonObject through RESP_MAPPER.
        mParental = new ParentallyRestrictedImpl(RESP_MAPPER, parser, jsonObject);
        mCommonInfo = new CommonInfoImpl(RESP_MAPPER, parser, jsonObject);
        mNumberedItem = new NumberedItemImpl(RESP_MAPPER, parser, jsonObject);
    }

    @Override
    protected String getUniqueId() {
        // Identity uses the rewritten URI, so it depends on the PPV setting at the first getUri
        // call.
        return getUri();
    }

    /**
     * The read order must match writeToParcel exactly; mUri is not carried and is rebuilt on the
     * next getUri.
     */
    protected ItvTvSeasonItemObject(Parcel in) {
        mParental = in.readParcelable(ParentallyRestrictedImpl.class.getClassLoader());
        mCommonInfo = in.readParcelable(CommonInfoImpl.class.getClassLoader());
        mNumberedItem = in.readParcelable(NumberedItemImpl.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each unit must implement Parcelable, or a unit installed through a setter makes this
        // cast throw ClassCastException.
        dest.writeParcelable((Parcelable) mParental, flags);
        dest.writeParcelable((Parcelable) mCommonInfo, flags);
        dest.writeParcelable((Parcelable) mNumberedItem, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<ItvTvSeasonItemObject> CREATOR = new Parcelable.Creator<ItvTvSeasonItemObject>() {
        @Override
        public ItvTvSeasonItemObject createFromParcel(Parcel in) {
            return new ItvTvSeasonItemObject(in);
        }

        @Override
        public ItvTvSeasonItemObject[] newArray(int size) {
            return new ItvTvSeasonItemObject[size];
        }
    };

    @Override
    public CommonInfoUnit getCommonInfoUnit() {
        return mCommonInfo;
    }

    @Override
    public void setCommonInfo(CommonInfoUnit commonInfo) {
        mCommonInfo = commonInfo;
    }

    @Override
    public int getNumber() {
        return mNumberedItem.getNumber();
    }

    @Override
    public String getNumberAsString(String prefix, int value, boolean asZeroPadded) {
        return mNumberedItem.getNumberAsString(prefix, value, asZeroPadded);
    }

    @Override
    public ImageUsage getDefaultImageUsage() {
        return ImageUsage.BROWSE;
    }

    @Override
    public NumberedItemUnit getNumberedItemUnit() {
        return mNumberedItem;
    }

    @Override
    public void setNumberedItemUnit(NumberedItemUnit numberedItemUnit) {
        mNumberedItem = numberedItemUnit;
    }

    @Override
    public ParentallyRestrictedUnit getParentallyRestrictedUnit() {
        return mParental;
    }

    @Override
    public void setParentallyRestrictedUnit(ParentallyRestrictedUnit parentalUnit) {
        mParental = parentalUnit;
    }

    @Override
    public String getUri() {
        if (mUri == null) {
            String uri = CommonInfo.super.getUri();
            // Only the session PPV flag is checked here. For example,
            // "/api/content/item/season/42" becomes "/api/content/item/season_ppv/42"; a URI
            // without the season path stays as it is.
            if(ItvSession.getInstance().getPpvController().isPpvEnabled()){
                uri = uri.replace("/api/content/item/season/", "/api/content/item/season_ppv/");
            }
            mUri = uri;
        }
        return mUri;
    }

    @Override
    public void setUri(String uri) {
        // Clears the cache so the next getUri rebuilds from the new value and checks the PPV flag
        // again.
        mUri = null;
        CommonInfo.super.setUri(uri);
    }

    /**
     * Protected and static, so the mapping can be reached from subclasses and needs no outer
     * instance.
     */
    protected static class ItvTvSeasonItemObjectResponseMapper extends BaseResponseDataMapper {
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
            // This key appears in the season mapper but not in the episode mapper.
            map.put("CommonInfoUnit.children", new String[] { "children" });
            map.put("NumberedItemUnit.number", new String[] { "number" });
        }
    }

}
