/*
 * Carries one scheduled TV program, built in one of four ways. The no-argument constructor sets
 * zeros, false flags, null season and series URIs and empty strings. The JSON constructor reads
 * one key per field through a ResponseDataMapper. The copy constructor takes a value from each
 * getter of any TvProgramUnit. The protected constructor rebuilds the program from a Parcel. The
 * start and end are stored as separate values; neither is computed from the other or from the
 * duration. writeToParcel and the Parcel constructor share one fixed field order, and that order
 * must be changed in both places together.
 */
package com.vallenex.android.interfaces.impl;

import android.os.Parcel;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.TvProgramUnit;

import org.json.JSONObject;

/**
 * Schedule data of a program. Times are milliseconds since the epoch, the duration is in seconds.
 */
public class TvProgramImpl implements TvProgramUnit {

    public static final Creator<TvProgramImpl> CREATOR = new Creator<TvProgramImpl>() {
        @Override
        public TvProgramImpl createFromParcel(Parcel in) {
            return new TvProgramImpl(in);
        }

        @Override
        public TvProgramImpl[] newArray(int size) {
            return new TvProgramImpl[size];
        }
    };

    private int mChannelId;
    private long mStartDateTime;
    /**
     * The end is kept as its own value, so it need not equal start plus duration. A missing end
     * key leaves it at 0.
     */
    private long mEndDateTime;
    private int mDuration;
    private boolean mCatchupEnabled;
    private boolean mRestartEnabled;
    private long mExpiresDateTime;
    private boolean mRepeat;
    private boolean mEpisodic;
    /**
     * The two URIs start as null, while the text fields below start as "". A caller must therefore
     * check these two for null.
     */
    private String mSeasonUri;
    private String mSeriesUri;
    private String mOriginalAirDate = "";
    private String mYear = "";
    private String mProgramId = "";
    private String mScheduleType = "";

    /**
     * Gives an empty program: channel 0, times 0, all flags false, null URIs and empty strings.
     */
    public TvProgramImpl() {
    }

    /**
     * Each key is read on its own with its own default. A response that lacks some keys still
     * builds an instance, with 0, false, null or "" in the missing places.
     */
    public TvProgramImpl(final ResponseDataMapper mapper, final ItvJSONParser<?> parser, final JSONObject json) {
        mChannelId = mapper.getInt(parser, json, "TvProgramUnit.channel_id", 0);
        // The times are read as long, because epoch milliseconds do not fit in an int.
        mStartDateTime = mapper.getLong(parser, json, "TvProgramUnit.start_date_time", 0);
        mEndDateTime = mapper.getLong(parser, json, "TvProgramUnit.end_date_time", 0);
        mDuration = mapper.getInt(parser, json, "TvProgramUnit.duration", 0);
        mCatchupEnabled = mapper.getBoolean(parser, json, "TvProgramUnit.catchup_enabled", false);
        mRestartEnabled = mapper.getBoolean(parser, json, "TvProgramUnit.restart_enabled", false);
        mExpiresDateTime = mapper.getLong(parser, json, "TvProgramUnit.expires_date_time", 0);
        mRepeat = mapper.getBoolean(parser, json, "TvProgramUnit.repeat", false);
        mEpisodic = mapper.getBoolean(parser, json, "TvProgramUnit.episodic", false);
        mSeasonUri = mapper.getString(parser, json, "TvProgramUnit.season_uri", null);
        mSeriesUri = mapper.getString(parser, json, "TvProgramUnit.series_uri", null);
        mOriginalAirDate = mapper.getString(parser, json, "TvProgramUnit.original_air_date", "");
        mYear = mapper.getString(parser, json, "TvProgramUnit.year", "");
        mProgramId = mapper.getString(parser, json, "TvProgramUnit.program_id", "");
        mScheduleType = mapper.getString(parser, json, "TvProgramUnit.schedule_type", "");
    }

