/*
 * Holds an offer to buy a package, built from the server's JSON. The parental rating and the
 * common info (uri, images, title, description) are handled by two units that share one key
 * mapper, while the buy flag and the price string are read directly. The item is passed between
 * Android components as a Parcelable, so the Parcel constructor must read fields in the same order
 * that writeToParcel writes them.
 */
package com.vallenex.android;

import android.os.Parcel;

import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.CommonInfoUnit;
import com.vallenex.android.interfaces.ParentallyRestrictedUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.impl.CommonInfoImpl;
import com.vallenex.android.interfaces.impl.ParentallyRestrictedImpl;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * An offer to buy a package of content: "title", "description", "images", "enableBuy" (whether
 * it can be bought here) and "price".
 */
public class PurchasePageItem extends ItvObject implements CommonInfo {

    /**
     * Maps each unit field to the JSON keys it is read from; the images field lists two keys,
     * "images" and "image".
     */
    private static final ResponseDataMapper RESP_MAPPER = new BaseResponseDataMapper() {
        @Override
        public void initResponseMap(HashMap<String, String[]> map) {
            map.put("ParentalyRestricted.rating_data", new String[] { "parentalLevel" });
            map.put("CommonInfoUnit.uri", new String[] { "uri" });
            map.put("CommonInfoUnit.images", new String[] { "images", "image" });
            map.put("CommonInfoUnit.title", new String[] { "title" });
            map.put("CommonInfoUnit.description", new String[] { "description" });
        }
    };

    /**
     * Android uses this to rebuild items from a Parcel through the protected Parcel constructor.
     */
    public static final Creator<PurchasePageItem> CREATOR = new Creator<PurchasePageItem>() {
        @Override
        public PurchasePageItem createFromParcel(Parcel in) {
            return new PurchasePageItem(in);
        }

        @Override
        public PurchasePageItem[] newArray(int size) {
            return new PurchasePageItem[size];
        }
    };

    private ParentallyRestrictedUnit mParental;
    private CommonInfoUnit mCommonInfo;
    private final boolean mEnableBuy;
    private final String mPrice;

    /**
     * The parser and the JSON go to the ItvObject constructor first, and both units then read from
     * the same JSON. A missing "enableBuy" gives false, and a missing "price" gives an empty
     * string.
     */
    public PurchasePageItem(final ItvJSONParser<?> parser, final JSONObject json) {
        super(parser, json);
        mParental = new ParentallyRestrictedImpl(ItvObjectType.PURCHASE_PAGE_ITEM, RESP_MAPPER, parser, json);
        mCommonInfo = new CommonInfoImpl(RESP_MAPPER, parser, json);
        mEnableBuy = json.optBoolean("enableBuy");
        mPrice = json.optString("price");
    }

    /**
     * Reads the parental unit, the common info, the buy byte and the price, in the order
     * writeToParcel writes them. If either side's order changes, every later field is misread.
     */
    protected PurchasePageItem(final Parcel in) {
        mParental = in.readParcelable(ParentallyRestrictedImpl.class.getClassLoader());
        mCommonInfo = in.readParcelable(CommonInfoImpl.class.getClassLoader());
        mEnableBuy = in.readByte() != 0;
        mPrice = in.readString();
    }

    public boolean isEnableBuy() {
        return mEnableBuy;
    }

    /**
     * Whether the price is a number above zero.
     */
    public boolean isPurchasePriceValid() {
        // "9.99" gives true. "0" gives false, and so does an absent or non-numeric price, because
        // parsing it throws NumberFormatException.
        try {
            return Double.parseDouble(mPrice) > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    protected String getUniqueId() {
        return getUri();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mParental, flags);
        dest.writeParcelable(mCommonInfo, flags);
        // The boolean is stored as a byte, 1 or 0, and read back as true when nonzero.
        dest.writeByte((byte) (mEnableBuy ? 1 : 0));
        dest.writeString(mPrice);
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
