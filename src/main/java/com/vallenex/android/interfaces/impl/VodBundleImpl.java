/*
 * Holds the Playable through which a bundle plays; callers supply it through setPlayable. In the
 * Parcel the Playable is nested as a Parcelable, so its concrete type comes back with it, and null
 * round-trips as null.
 */
package com.vallenex.android.interfaces.impl;

import android.os.Parcel;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.VodBundleUnit;

import org.json.JSONObject;

/**
 * Holds the playable a bundle is played through; the JSON gives none, so it starts null.
 */
public class VodBundleImpl implements VodBundleUnit {

    public static final Creator<VodBundleImpl> CREATOR = new Creator<VodBundleImpl>() {
        @Override
        public VodBundleImpl createFromParcel(Parcel in) {
            return new VodBundleImpl(in);
        }

        @Override
        public VodBundleImpl[] newArray(int size) {
            return new VodBundleImpl[size];
        }
    };

    private Playable mPlayable;

    public VodBundleImpl(final ResponseDataMapper mapper, final ItvJSONParser<?> parser, final JSONObject json) {
    }

    protected VodBundleImpl(final Parcel in) {
        // readParcelable finds the concrete Playable class through this class's class loader,
        // because the type was written along with the object.
        mPlayable = in.readParcelable(VodBundleImpl.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The flags are passed on unchanged to the nested Playable's own writeToParcel.
        dest.writeParcelable(mPlayable, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public Playable getPlayable() {
        return mPlayable;
    }

    @Override
    public void setPlayable(Playable playable) {
        // Replaces any earlier Playable. Passing null clears it, and a null is also written and
        // read back as null in the Parcel.
        mPlayable = playable;
    }
}
