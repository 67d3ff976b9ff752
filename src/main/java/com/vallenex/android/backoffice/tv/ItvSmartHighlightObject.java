package com.vallenex.android.backoffice.tv;

import com.vallenex.android.ItvJSONParser;

import org.json.JSONObject;

/**
 * A smart highlight: a short clip of a TV program, played like the program but not recordable.
 */
public class ItvSmartHighlightObject extends ItvTvAssetObject {

    public ItvSmartHighlightObject(ItvJSONParser<?> parser, JSONObject json) {
        super(parser, json);
    }
}
