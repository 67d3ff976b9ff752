/*
 * A stand-in for the VisualOn OSMP SDK, which can't be had. Only the members the app calls exist;
 * every value here is the stand-in's own, derived from how the app uses it.
 */
package com.visualon.OSMPPlayer;

/**
 * Holder of the SDK's value types.
 */
public final class VOOSMPType {

    private VOOSMPType() {
    }

    /**
     * Result of an SDK call. 0 is success; the app passes other values on as player error codes.
     */
    public enum VO_OSMP_RETURN_CODE {
        VO_OSMP_ERR_NONE(0),
        /** The call does not fit the player's state (e.g. start() with no source). */
        VO_OSMP_ERR_STATUS(1),
        /** A required argument is null. */
        VO_OSMP_ERR_POINTER(2),
        /** An argument is out of range. */
        VO_OSMP_ERR_ARGUMENT(3),
        /** The licence was not accepted; the stand-in accepts none. */
        VO_OSMP_ERR_LICENSE_FAILED(4),
        /** The source could not be read or is not an HLS playlist. */
        VO_OSMP_ERR_SOURCE_OPEN_FAILED(5);

        private final int value;

        VO_OSMP_RETURN_CODE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Decoder choice, as bit flags; an open parameter ORs one video and one audio flag.
     */
    public enum VO_OSMP_DECODER_TYPE {
        VO_OSMP_DEC_VIDEO_SW(0x01),
        VO_OSMP_DEC_VIDEO_IOMX(0x02),
        VO_OSMP_DEC_VIDEO_HARDWARE_AUTO_SELECTED(0x04),
        VO_OSMP_DEC_AUDIO_SW(0x10),
        VO_OSMP_DEC_AUDIO_MEDIACODEC(0x20);

        private final int value;

        VO_OSMP_DECODER_TYPE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Module whose version getVersion reports.
     */
    public enum VO_OSMP_MODULE_TYPE {
        VO_OSMP_MODULE_TYPE_SDK(0),
        VO_OSMP_MODULE_TYPE_DRM_VENDOR_A(1);

        private final int value;

        VO_OSMP_MODULE_TYPE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Playback engine chosen at init.
     */
    public enum VO_OSMP_PLAYER_ENGINE {
        VO_OSMP_VOME2_PLAYER(0);

        private final int value;

        VO_OSMP_PLAYER_ENGINE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * How open() works; the stand-in always opens asynchronously and reports through the event
     * listener.
     */
    public enum VO_OSMP_SRC_FLAG {
        VO_OSMP_FLAG_SRC_OPEN_ASYNC(0x01);

        private final int value;

        VO_OSMP_SRC_FLAG(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Source format given to open(); auto-detection recognises HLS playlists.
     */
    public enum VO_OSMP_SRC_FORMAT {
        VO_OSMP_SRC_AUTO_DETECT(0);

        private final int value;

        VO_OSMP_SRC_FORMAT(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Player state, for callers that ask whether the player is playing.
     */
    public enum VO_OSMP_STATUS {
        VO_OSMP_STATUS_INITIALIZING(0),
        VO_OSMP_STATUS_LOADING(1),
        VO_OSMP_STATUS_PLAYING(2),
        VO_OSMP_STATUS_PAUSED(3),
        VO_OSMP_STATUS_STOPPED(4);

        private final int value;

        VO_OSMP_STATUS(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
