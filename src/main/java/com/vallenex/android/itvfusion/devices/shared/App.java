package com.vallenex.android.itvfusion.devices.shared;

import androidx.core.util.Pair;

import com.vallenex.android.playback.Track;

import java.util.HashMap;
import java.util.Map;

/**
 * App-wide state of the phone and tablet screens.
 */
public class App {

    /**
     * How audio languages are named and ordered in the stream selector, by language code; empty
     * keeps the stream's own names and order.
     */
    public static final Map<String, Track> languageStreamsMap = new HashMap<>();

    /**
     * Title and message of a push notification opened before the main screen was up; the main
     * screen shows it once and clears it.
     */
    public static Pair<String, String> oneSignalMessageData;
}
