/*
 * Holds a series URI and a download permission for a video-on-demand asset. Whether the asset is
 * episodic is not stored but worked out from the URI. The values come from JSON, from a copy of
 * another VodAssetUnit, or from a Parcel, in the order string then byte.
 */
package com.vallenex.android.interfaces.impl;

import android.os.Parcel;
import android.text.TextUtils;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.VodAssetUnit;

import org.json.JSONObject;

public class VodAssetImpl implements VodAssetUnit {

    public static final Creator<VodAssetImpl> CREATOR = new Creator<VodAssetImpl>() {
        @Override
        public VodAssetImpl createFromParcel(Parcel in) {
            return new VodAssetImpl(in);
        }

        @Override
        public VodAssetImpl[] newArray(int size) {
            return new VodAssetImpl[size];
        }
    };

    private String mSeriesUri;
    private boolean mDownloadAllowed;

    public VodAssetImpl(final ResponseDataMapper mapper, final ItvJSONParser<?> parser, final JSONObject json) {
        // The null default makes isEpisodic false when the key is missing.
        mSeriesUri = mapper.getString(parser, json, "VodAssetUnit.series_uri", null);
        mDownloadAllowed = mapper.getBoolean(parser, json, "VodAssetUnit.download_allowed", false);
    }

    public VodAssetImpl(final VodAssetUnit other) {
        // A null source leaves a null URI and no download permission.
        if (other != null) {
            mSeriesUri = other.getSeriesUri();
            mDownloadAllowed = other.isDownloadAllowed();
        }
    }

    protected VodAssetImpl(final Parcel in) {
        mSeriesUri = in.readString();
        // Any nonzero byte restores true.
        mDownloadAllowed = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mSeriesUri);
        dest.writeByte((byte) (mDownloadAllowed ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * An asset with a series URI is an episode.
     */
    @Override
    public boolean isEpisodic() {
        // Both null and "" count as not episodic.
        return !TextUtils.isEmpty(mSeriesUri);
    }

    @Override
    public boolean isDownloadAllowed() {
        return mDownloadAllowed;
    }

    @Override
    public String getSeriesUri() {
        return mSeriesUri;
    }
}
