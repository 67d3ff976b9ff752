/*
 * Wraps one provider id, taken from a JSON key, copied from another TvnProviderUnit, or carried
 * through a Parcel as a single string. The field starts as "", so copying from null leaves an
 * empty id.
 */
package com.vallenex.android.interfaces.impl;

import android.os.Parcel;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.TvnProviderUnit;

import org.json.JSONObject;

public class TvnProviderImpl implements TvnProviderUnit {

    public static final Creator<TvnProviderImpl> CREATOR = new Creator<TvnProviderImpl>() {
        @Override
        public TvnProviderImpl createFromParcel(Parcel in) {
            return new TvnProviderImpl(in);
        }

        @Override
        public TvnProviderImpl[] newArray(int size) {
            return new TvnProviderImpl[size];
        }
    };

    private String mTvnProviderId = "";

    public TvnProviderImpl(final ResponseDataMapper mapper, final ItvJSONParser<?> parser, final JSONObject json) {
        // "" is the default handed to the mapper for a missing key.
        mTvnProviderId = mapper.getString(parser, json, "TvnProviderUnit.tvn_provider_id", "");
    }

    public TvnProviderImpl(final TvnProviderUnit other) {
        // A null source keeps the "" the field started with.
        if (other != null) {
            mTvnProviderId = other.getTvnProviderId();
        }
    }

    protected TvnProviderImpl(final Parcel in) {
        // The Parcel form is just this one string, matching writeToParcel.
        mTvnProviderId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mTvnProviderId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String getTvnProviderId() {
        return mTvnProviderId;
    }
}
