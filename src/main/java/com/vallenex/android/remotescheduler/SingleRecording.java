package com.vallenex.android.remotescheduler;

import com.vallenex.android.ItvJSONParser;

import org.json.JSONObject;

/**
 * One recorded (or scheduled) program, as the recording server lists it.
 */
public class SingleRecording extends RecAsset {

    public SingleRecording(ItvJSONParser<?> parser, JSONObject jsonObject) throws InstantiationException {
        super(parser, jsonObject);
    }
}
