package com.vallenex.android;

import com.vallenex.android.backoffice.tv.ItvChannelObject;
import com.vallenex.android.backoffice.tv.ItvChannelWithSchedule;
import com.vallenex.android.backoffice.configurables.StripeItem;
import com.vallenex.android.backoffice.configurables.StripeItemParent;
import com.vallenex.android.backoffice.tv.ItvTvAssetObject;
import com.vallenex.android.backoffice.vod.ItvTrailerObject;
import com.vallenex.android.backoffice.vod.ItvVodAssetObject;
import com.vallenex.android.backoffice.vod.ItvVodSeriesObject;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.remotescheduler.SingleRecording;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.EnumMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds content objects of type T from the content server's JSON, and reads JSON by key paths.
 * The class built is the one of the object's "contentType" when that class is a T, else T
 * itself; it is built through its (ItvJSONParser, JSONObject) constructor.
 */
public class ItvJSONParser<T> {

    private static final EnumMap<ItvObjectType, Class<?>> TYPE_CLASSES = new EnumMap<>(ItvObjectType.class);

    static {
        TYPE_CLASSES.put(ItvObjectType.ASSET, ItvVodAssetObject.class);
        TYPE_CLASSES.put(ItvObjectType.TV_SCHEDULE, ItvTvAssetObject.class);
        TYPE_CLASSES.put(ItvObjectType.LIVE_CHANNEL, ItvChannelObject.class);
        TYPE_CLASSES.put(ItvObjectType.LIVE_TV, ItvChannelWithSchedule.class);
        TYPE_CLASSES.put(ItvObjectType.SINGLE_RECORDING, SingleRecording.class);
        TYPE_CLASSES.put(ItvObjectType.VOD_SERIES, ItvVodSeriesObject.class);
        TYPE_CLASSES.put(ItvObjectType.APP_LIBRARY_ITEM, AppLibraryItem.class);
        TYPE_CLASSES.put(ItvObjectType.CATEGORY, ItvParentObject.class);
        TYPE_CLASSES.put(ItvObjectType.TRAILER, ItvTrailerObject.class);
        TYPE_CLASSES.put(ItvObjectType.STRIPE_ITEM, StripeItem.class);
        TYPE_CLASSES.put(ItvObjectType.STRIPE_ITEM_PARENT, StripeItemParent.class);
        TYPE_CLASSES.put(ItvObjectType.PURCHASE_PAGE_ITEM, PurchasePageItem.class);
        TYPE_CLASSES.put(ItvObjectType.PAGE_AD, ItvPageAd.class);
    }

    private final Class<T> mBaseClass;

    public ItvJSONParser(final Class<T> baseClass) {
        mBaseClass = baseClass;
    }

    /**
     * Throws InstantiationException when no concrete class fits or its constructor fails; the
     * constructor's exception is the cause.
     */
    public T parse(final JSONObject json) throws InstantiationException {
        ItvObjectType type = ItvObjectType.valueOfOpt(json.optString("contentType", null));
        Class<?> cls = type != null ? TYPE_CLASSES.get(type) : null;
        if (cls == null || !mBaseClass.isAssignableFrom(cls)) {
            cls = mBaseClass;
        }
        if (cls.isInterface() || Modifier.isAbstract(cls.getModifiers())) {
            throw new InstantiationException("no " + mBaseClass.getSimpleName() + " for content type " + type);
        }
        try {
            Constructor<?> constructor = cls.getConstructor(ItvJSONParser.class, JSONObject.class);
            return mBaseClass.cast(constructor.newInstance(this, json));
        } catch (InvocationTargetException e) {
            throw (InstantiationException) new InstantiationException(cls.getSimpleName() + ": " + e.getCause())
                    .initCause(e.getCause());
        } catch (NoSuchMethodException | IllegalAccessException e) {
            throw (InstantiationException) new InstantiationException(cls.getSimpleName() + ": " + e).initCause(e);
        }
    }

    /**
     * True when json has a value, not JSON null, at the key path.
     */
    public boolean has(final JSONObject json, final String... path) {
        return opt(json, path) != null;
    }

    /**
     * The value at the key path, each key but the last naming a nested object; null when any
     * step is missing or JSON null.
     */
    public Object opt(final JSONObject json, final String... path) {
        Object value = json;
        for (String key : path) {
            if (!(value instanceof JSONObject)) {
                return null;
            }
            value = ((JSONObject) value).opt(key);
        }
        return value == null || value == JSONObject.NULL ? null : value;
    }

    /**
     * The array at the key path, or null when there is none.
     */
    public JSONArray getJSONArray(final JSONObject json, final String... path) {
        Object value = opt(json, path);
        return value instanceof JSONArray ? (JSONArray) value : null;
    }
}
