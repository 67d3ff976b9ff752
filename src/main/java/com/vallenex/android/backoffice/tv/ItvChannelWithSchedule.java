/*
 * Extends a lineup channel with the program airing on it now. That program is read from the
 * channel's "currentSchedule" object and is carried in the Parcel after the channel's own fields.
 * The object serves as its own channel in the ChannelScheduleCarrier pairing.
 */
package com.vallenex.android.backoffice.tv;

import android.os.Parcel;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.interfaces.ChannelScheduleCarrier;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.utils.ItvLog;

import org.json.JSONObject;

/**
 * A channel with the program on it now, as the "what's on" lists give it: the channel's JSON
 * with the program under "currentSchedule".
 */
public class ItvChannelWithSchedule extends ItvChannelObject implements ChannelScheduleCarrier {

    private static final String TAG = "ItvChannelWithSchedule";

    public static final Creator<ItvChannelWithSchedule> CREATOR = new Creator<ItvChannelWithSchedule>() {
        @Override
        public ItvChannelWithSchedule createFromParcel(Parcel in) {
            return new ItvChannelWithSchedule(in);
        }

        @Override
        public ItvChannelWithSchedule[] newArray(int size) {
            return new ItvChannelWithSchedule[size];
        }
    };

    private ItvTvAssetObject mSchedule;

    /**
     * A program that cannot be built leaves the channel without one.
     */
    public ItvChannelWithSchedule(ItvJSONParser<?> parser, JSONObject json) {
        super(parser, json);
        JSONObject schedule = json.optJSONObject("currentSchedule");
        if (schedule != null) {
            try {
                // Parsed with a new parser typed for ItvTvAssetObject, not with the channel's
                // parser. With no "currentSchedule" object, or on InstantiationException,
                // mSchedule stays null.
                mSchedule = new ItvJSONParser<>(ItvTvAssetObject.class).parse(schedule);
            } catch (InstantiationException e) {
                ItvLog.w(TAG, "channel " + getChannelId() + " without its program", e);
            }
        }
    }

    protected ItvChannelWithSchedule(Parcel in) {
        super(in);
        // Read last, to match writeToParcel, which writes it after all of ItvChannelObject's
        // fields; a null schedule comes back as null.
        mSchedule = in.readParcelable(ItvTvAssetObject.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(mSchedule, flags);
    }

    @Override
    public TvChannel getChannel() {
        return this;
    }

    @Override
    public TvProgram getSchedule() {
        // May be null, as the constructor leaves it when there is no program.
        return mSchedule;
    }
}
