/*
 * Holds a program's episode title, season number and episode number. Values come from the JSON
 * through "Episodic." mapper keys, from another EpisodicUnit, or from a Parcel. Missing JSON
 * values default to an empty title and zero numbers, the same values the no-argument constructor
 * leaves.
 */
package com.vallenex.android.interfaces.impl;

import android.os.Parcel;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.interfaces.EpisodicUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;

import org.json.JSONObject;

public class EpisodicImpl implements EpisodicUnit {

    public static final Creator<EpisodicImpl> CREATOR = new Creator<EpisodicImpl>() {
        @Override
        public EpisodicImpl createFromParcel(Parcel in) {
            return new EpisodicImpl(in);
        }

        @Override
        public EpisodicImpl[] newArray(int size) {
            return new EpisodicImpl[size];
        }
    };

    /**
     * Starts empty rather than null, so a unit built without data still returns a string.
     */
    private String mEpisodeTitle = "";
    private int mSeasonNumber;
    private int mEpisodeNumber;

    public EpisodicImpl() {
    }

    public EpisodicImpl(final ResponseDataMapper mapper, final ItvJSONParser<?> parser, final JSONObject json) {
        // The mapper resolves each key against the JSON; the last argument is the value used when
        // the key is absent.
        mEpisodeTitle = mapper.getString(parser, json, "Episodic.episode_title", "");
        mSeasonNumber = mapper.getInt(parser, json, "Episodic.season_number", 0);
        mEpisodeNumber = mapper.getInt(parser, json, "Episodic.episode_number", 0);
    }

    public EpisodicImpl(final EpisodicUnit other) {
        // A null other keeps the defaults: an empty title, season 0 and episode 0.
        if (other != null) {
            mEpisodeTitle = other.getEpisodeTitle();
            mSeasonNumber = other.getSeasonNumber();
            mEpisodeNumber = other.getEpisodeNumber();
        }
    }

    protected EpisodicImpl(final Parcel in) {
        // Read order must match writeToParcel: title, then season, then episode.
        mEpisodeTitle = in.readString();
        mSeasonNumber = in.readInt();
        mEpisodeNumber = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mEpisodeTitle);
        dest.writeInt(mSeasonNumber);
        dest.writeInt(mEpisodeNumber);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String getEpisodeTitle() {
        return mEpisodeTitle;
    }

    @Override
    public int getSeasonNumber() {
        return mSeasonNumber;
    }

    @Override
    public int getEpisodeNumber() {
        return mEpisodeNumber;
    }

    @Override
    public String toString() {
        return "EpisodicImpl{season=" + mSeasonNumber + ", episode=" + mEpisodeNumber + ", title=" + mEpisodeTitle + "}";
    }
}
