/*
 * Describes the sources an item can be played from, as an array of Source enum values. It also
 * holds one main source with a content id, channel id, start time and duration. The JSON
 * constructor fills both from mapper keys. The Parcel constructor reads back what writeToParcel
 * wrote: a count, one ordinal per source, then the main source's four fields in a fixed order.
 * Both fields are final and set once, and getAvailableSources returns the instance's own array.
 */
package com.vallenex.android.interfaces.impl;

import android.os.Parcel;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.interfaces.MultipleAvailableSources;
import com.vallenex.android.interfaces.MultipleAvailableSourcesUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;

import org.json.JSONArray;
import org.json.JSONObject;

public class MultipleAvailableSourcesImpl implements MultipleAvailableSourcesUnit {

    public static final Creator<MultipleAvailableSourcesImpl> CREATOR = new Creator<MultipleAvailableSourcesImpl>() {
        @Override
        public MultipleAvailableSourcesImpl createFromParcel(Parcel in) {
            return new MultipleAvailableSourcesImpl(in);
        }

        @Override
        public MultipleAvailableSourcesImpl[] newArray(int size) {
            return new MultipleAvailableSourcesImpl[size];
        }
    };

    /**
     * Entries may be null. The parcel format writes a null entry as -1 and reads -1 back as null.
     */
    private final MultipleAvailableSources.Source[] mSources;
    private final MainSourceImpl mMainSource;

    /**
     * The main source is the primary source when the JSON has one, else the item's own channel,
     * start and duration.
     */
    public MultipleAvailableSourcesImpl(final ResponseDataMapper mapper, final ItvJSONParser<?> parser, final JSONObject json) {
        JSONArray sources = mapper.getJSONArray(parser, json, "MultipleAvailableSourcesUnit.sources");
        // A missing sources array gives a zero-length array, not null, so the loop below and
        // writeToParcel need no null check.
        mSources = new MultipleAvailableSources.Source[sources != null ? sources.length() : 0];
        for (int i = 0; i < mSources.length; ++i) {
            // Each entry is looked up by name through valueOfOpt; optString passes null when the
            // entry is JSON null.
            mSources[i] = MultipleAvailableSources.Source.valueOfOpt(sources.optString(i, null));
        }

        // The presence of the primary channel id alone picks the branch. With it, all four values
        // come from the primary_source keys, and any of them that are absent still fall back to ""
        // or 0.
        if (mapper.has(parser, json, "MultipleAvailableSourcesUnit.primary_source_channel_id")) {
            mMainSource = new MainSourceImpl(
                    mapper.getString(parser, json, "MultipleAvailableSourcesUnit.primary_source_content_id", ""),
                    mapper.getInt(parser, json, "MultipleAvailableSourcesUnit.primary_source_channel_id", 0),
                    mapper.getLong(parser, json, "MultipleAvailableSourcesUnit.primary_source_start_time", 0),
                    mapper.getInt(parser, json, "MultipleAvailableSourcesUnit.primary_source_duration", 0));
        } else {
            // Without a primary source there is no content id, so it is empty. Channel, start and
            // duration come from the main_source keys.
            mMainSource = new MainSourceImpl("",
                    mapper.getInt(parser, json, "MultipleAvailableSourcesUnit.main_source_channel_id", 0),
                    mapper.getLong(parser, json, "MultipleAvailableSourcesUnit.main_source_start_time", 0),
                    mapper.getInt(parser, json, "MultipleAvailableSourcesUnit.main_source_duration", 0));
        }
    }

    protected MultipleAvailableSourcesImpl(final Parcel in) {
        // The first int is the count written by writeToParcel; one ordinal per source follows.
        mSources = new MultipleAvailableSources.Source[in.readInt()];
        for (int i = 0; i < mSources.length; ++i) {
            int source = in.readInt();
            // Ordinals depend on the declaration order of Source, so reordering that enum changes
            // what a parcel decodes to.
            mSources[i] = source < 0 ? null : MultipleAvailableSources.Source.values()[source];
        }
        // Java evaluates arguments left to right, so this reads content id, channel, start and
        // duration in the order writeToParcel wrote them.
        mMainSource = new MainSourceImpl(in.readString(), in.readInt(), in.readLong(), in.readInt());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mSources.length);
        for (MultipleAvailableSources.Source source : mSources) {
            dest.writeInt(source == null ? -1 : source.ordinal());
        }
        dest.writeString(mMainSource.mContentId);
        dest.writeInt(mMainSource.mChannelId);
        dest.writeLong(mMainSource.mStartDateTime);
        dest.writeInt(mMainSource.mDuration);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public MultipleAvailableSources.Source[] getAvailableSources() {
        return mSources;
    }

    @Override
    public MultipleAvailableSources.MainSource getMainSource() {
        return mMainSource;
    }

    /**
     * Immutable holder for the main source. writeToParcel reads its fields directly, and the field
     * order there must match the constructor call in the Parcel constructor.
     */
    private static class MainSourceImpl implements MultipleAvailableSources.MainSource {
        private final String mContentId;
        private final int mChannelId;
        private final long mStartDateTime;
        private final int mDuration;

        MainSourceImpl(String contentId, int channelId, long startDateTime, int duration) {
            mContentId = contentId;
            mChannelId = channelId;
            mStartDateTime = startDateTime;
            mDuration = duration;
        }

        @Override
        public String getContentId() {
            return mContentId;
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
        public int getDuration() {
            return mDuration;
        }
    }
}
