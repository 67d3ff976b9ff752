package com.vallenex.android.analytics;

import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Playable;

/**
 * One playback analytics event's data, carried in a message: what played, the details shown
 * for it (the sub-object) and the play mode's ordinal.
 */
public class AnalyticsBundle {

    private final Playable playable;
    private final CommonInfo subObject;
    private final int playMode;

    public AnalyticsBundle(Playable playable, CommonInfo subObject, int playMode) {
        this.playable = playable;
        this.subObject = subObject;
        this.playMode = playMode;
    }

    public Playable getPlayable() {
        return playable;
    }

    public CommonInfo getSubObject() {
        return subObject;
    }

    public int getPlayMode() {
        return playMode;
    }
}
