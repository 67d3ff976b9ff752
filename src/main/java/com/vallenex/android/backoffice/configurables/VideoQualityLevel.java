package com.vallenex.android.backoffice.configurables;

import org.json.JSONObject;

/**
 * A quality downloads can be made in: "id", "title" and the video's "bitrate" in bits per second.
 */
public class VideoQualityLevel {

    public final String id;
    public final String title;
    public final int bitrate;

    public VideoQualityLevel(JSONObject json) {
        id = json.optString("id");
        title = json.optString("title");
        bitrate = json.optInt("bitrate");
    }
}
