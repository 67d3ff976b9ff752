package com.vallenex.android.itvfusion.devices.shared.utils;

import android.support.annotation.NonNull;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.constants.ExternalSourceType;

public class RecordingsUtils {

    /**
     * Create a Dummy Common object for fast access. In case actual Common objects are not available.
     *
     * @param uri Raw URI, e.g. file://...
     * @param extSourceType One of {@link com.vallenex.android.constants.ExternalSourceType}# values
     * @return dummy Common object for fast access
     */
    @NonNull
    public static ItvCommonObject getDummyCommonObject(String uri, String extSourceType) {
        ItvCommonObject dummyCommonObject = new ItvCommonObject();
        dummyCommonObject.setUri(uri);
        // Only the URI and the parsed external source type are set. Every other field keeps the
        // default of a freshly constructed object, so callers must not rely on it.
        dummyCommonObject.setExternalSourceType(ExternalSourceType.parse(extSourceType));
        return dummyCommonObject;
    }
}
