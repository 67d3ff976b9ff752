package com.vallenex.android.itvfusion.devices.shared.cast;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.vallenex.android.utils.ItvLog;

/**
 * The app's own message channel with its Cast receiver: messages are JSON objects with a "type"
 * (one of {@link MessageTypes} from the sender; "bookmarkData" and "concurrencyCheckData" from
 * the receiver). What the receiver sends goes to the {@link CastManager}.
 */
public class CustomCommunicationChannel implements Cast.MessageReceivedCallback {

    private static final String TAG = "CustomCommunicationChannel";
    private static final String NAMESPACE = "urn:x-cast:com.vallenex.android.itvfusion";

    /** The messages the sender sends. */
    public enum MessageTypes {
        /** Names the sending device: {"deviceId": id}. */
        deviceId,
        /** New parental session limits: "timeUntilSessionStop", "isParentlyRestricted". */
        updateSession,
        /** Stop playing. */
        stop
    }

    public static String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
        ItvLog.d(TAG, "Message from " + castDevice + ": " + message);
        CastManager.getInstance().onReceiverMessage(message);
    }
}
