/*
 * Describes one playable media stream as a Parcelable: its URL, Protocol, encryption, pad and
 * offset values, header parameters and keyed protocol data. Protocol maps loose protocol strings
 * onto a fixed set, each with a MIME type. checkEncryption combines a resource's encrypted flag
 * and protocol with player capability flags to decide whether it can be played. toJSON flattens
 * the getters into a JSONObject, and makePrivate copies a resource's values into a new Private
 * instance.
 */
package com.vallenex.android.interfaces;

import android.os.Parcelable;

import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.interfaces.impl.PlayableImpl;
import com.vallenex.android.interfaces.impl.PlayableResourceImpl;
import com.vallenex.android.utils.ItvLog;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public interface PlayableResource extends Parcelable {

    void setProtocolData(String key, Object data);

    String PROTOCOL_DATA_LICENSE_URL = "PROTOCOL_DATA_LICENSE_URL";

    String MULTIPLE_RESOURCES_PLAYBACK_URL = "PlayableResource.resource_playback_url";
    String MULTIPLE_RESOURCES_PROTOCOL = "PlayableResource.resource_protocol";
    String MULTIPLE_RESOURCES_ENCRYPTION = "PlayableResource.resource_encryption";
    String MULTIPLE_RESOURCES_START_OFFSET = "PlayableResource.resource_start_offset";
    String MULTIPLE_RESOURCES_END_OFFSET = "PlayableResource.resource_end_offset";
    String MULTIPLE_RESOURCES_PADIN = "PlayableResource.resource_padin";
    String MULTIPLE_RESOURCES_PADOUT = "PlayableResource.resource_padout";
    String RESOURCES_ANALYTICS_SUB_OBJECT_ID = "PlayableResource.resource_analytics_sub_object_id";

    String SINGLE_RESOURCE_PLAYBACK_URL = "PlayableResource.playback_url";
    String SINGLE_RESOURCE_ENCRYPTED = "PlayableResource.resource_encrypted";

    enum Protocol {
        RTSP("application/x-rtsp"),
        HLS("application/x-mpegurl"),
        DASH("application/dash+xml"),
        /**
         * IGMP, IGMPV3 and UNKNOWN share one MIME type, so getMimeType alone cannot tell them
         * apart.
         */
        IGMP("application/octet-stream"),
        IGMPV3("application/octet-stream"),
        UNKNOWN("application/octet-stream"),
        APP("text/html");

        private static final String TAG = "PlayableResource.Protocol";

        private final String mimeType;

        Protocol(final String mime) {
            mimeType = mime;
        }

        /**
         * Exact names match case-insensitively through valueOf, so "dash" becomes DASH. Other
         * strings fall to prefix rules: "HLS_AES" gives HLS, but an HLS string containing "V3"
         * does not, and "DASH_CENC" gives DASH. Anything else is logged and gives UNKNOWN. Null
         * gives UNKNOWN without a log, because valueOf(null) throws a NullPointerException, which
         * is caught here.
         */
        public static Protocol from(final String value) {
            final String uname = value != null ? value.toUpperCase() : null;
            try {
                return Protocol.valueOf(uname);
            } catch (final IllegalArgumentException | NullPointerException e) {
                if (uname != null) {
                    if (uname.startsWith("HLS") && !uname.contains("V3")) {
                        return HLS;
                    } else if (uname.startsWith("DASH")) {
                        return DASH;
                    }
                    ItvLog.e(TAG, "Unknown value for Protocol: " + value);
                    return UNKNOWN;
                }
                return UNKNOWN;
            }
        }

        /**
         * True only for the names HLS and APP, ignoring case; null and every other value, DASH
         * included, give false.
         */
        public static boolean isTechnicallyPlayable(final String uname) {
            return HLS.name().equalsIgnoreCase(uname) || APP.name().equalsIgnoreCase(uname);
        }

        public String getMimeType() {
            return mimeType;
        }
    }

    class PlayerHeader {
        public static final String PLAYBACK_RESOURCE_TOKEN = "mn-playback";
        public static final String PRM_SESSION_TOKEN = "mn-prm-session";
        public static final String SERVICES_TOKEN = "mn-services";
        public static final String DEVICE_FILTERS_TOKEN = "mn-device-filters";
        public static final String PACKAGES_TOKEN = "mn-packages";
        public static final String PURCHASE_TOKEN = "mn-purchase";
    }

    String getEncryptionType();

    void addHeaderParam(String key, String value);

    HashMap<String, String> getHeaderParams();

    int getPadin();

    int getPadout();

    int getStartOffset();

    int getEndOffset();

    boolean isPCA();

    Protocol getPlayableProtocol();

    String getPlaybackUrl();

    boolean hasPlaybackUrl();

    String getIdentifierUrl();

    String getAnalyticsSubObjectId();

    void setAnalyticsSubobjectId(String subobjectId);

    Object getProtocolData(String key);

    boolean isEncrypted();

    Boolean getEncrypted();

    static PlayableResource makePrivate(PlayableResource resource) {
        return new Private(resource);
    }

    /**
     * Decides whether the player can handle this resource's encryption. Unencrypted resources
     * always pass. Encrypted HLS passes when a CAS server is set or native encrypted HLS is
     * supported, encrypted IGMP and IGMPV3 depend on the multicast flag, and every other encrypted
     * protocol passes.
     */
    static boolean checkEncryption(PlayableResource playableResource) {
        if (!playableResource.isEncrypted()) {
            return true;
        }
        switch (playableResource.getPlayableProtocol()) {
            case HLS:
                return ItvEdgeManager.CAS_SERVER != null || PlayableImpl.SUPPORT_ENCRYPTED_HLS_PLAYER_NATIVE;
            case IGMP:
            case IGMPV3:
                return PlayableImpl.SUPPORT_ENCRYPTED_MULTICAST;
            default:
                return true;
        }
    }

    /**
     * org.json's put removes a key whose value is null, so a null encryption type, URL, sub-object
     * ID or identifier URL is left out rather than written as null; the four int fields are always
     * present. The protocol is stored by enum name, so HLS becomes "HLS".
     */
    default JSONObject toJSON() throws JSONException {
        final JSONObject jsonObject = new JSONObject();
        jsonObject.put("encryption", getEncryptionType());
        jsonObject.put("protocol", getPlayableProtocol().name());
        jsonObject.put("url", getPlaybackUrl());
        jsonObject.put("playbackResourceId", getAnalyticsSubObjectId());
        jsonObject.put("padIn", getPadin());
        jsonObject.put("padOut", getPadout());
        jsonObject.put("startOffset", getStartOffset());
        jsonObject.put("endOffset", getEndOffset());
        jsonObject.put("identifierUrl", getIdentifierUrl());
        return jsonObject;
    }

    /**
     * The snapshot made by makePrivate; its constructor is private, so outside this interface it
     * is reached only through makePrivate. Only the eleven values passed to super are taken from
     * the wrapped resource, and its header params and protocol data are not among them.
     */
    class Private extends PlayableResourceImpl {
        private Private(final PlayableResource wrapped) {
            super(wrapped.isEncrypted(),
                    wrapped.getPlayableProtocol(),
                    wrapped.getPlaybackUrl(),
                    wrapped.getAnalyticsSubObjectId(),
                    wrapped.getEncryptionType(),
                    wrapped.getPadin(),
                    wrapped.getPadout(),
                    wrapped.getStartOffset(),
                    wrapped.getEndOffset(),
                    wrapped.isPCA(),
                    wrapped.getIdentifierUrl()
            );
        }
    }
}
