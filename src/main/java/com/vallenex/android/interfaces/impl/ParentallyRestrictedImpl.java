/*
 * Holds an item's object type and its parental data, a rating string and an adult value. It asks
 * the session's parental control whether the item is restricted right now. The type defaults to
 * GENERIC and the rating to an empty string. The constructors let the JSON or the caller supply
 * the type, or copy the rating data from another unit. The rating is parsed only inside
 * isRestricted, so the stored string stays exactly as received.
 */
package com.vallenex.android.interfaces.impl;

import android.os.Parcel;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ParentalControlManager;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.ParentallyRestrictedUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;

import org.json.JSONObject;

public class ParentallyRestrictedImpl implements ParentallyRestrictedUnit {

    public static final Creator<ParentallyRestrictedImpl> CREATOR = new Creator<ParentallyRestrictedImpl>() {
        @Override
        public ParentallyRestrictedImpl createFromParcel(Parcel in) {
            return new ParentallyRestrictedImpl(in);
        }

        @Override
        public ParentallyRestrictedImpl[] newArray(int size) {
            return new ParentallyRestrictedImpl[size];
        }
    };

    /**
     * GENERIC unless a constructor supplies a type; writeToParcel stores its ordinal.
     */
    private ItvObjectType mType = ItvObjectType.GENERIC;
    private String mRating = "";
    private int mAdult;

    public ParentallyRestrictedImpl() {
    }

    public ParentallyRestrictedImpl(final ItvObjectType type) {
        mType = type;
    }

    /**
     * The type comes from "ParentalyRestricted.type"; a missing or unknown one gives GENERIC.
     */
    public ParentallyRestrictedImpl(final ResponseDataMapper mapper, final ItvJSONParser<?> parser, final JSONObject json) {
        // The type is looked up inside the this(...) argument, because the delegating call must
        // come first in the constructor.
        this(ItvObjectType.valueOfOpt(mapper.getString(parser, json, "ParentalyRestricted.type", null)), mapper, parser, json);
    }

    /**
     * Takes type instead of the JSON's type; a null type gives GENERIC.
     */
    public ParentallyRestrictedImpl(final ItvObjectType type, final ResponseDataMapper mapper, final ItvJSONParser<?> parser, final JSONObject json) {
        if (type != null) {
            mType = type;
        }
        // A missing rating gives an empty string and a missing adult value gives 0, so such an
        // item carries no parental data.
        mRating = mapper.getString(parser, json, "ParentalyRestricted.rating_data", "");
        mAdult = mapper.getInt(parser, json, "ParentalyRestricted.adult", 0);
    }

    public ParentallyRestrictedImpl(final ParentallyRestrictedUnit other) {
        // Keeps other's type and copies its rating through the two-argument constructor. A null
        // other passes a null type, which leaves GENERIC.
        this(other != null ? other.getType() : null, other);
    }

    /**
     * Copies other's rating with type instead of other's type. A null other gives an unrated
     * unit.
     */
    public ParentallyRestrictedImpl(final ItvObjectType type, final ParentallyRestrictedUnit other) {
        if (type != null) {
            mType = type;
        }
        if (other != null) {
            mRating = other.getRating();
            mAdult = other.getAdult();
        }
    }

    protected ParentallyRestrictedImpl(final Parcel in) {
        // Decodes the ordinal written by writeToParcel, so the order of the ItvObjectType values
        // must be the same when writing and reading.
        mType = ItvObjectType.values()[in.readInt()];
        mRating = in.readString();
        mAdult = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mType.ordinal());
        dest.writeString(mRating);
        dest.writeInt(mAdult);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public ItvObjectType getType() {
        return mType;
    }

    @Override
    public int getAdult() {
        return mAdult;
    }

    @Override
    public String getRating() {
        return mRating;
    }

    /**
     * Restricted while parental control is locked (the screens show it again once the PIN
     * unlocked it). Without a signed-in profile's parental settings nothing is restricted.
     */
    @Override
    public boolean isRestricted() {
        // The manager is fetched on every call, so the answer follows the current session and lock
        // state, not the state at construction.
        ParentalControlManager parental = ItvSession.getInstance().getParental();
        // Short-circuits: when there is no manager or it is unlocked, the rating is never parsed.
        // Otherwise the manager decides from the parsed rating together with the adult value.
        return parental != null && parental.isLocked()
                && parental.isRestricted(ParentalControlManager.AssetParentalData.parse(mRating), mAdult);
    }

    @Override
    public String toString() {
        return "ParentallyRestrictedImpl{type=" + mType + ", rating=" + mRating + ", adult=" + mAdult + "}";
    }
}
