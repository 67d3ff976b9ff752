/*
 * Holds a program's genres as one joined display string, built from a list, copied from another
 * GenreUnit, or read from a Parcel.
 */
package com.vallenex.android.interfaces.impl;

import android.os.Parcel;
import android.text.TextUtils;

import com.vallenex.android.interfaces.GenreUnit;

import java.util.List;

public class GenreImpl implements GenreUnit {

    public static final Creator<GenreImpl> CREATOR = new Creator<GenreImpl>() {
        @Override
        public GenreImpl createFromParcel(Parcel in) {
            return new GenreImpl(in);
        }

        @Override
        public GenreImpl[] newArray(int size) {
            return new GenreImpl[size];
        }
    };

    private String mGenre = "";

    public GenreImpl() {
    }

    public GenreImpl(final List<String> genres) {
        // Joins with ", ", so ["Drama", "Comedy"] gives "Drama, Comedy" and an empty list gives an
        // empty string.
        mGenre = TextUtils.join(", ", genres);
    }

    public GenreImpl(final GenreUnit other) {
        // A null other leaves the empty genre string.
        if (other != null) {
            mGenre = other.getGenre();
        }
    }

    protected GenreImpl(final Parcel in) {
        mGenre = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mGenre);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String getGenre() {
        return mGenre;
    }

    @Override
    public String toString() {
        return "GenreImpl{" + mGenre + "}";
    }
}
