/*
 * Keeps two references of a TV asset, a season URI and an episode metadata id, and turns each on
 * request into a new ItvCommonObject that carries only a URI. Both values default to null so that
 * the getters can return null when a reference is absent or empty. A copy takes both values only
 * from another TvAssetImpl. The Parcel form is the two strings in order.
 */
package com.vallenex.android.interfaces.impl;

import android.os.Parcel;
import android.text.TextUtils;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.TvAssetUnit;

import org.json.JSONObject;

/**
 * Links of a TV program: its season's URI and the id of its episode metadata.
 */
public class TvAssetImpl implements TvAssetUnit {

    public static final Creator<TvAssetImpl> CREATOR = new Creator<TvAssetImpl>() {
        @Override
        public TvAssetImpl createFromParcel(Parcel in) {
            return new TvAssetImpl(in);
        }

        @Override
        public TvAssetImpl[] newArray(int size) {
            return new TvAssetImpl[size];
        }
    };

    private String mSeasonUri;
    private String mMetadataId;

    public TvAssetImpl(final ResponseDataMapper mapper, final ItvJSONParser<?> parser, final JSONObject json) {
        // A null default, not "", leaves a missing key distinguishable, although getSeasonObject
        // treats null and "" alike.
        mSeasonUri = mapper.getString(parser, json, "TvAssetUnit.season_uri", null);
        mMetadataId = mapper.getString(parser, json, "TvAssetUnit.metadata_id", null);
    }

    public TvAssetImpl(final TvAssetUnit other) {
        // The interface offers no getters for these values, so only this class can be copied from.
        // Any other TvAssetUnit, or null, leaves both fields null.
        if (other instanceof TvAssetImpl) {
            mSeasonUri = ((TvAssetImpl) other).mSeasonUri;
            mMetadataId = ((TvAssetImpl) other).mMetadataId;
        }
    }

    protected TvAssetImpl(final Parcel in) {
        mSeasonUri = in.readString();
        mMetadataId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel string writes keep null, so an absent reference is still absent after a round
        // trip.
        dest.writeString(mSeasonUri);
        dest.writeString(mMetadataId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public CommonInfo getSeasonObject() {
        // TextUtils.isEmpty is true for both null and "", so neither produces a season object.
        if (TextUtils.isEmpty(mSeasonUri)) {
            return null;
        }
        ItvCommonObject season = new ItvCommonObject();
        season.setUri(mSeasonUri);
        return season;
    }

    /**
     * Addressed through the live-episode URL of the content server.
     */
    @Override
    public CommonInfo getMetadataObject() {
        // As with the season, a null or empty id yields null rather than an object with a dangling
        // URI.
        if (TextUtils.isEmpty(mMetadataId)) {
            return null;
        }
        ItvCommonObject metadata = new ItvCommonObject();
        // The URI is the live-episode base URL, a slash and the id. For id "42", it is
        // LIVE_EPISODE_GET_URL + "/42".
        metadata.setUri(ItvEdgeManager.LIVE_EPISODE_GET_URL + "/" + mMetadataId);
        return metadata;
    }

    @Override
    public String toString() {
        return "TvAssetImpl{seasonUri=" + mSeasonUri + ", metadataId=" + mMetadataId + "}";
    }
}
