package com.vallenex.android.interfaces;

import com.vallenex.android.ItvJSONParser;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the value of a unit field, named "Unit.field", from a content object's JSON. Each
 * mapper knows which JSON key path holds each field; a field it does not map, or a path the JSON
 * lacks, gives the default.
 */
public interface ResponseDataMapper {

    boolean has(ItvJSONParser<?> parser, JSONObject json, String key);

    String getString(ItvJSONParser<?> parser, JSONObject json, String key, String defaultValue);

    int getInt(ItvJSONParser<?> parser, JSONObject json, String key, int defaultValue);

    long getLong(ItvJSONParser<?> parser, JSONObject json, String key, long defaultValue);

    boolean getBoolean(ItvJSONParser<?> parser, JSONObject json, String key, boolean defaultValue);

    JSONArray getJSONArray(ItvJSONParser<?> parser, JSONObject json, String key);
}
