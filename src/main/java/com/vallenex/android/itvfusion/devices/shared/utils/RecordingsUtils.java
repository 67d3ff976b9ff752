package com.vallenex.android.itvfusion.devices.shared.utils;

import androidx.annotation.NonNull;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.remotescheduler.RecAsset;
import com.vallenex.android.remotescheduler.RecordingsDataManager_v3;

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

    /**
     * The recording with the URI that the recordings manager has fetched or listed, or else a
     * dummy object of the URI and source type.
     *
     * @param uri           the recording's URI
     * @param extSourceType one of {@link com.vallenex.android.constants.ExternalSourceType}# values
     */
    @NonNull
    public static CommonInfo getMemorizedObject(String uri, String extSourceType, RecordingsDataManager_v3 recordingsDataManager) {
        RecAsset recording = recordingsDataManager.getMemorizedRecording(uri);
        return recording != null ? recording : getDummyCommonObject(uri, extSourceType);
    }
}
