/*
 * Holds the purchase state of one playable: its id, whether it is bought, and a price that only
 * isFree reads. The state is filled from a JSON response through a ResponseDataMapper, copied from
 * another PurchasableUnit, or rebuilt from a Parcel through CREATOR. No getter exposes the price,
 * so a copy keeps it only when the source is itself a PurchasableImpl. writeToParcel and the
 * Parcel constructor must handle the fields in the same order (string, byte, double), or every
 * later read is shifted.
 */
package com.vallenex.android.interfaces.impl;

import android.os.Parcel;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.interfaces.PurchasableUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;

import org.json.JSONObject;

public class PurchasableImpl implements PurchasableUnit {

    /**
     * Android uses this to rebuild instances from a Parcel; it hands each parcel to the protected
     * constructor, which reads the fields in writeToParcel's order.
     */
    public static final Creator<PurchasableImpl> CREATOR = new Creator<PurchasableImpl>() {
        @Override
        public PurchasableImpl createFromParcel(Parcel in) {
            return new PurchasableImpl(in);
        }

        @Override
        public PurchasableImpl[] newArray(int size) {
            return new PurchasableImpl[size];
        }
    };

    private String mPlayableId = "";
    private boolean mPurchased;
    private double mPrice;

    /**
     * Purchased when "PurchasableUnit.purchased" or "PurchasableUnit.purchased_browse" says so.
     * A price that is missing or not a number counts as 0.
     */
    public PurchasableImpl(final ResponseDataMapper mapper, final ItvJSONParser<?> parser, final JSONObject json) {
        mPlayableId = mapper.getString(parser, json, "PurchasableUnit.playable_id", "");
        // Either flag is enough. Because of the short-circuit, the browse flag is only looked up
        // when the first flag is false.
        mPurchased = mapper.getBoolean(parser, json, "PurchasableUnit.purchased", false)
                || mapper.getBoolean(parser, json, "PurchasableUnit.purchased_browse", false);
        try {
            // The mapper is asked for a string with "0" as its default, and that string is then
            // parsed. For example, "4.99" gives 4.99, which isFree reports as not free.
            mPrice = Double.parseDouble(mapper.getString(parser, json, "PurchasableUnit.price", "0"));
        } catch (NumberFormatException e) {
            mPrice = 0;
        }
    }

    public PurchasableImpl(final PurchasableUnit other) {
        // With a null source, the fields keep their defaults: an empty id, not purchased and price
        // 0.
        if (other != null) {
            mPlayableId = other.getPlayableId();
            mPurchased = other.isPurchased();
            // The PurchasableUnit interface has no price getter, so any other implementation
            // copies as price 0, and isFree then returns true for it.
            mPrice = other instanceof PurchasableImpl ? ((PurchasableImpl) other).mPrice : 0;
        }
    }

    protected PurchasableImpl(final Parcel in) {
        mPlayableId = in.readString();
        // The boolean travels as one byte, and any nonzero byte reads back as true.
        mPurchased = in.readByte() != 0;
        mPrice = in.readDouble();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mPlayableId);
        dest.writeByte((byte) (mPurchased ? 1 : 0));
        dest.writeDouble(mPrice);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String getPlayableId() {
        return mPlayableId;
    }

    @Override
    public boolean isPurchased() {
        return mPurchased;
    }

    @Override
    public boolean isFree() {
        // Negative prices count as free too, so -1 and 0 both return true.
        return mPrice <= 0;
    }
}
