/*
 * A minimal CommonInfo that holds a common-info unit, a parental unit and an external source type.
 * Its defaults are empty units and BACKOFFICE. AbsDataManager.get builds one with only a uri set
 * to ask the server for the full item. Both this class and its nested Image write enums to Parcels
 * as ordinals, so the reading code must have the same constant order as the writing code.
 */
package com.vallenex.android;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.CommonInfoUnit;
import com.vallenex.android.interfaces.ParentallyRestrictedUnit;
import com.vallenex.android.interfaces.impl.CommonInfoImpl;
import com.vallenex.android.interfaces.impl.ParentallyRestrictedImpl;

/**
 * A content object known by its address only, such as a season or metadata link, to be fetched
 * in full later.
 */
public class ItvCommonObject implements CommonInfo {

    /**
     * When set, schedule entries that ended count as playable whatever their resources say.
     */
    public static boolean isPlaybackDisabled = false;

    public static final Creator<ItvCommonObject> CREATOR = new Creator<ItvCommonObject>() {
        @Override
        public ItvCommonObject createFromParcel(Parcel in) {
            return new ItvCommonObject(in);
        }

        @Override
        public ItvCommonObject[] newArray(int size) {
            return new ItvCommonObject[size];
        }
    };

    /**
     * Defaults keep every getter non-null for a new object, until a setter or the Parcel
     * constructor replaces a unit.
     */
    private CommonInfoUnit mCommonInfo = new CommonInfoImpl();
    private ParentallyRestrictedUnit mParental = new ParentallyRestrictedImpl();
    private ExternalSourceType mExternalSourceType = ExternalSourceType.BACKOFFICE;

    public ItvCommonObject() {
    }

    /**
     * Reads in writeToParcel's order. The int is used as an index into
     * ExternalSourceType.values(), so a value out of range throws ArrayIndexOutOfBoundsException.
     */
    protected ItvCommonObject(final Parcel in) {
        mCommonInfo = in.readParcelable(CommonInfoImpl.class.getClassLoader());
        mParental = in.readParcelable(ParentallyRestrictedImpl.class.getClassLoader());
        mExternalSourceType = ExternalSourceType.values()[in.readInt()];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mCommonInfo, flags);
        dest.writeParcelable(mParental, flags);
        dest.writeInt(mExternalSourceType.ordinal());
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
        // DETAILS, whereas AppLibraryItem uses BROWSE.
        return ImageUsage.DETAILS;
    }

    @Override
    public ExternalSourceType getExternalSourceType() {
        return mExternalSourceType;
    }

    /**
     * The only way to change the source from BACKOFFICE apart from the Parcel constructor.
     */
    public void setExternalSourceType(ExternalSourceType externalSourceType) {
        mExternalSourceType = externalSourceType;
    }

    /**
     * An image of a content object and what it is for.
     */
    public static class Image implements Parcelable {

        public static final Creator<Image> CREATOR = new Creator<Image>() {
            @Override
            public Image createFromParcel(Parcel in) {
                // Reads the usage before the url, matching writeToParcel. The usage is an ordinal
                // into ImageUsage.values().
                return new Image(ImageUsage.values()[in.readInt()], in.readString());
            }

            @Override
            public Image[] newArray(int size) {
                return new Image[size];
            }
        };

        /**
         * Both fields are final, so an Image never changes after it is built.
         */
        private final ImageUsage mUsage;
        private final String mUrl;

        public Image(final ImageUsage usage, final String url) {
            mUsage = usage;
            mUrl = url;
        }

        public ImageUsage getUsage() {
            return mUsage;
        }

        public String getUrl() {
            return mUrl;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(mUsage.ordinal());
            dest.writeString(mUrl);
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }
}
