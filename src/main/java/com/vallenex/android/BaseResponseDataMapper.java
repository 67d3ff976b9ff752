package com.vallenex.android;

import com.vallenex.android.interfaces.ResponseDataMapper;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A ResponseDataMapper whose subclass lists, in initResponseMap, the JSON key path of each unit
 * field, and may give a field a ValueTransformation. A transformed field that the JSON lacks
 * reads as the transformation's defaultValue.
 */
public abstract class BaseResponseDataMapper implements ResponseDataMapper {

    public static final JSONArray DEFAULT_JSON_ARRAY = new JSONArray();

    private final HashMap<String, String[]> mResponseMap = new HashMap<>();
    private final HashMap<String, ValueTransformation<?, ?>> mTransformations = new HashMap<>();

    protected BaseResponseDataMapper() {
        initResponseMap(mResponseMap);
    }

    /**
     * Puts each unit field key, such as "CommonInfoUnit.title", with the path of JSON keys that
     * leads to its value.
     */
    public abstract void initResponseMap(HashMap<String, String[]> map);

    protected void setTransformation(final String key, final ValueTransformation<?, ?> transformation) {
        mTransformations.put(key, transformation);
    }

    @Override
    public boolean has(final ItvJSONParser<?> parser, final JSONObject json, final String key) {
        String[] path = mResponseMap.get(key);
        return path != null && parser.has(json, path);
    }

    @Override
    public String getString(final ItvJSONParser<?> parser, final JSONObject json, final String key, final String defaultValue) {
        Object value = value(parser, json, key);
        return value != null ? String.valueOf(value) : defaultValue;
    }

    @Override
    public int getInt(final ItvJSONParser<?> parser, final JSONObject json, final String key, final int defaultValue) {
        Object value = value(parser, json, key);
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        Long number = toLong(value);
        return number != null ? number.intValue() : defaultValue;
    }

    @Override
    public long getLong(final ItvJSONParser<?> parser, final JSONObject json, final String key, final long defaultValue) {
        Long number = toLong(value(parser, json, key));
        return number != null ? number : defaultValue;
    }

    /**
     * Besides JSON booleans, the strings "true" (any case) and "1" and non-zero numbers are
     * true.
     */
    @Override
    public boolean getBoolean(final ItvJSONParser<?> parser, final JSONObject json, final String key, final boolean defaultValue) {
        Object value = value(parser, json, key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        } else if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        } else if (value instanceof String) {
            return "true".equalsIgnoreCase((String) value) || "1".equals(value);
        }
        return defaultValue;
    }

    @Override
    public JSONArray getJSONArray(final ItvJSONParser<?> parser, final JSONObject json, final String key) {
        Object value = value(parser, json, key);
        return value instanceof JSONArray ? (JSONArray) value : null;
    }

    /**
     * The field's JSON value, transformed when the field has a transformation; null when the
     * field is not mapped or the JSON lacks it and has no transformation.
     */
    private Object value(final ItvJSONParser<?> parser, final JSONObject json, final String key) {
        String[] path = mResponseMap.get(key);
        Object raw = path != null ? parser.opt(json, path) : null;
        ValueTransformation<?, ?> transformation = mTransformations.get(key);
        if (transformation == null) {
            return raw;
        }
        return raw != null ? transformation.apply(raw) : transformation.defaultValue;
    }

    private static Long toLong(final Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            try {
                return Long.parseLong(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Turns a field's JSON value of type I into the value of type O the unit reads. A JSON value
     * of another type is given as its text when I is String, and as defaultInput otherwise.
     */
    public abstract static class ValueTransformation<I, O> {

        /**
         * Non-empty text is true.
         */
        public static final ValueTransformation<String, Boolean> STRING_BOOLEAN = new ValueTransformation<String, Boolean>("", false) {
            @Override
            public Boolean transform(String input) {
                return !input.isEmpty();
            }
        };

        protected final I defaultInput;
        protected final O defaultValue;

        public ValueTransformation(final I defaultInput, final O defaultValue) {
            this.defaultInput = defaultInput;
            this.defaultValue = defaultValue;
        }

        public abstract O transform(I input);

        @SuppressWarnings("unchecked")
        private O apply(final Object raw) {
            if (defaultInput.getClass().isInstance(raw)) {
                return transform((I) raw);
            } else if (defaultInput instanceof String) {
                return transform((I) String.valueOf(raw));
            }
            return transform(defaultInput);
        }
    }
}