    /**
     * The copy goes through the interface getters, so it works from any TvProgramUnit. A null
     * source leaves the defaults of the no-argument constructor.
     */
    public TvProgramImpl(final TvProgramUnit other) {
        if (other != null) {
            mChannelId = other.getChannelId();
            mStartDateTime = other.getStartDateTime();
            mEndDateTime = other.getEndDateTime();
            mDuration = other.getDuration();
            mCatchupEnabled = other.isCatchupEnabled();
            mRestartEnabled = other.isRestartEnabled();
            mExpiresDateTime = other.getExpiresDateTime();
            mRepeat = other.isRepeat();
            mEpisodic = other.isEpisodic();
            mSeasonUri = other.getSeasonUri();
            mSeriesUri = other.getSeriesUri();
            mOriginalAirDate = other.getOriginalAirDate();
            mYear = other.getYear();
            mProgramId = other.getProgramId();
            mScheduleType = other.getScheduleType();
        }
    }

    /**
     * The reads mirror writeToParcel exactly: int, long, long, int, byte, byte, long, byte, byte,
     * then six strings. Reordering one side only would mix up every later field.
     */
    protected TvProgramImpl(final Parcel in) {
        mChannelId = in.readInt();
        mStartDateTime = in.readLong();
        mEndDateTime = in.readLong();
        mDuration = in.readInt();
        // Each boolean is one byte, and any nonzero byte means true.
        mCatchupEnabled = in.readByte() != 0;
        mRestartEnabled = in.readByte() != 0;
        mExpiresDateTime = in.readLong();
        mRepeat = in.readByte() != 0;
        mEpisodic = in.readByte() != 0;
        mSeasonUri = in.readString();
        mSeriesUri = in.readString();
        mOriginalAirDate = in.readString();
        mYear = in.readString();
        mProgramId = in.readString();
        mScheduleType = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mChannelId);
        dest.writeLong(mStartDateTime);
        dest.writeLong(mEndDateTime);
        dest.writeInt(mDuration);
        dest.writeByte((byte) (mCatchupEnabled ? 1 : 0));
        dest.writeByte((byte) (mRestartEnabled ? 1 : 0));
        dest.writeLong(mExpiresDateTime);
        dest.writeByte((byte) (mRepeat ? 1 : 0));
        dest.writeByte((byte) (mEpisodic ? 1 : 0));
        // The strings go last in the same order the Parcel constructor reads them. Parcel keeps
        // null strings, so the URIs may be null here.
        dest.writeString(mSeasonUri);
        dest.writeString(mSeriesUri);
        dest.writeString(mOriginalAirDate);
        dest.writeString(mYear);
        dest.writeString(mProgramId);
        dest.writeString(mScheduleType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int getChannelId() {
        return mChannelId;
    }

    @Override
    public long getStartDateTime() {
        return mStartDateTime;
    }

    @Override
    public long getEndDateTime() {
        return mEndDateTime;
    }

    @Override
    public int getDuration() {
        return mDuration;
    }

    @Override
    public boolean isCatchupEnabled() {
        return mCatchupEnabled;
    }

    @Override
    public boolean isRestartEnabled() {
        return mRestartEnabled;
    }

    @Override
    public long getExpiresDateTime() {
        return mExpiresDateTime;
    }

    @Override
    public boolean isRepeat() {
        return mRepeat;
    }

    @Override
    public boolean isEpisodic() {
        return mEpisodic;
    }

    @Override
    public String getSeasonUri() {
        return mSeasonUri;
    }

    @Override
    public String getSeriesUri() {
        return mSeriesUri;
    }

    @Override
    public String getOriginalAirDate() {
        return mOriginalAirDate;
    }

    @Override
    public String getYear() {
        return mYear;
    }

    @Override
    public String getProgramId() {
        return mProgramId;
    }

    @Override
    public String getScheduleType() {
        return mScheduleType;
    }

    @Override
    public String toString() {
        // Only the channel and the two times are printed; the other fields do not appear.
        return "TvProgramImpl{channelId=" + mChannelId + ", start=" + mStartDateTime + ", end=" + mEndDateTime + "}";
    }
}
