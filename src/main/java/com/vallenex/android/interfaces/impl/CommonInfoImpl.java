/*
 * Stores the fields every content object shares and carries them across a Parcel. A unit is filled
 * in one of three ways: from server JSON through a ResponseDataMapper, which looks each field up
 * by its "CommonInfoUnit.field" name; by copying another CommonInfoUnit; or from a Parcel that
 * writeToParcel wrote, field for field in the same order. Only the uri and title can be changed
 * afterwards, and the image list is handed out live.
 */
package com.vallenex.android.interfaces.impl;

import android.os.Parcel;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.interfaces.CommonInfoUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.utils.ItvLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommonInfoImpl implements CommonInfoUnit {

    private static final String TAG = "CommonInfoImpl";

    /**
     * Lets Android rebuild a unit from a Parcel through the protected Parcel constructor.
     */
    public static final Creator<CommonInfoImpl> CREATOR = new Creator<CommonInfoImpl>() {
        @Override
        public CommonInfoImpl createFromParcel(Parcel in) {
            return new CommonInfoImpl(in);
        }

        @Override
        public CommonInfoImpl[] newArray(int size) {
            return new CommonInfoImpl[size];
        }
    };

    /**
     * Stays null when the JSON has no uri or the no-argument constructor is used, unlike the other
     * strings, which start as "".
     */
    private String mUri;
    private String mTitle = "";
    private String mDescription = "";
    private String mThumbnail = "";
    private ArrayList<ItvCommonObject.Image> mImages = new ArrayList<>();
    private String mContentId = "";
    private String mAnalyticsSubObjectId = "";
    private boolean mTechnicallyPlayable;

    public CommonInfoImpl() {
    }

    /**
     * Images come from the "CommonInfoUnit.images" array; an entry whose usage is not an
     * ImageUsage is skipped.
     */
    public CommonInfoImpl(final ResponseDataMapper mapper, final ItvJSONParser<?> parser, final JSONObject json) {
        mUri = mapper.getString(parser, json, "CommonInfoUnit.uri", null);
        mTitle = mapper.getString(parser, json, "CommonInfoUnit.title", "");
        mDescription = mapper.getString(parser, json, "CommonInfoUnit.description", "");
        mThumbnail = mapper.getString(parser, json, "CommonInfoUnit.thumbnail", "");
        mContentId = mapper.getString(parser, json, "CommonInfoUnit.content_id", "");
        mAnalyticsSubObjectId = mapper.getString(parser, json, "CommonInfoUnit.analytics_sub_object_id", "");
        mTechnicallyPlayable = mapper.getBoolean(parser, json, "CommonInfoUnit.technically_playable", false);

        // A missing array leaves the image list empty; kept entries stay in the array's order.
        JSONArray images = mapper.getJSONArray(parser, json, "CommonInfoUnit.images");
        if (images != null) {
            for (int i = 0; i < images.length(); ++i) {
                JSONObject image = images.optJSONObject(i);
                // optJSONObject gives null for an entry that is not an object, so that entry is
                // skipped.
                if (image == null) {
                    continue;
                }
                // ImageUsage.valueOf matches the usage exactly, case included; a missing or
                // unknown usage throws, and only that entry is logged and dropped.
                try {
                    mImages.add(new ItvCommonObject.Image(ImageUsage.valueOf(image.optString("usage")), image.optString("url")));
                } catch (IllegalArgumentException e) {
                    ItvLog.w(TAG, "skipping image with usage " + image.optString("usage"));
                }
            }
        }
    }

    /**
     * Copies other's values; a null other gives an empty unit.
     */
    public CommonInfoImpl(final CommonInfoUnit other) {
        // The image list is copied, so adding to or removing from one unit's list leaves the
        // other's alone, while the Image objects themselves are shared; other.getImages() must not
        // be null.
        if (other != null) {
            mUri = other.getUri();
            mTitle = other.getTitle();
            mDescription = other.getDescription();
            mThumbnail = other.getThumbnail();
            mImages = new ArrayList<>(other.getImages());
            mContentId = other.getContentId();
            mAnalyticsSubObjectId = other.getAnalyticsSubObjectId();
            mTechnicallyPlayable = other.isTechnicallyPlayable();
        }
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; adding a field means adding
     * it at the same position in both.
     */
    protected CommonInfoImpl(final Parcel in) {
        mUri = in.readString();
        mTitle = in.readString();
        mDescription = in.readString();
        mThumbnail = in.readString();
        mImages = in.createTypedArrayList(ItvCommonObject.Image.CREATOR);
        mContentId = in.readString();
        mAnalyticsSubObjectId = in.readString();
        // The flag travels as one byte, 1 for true and 0 for false.
        mTechnicallyPlayable = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mUri);
        dest.writeString(mTitle);
        dest.writeString(mDescription);
        dest.writeString(mThumbnail);
        dest.writeTypedList(mImages);
        dest.writeString(mContentId);
        dest.writeString(mAnalyticsSubObjectId);
        dest.writeByte((byte) (mTechnicallyPlayable ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String getUri() {
        return mUri;
    }

    @Override
    public void setUri(String uri) {
        mUri = uri;
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    public void setTitle(String title) {
        mTitle = title;
    }

    @Override
    public String getDescription() {
        return mDescription;
    }

    @Override
    public String getThumbnail() {
        return mThumbnail;
    }

    /**
     * Returns the live list, not a copy: changes a caller makes show up in this unit and in what
     * writeToParcel writes.
     */
    @Override
    public List<ItvCommonObject.Image> getImages() {
        return mImages;
    }

    @Override
    public String getContentId() {
        return mContentId;
    }

    @Override
    public String getAnalyticsSubObjectId() {
        return mAnalyticsSubObjectId;
    }

    @Override
    public boolean isTechnicallyPlayable() {
        return mTechnicallyPlayable;
    }

    @Override
    public String toString() {
        // Shows only the uri, title and content id; the other fields are left out.
        return "CommonInfoImpl{uri=" + mUri + ", title=" + mTitle + ", contentId=" + mContentId + "}";
    }
}
