/*
 * Describes one recording: its URI, schedule and series ids, extra status text, start, duration,
 * uuid and a ScheduleStatus. The JSON constructor sets everything except the status, which stays
 * null until setStatus is called. The copy constructor and the Parcel both carry the status. The
 * end time is not stored; it is computed from the start and the duration. In the Parcel, the
 * status is written as its ordinal, with -1 standing for null.
 */
package com.vallenex.android.interfaces.impl;

import android.os.Parcel;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.constants.ScheduleStatus;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.TvRecordingUnit;

import org.json.JSONObject;

/**
 * A recording as the recording server describes it. The start is in milliseconds since the
 * epoch and the duration in seconds.
 */
public class TvRecordingImpl implements TvRecordingUnit {

    public static final Creator<TvRecordingImpl> CREATOR = new Creator<TvRecordingImpl>() {
        @Override
        public TvRecordingImpl createFromParcel(Parcel in) {
            return new TvRecordingImpl(in);
        }

        @Override
        public TvRecordingImpl[] newArray(int size) {
            return new TvRecordingImpl[size];
        }
    };

    private String mRecordingUri;
    private String mRecScheduleId = "";
    private String mSeriesId = "";
    private String mAdditionalStatusInfo = "";
    private long mStartDateTime;
    private int mDuration;
    private String mUuid = "";
    /**
     * This field is the only mutable one, through setStatus. No JSON key fills it.
     */
    private ScheduleStatus mStatus;

    /**
     * The recording's URI is its "TvRecordingUnit.id".
     */
    public TvRecordingImpl(final ResponseDataMapper mapper, final ItvJSONParser<?> parser, final JSONObject json) {
        // The recording's id becomes its URI. The default is null, unlike the "" defaults of the
        // other strings.
        mRecordingUri = mapper.getString(parser, json, "TvRecordingUnit.id", null);
        mRecScheduleId = mapper.getString(parser, json, "TvRecordingUnit.rec_schedule_id", "");
        mSeriesId = mapper.getString(parser, json, "TvRecordingUnit.series_id", "");
        mAdditionalStatusInfo = mapper.getString(parser, json, "TvRecordingUnit.series_info", "");
        mStartDateTime = mapper.getLong(parser, json, "TvRecordingUnit.start_date_time", 0);
        mDuration = mapper.getInt(parser, json, "TvRecordingUnit.duration", 0);
        mUuid = mapper.getString(parser, json, "TvRecordingUnit.uuid", "");
    }

    /**
     * Unlike the JSON path, this copy also takes the status. A null source leaves the defaults,
     * with a null URI and a null status.
     */
    public TvRecordingImpl(final TvRecordingUnit other) {
        if (other != null) {
            mRecordingUri = other.getRecordingUri();
            mRecScheduleId = other.getRecScheduleId();
            mSeriesId = other.getSeriesId();
            mAdditionalStatusInfo = other.getAdditionalStatusInfo();
            mStartDateTime = other.getStartDateTime();
            mDuration = other.getDuration();
            mUuid = other.getUuid();
            mStatus = other.getStatus();
        }
    }

    protected TvRecordingImpl(final Parcel in) {
        mRecordingUri = in.readString();
        mRecScheduleId = in.readString();
        mSeriesId = in.readString();
        mAdditionalStatusInfo = in.readString();
        mStartDateTime = in.readLong();
        mDuration = in.readInt();
        mUuid = in.readString();
        // A negative value means the status was null. Any other value indexes
        // ScheduleStatus.values(), so both ends need the same constant order.
        int status = in.readInt();
        mStatus = status < 0 ? null : ScheduleStatus.values()[status];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mRecordingUri);
        dest.writeString(mRecScheduleId);
        dest.writeString(mSeriesId);
        dest.writeString(mAdditionalStatusInfo);
        dest.writeLong(mStartDateTime);
        dest.writeInt(mDuration);
        dest.writeString(mUuid);
        // -1 marks null, because ordinals are never negative. For example, the first constant is
        // written as 0.
        dest.writeInt(mStatus == null ? -1 : mStatus.ordinal());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String getRecordingUri() {
        return mRecordingUri;
    }

    @Override
    public String getRecScheduleId() {
        return mRecScheduleId;
    }

    @Override
    public String getSeriesId() {
        return mSeriesId;
    }

    @Override
    public String getAdditionalStatusInfo() {
        return mAdditionalStatusInfo;
    }

    @Override
    public long getStartDateTime() {
        return mStartDateTime;
    }

    @Override
    public int getDuration() {
        return mDuration;
    }

    @Override
    public long getEndDateTime() {
        // The 1000L makes the product long, so a large duration in seconds cannot overflow int
        // before the addition. For example, a start of 1,000,000 ms and 90 s gives 1,000,000 +
        // 90,000 = 1,090,000 ms.
        return mStartDateTime + mDuration * 1000L;
    }

    @Override
    public String getUuid() {
        return mUuid;
    }

    @Override
    public ScheduleStatus getStatus() {
        return mStatus;
    }

    /**
     * Lets the status be filled in after construction, since neither the JSON nor the copy of
     * another source has to provide it.
     */
    @Override
    public void setStatus(ScheduleStatus status) {
        mStatus = status;
    }

    @Override
    public String toString() {
        return "TvRecordingImpl{uri=" + mRecordingUri + ", recScheduleId=" + mRecScheduleId + ", status=" + mStatus + "}";
    }
}
