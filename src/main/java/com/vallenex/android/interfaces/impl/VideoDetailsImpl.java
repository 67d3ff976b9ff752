/*
 * Holds video details: the year as text, a duration, HD and closed-caption flags, and a trailer
 * URI. The details are filled from JSON keys with "", 0 or false as defaults, copied from any
 * VideoDetailsUnit through its getters, or carried through a Parcel. In the Parcel the order is
 * string, int, byte, byte, string, the same in both directions.
 */
package com.vallenex.android.interfaces.impl;

import android.os.Parcel;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.VideoDetailsUnit;

import org.json.JSONObject;

public class VideoDetailsImpl implements VideoDetailsUnit {

    public static final Creator<VideoDetailsImpl> CREATOR = new Creator<VideoDetailsImpl>() {
        @Override
        public VideoDetailsImpl createFromParcel(Parcel in) {
            return new VideoDetailsImpl(in);
        }

        @Override
        public VideoDetailsImpl[] newArray(int size) {
            return new VideoDetailsImpl[size];
        }
    };

    /**
     * The year is kept as a string, not a number, so a missing key gives "" rather than 0.
     */
    private String mYear = "";
    private int mDuration;
    private boolean mHd;
    private boolean mCC;
    private String mTrailerUri = "";

    public VideoDetailsImpl(final ResponseDataMapper mapper, final ItvJSONParser<?> parser, final JSONObject json) {
        mYear = mapper.getString(parser, json, "VideoDetailsUnit.year", "");
        mDuration = mapper.getInt(parser, json, "VideoDetailsUnit.duration", 0);
        // Both flags default to false when the mapper is given no value for them.
        mHd = mapper.getBoolean(parser, json, "VideoDetailsUnit.hd", false);
        mCC = mapper.getBoolean(parser, json, "VideoDetailsUnit.cc", false);
        mTrailerUri = mapper.getString(parser, json, "VideoDetailsUnit.trailer_uri", "");
    }

    public VideoDetailsImpl(final VideoDetailsUnit other) {
        // A null source leaves the defaults: "" strings, duration 0 and both flags false.
        if (other != null) {
            mYear = other.getYear();
            mDuration = other.getDuration();
            mHd = other.isHd();
            mCC = other.isCC();
            mTrailerUri = other.getTrailerUri();
        }
    }

    /**
     * The read order must stay equal to writeToParcel's, or the fields after the first mismatch
     * get the wrong bytes.
     */
    protected VideoDetailsImpl(final Parcel in) {
        mYear = in.readString();
        mDuration = in.readInt();
        // Each flag is one byte, and nonzero means true.
        mHd = in.readByte() != 0;
        mCC = in.readByte() != 0;
        mTrailerUri = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mYear);
        dest.writeInt(mDuration);
        dest.writeByte((byte) (mHd ? 1 : 0));
        dest.writeByte((byte) (mCC ? 1 : 0));
        dest.writeString(mTrailerUri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String getYear() {
        return mYear;
    }

    @Override
    public int getDuration() {
        return mDuration;
    }

    @Override
    public boolean isHd() {
        return mHd;
    }

    @Override
    public boolean isCC() {
        return mCC;
    }

    @Override
    public String getTrailerUri() {
        return mTrailerUri;
    }
}
