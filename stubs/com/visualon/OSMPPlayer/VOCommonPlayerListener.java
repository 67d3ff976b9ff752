/*
 * A stand-in for the VisualOn OSMP SDK, which can't be had. Only the members the app calls exist.
 */
package com.visualon.OSMPPlayer;

import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_RETURN_CODE;

/**
 * Receives the player's events. onVOEvent is always called on the main thread, after the call
 * that caused the event has returned.
 */
public interface VOCommonPlayerListener {

    VO_OSMP_RETURN_CODE onVOEvent(VO_OSMP_CB_EVENT_ID id, int param1, int param2, Object obj);

    /**
     * Events the player waits on for an answer. The stand-in has no DRM module and raises none.
     */
    VO_OSMP_RETURN_CODE onVOSyncEvent(VO_OSMP_CB_SYNC_EVENT_ID id, int param1, int param2, Object obj);

    /**
     * Player events. Callers switch on the ordinal, so each event keeps its place; the RESERVED
     * entries only hold places. The stand-in sends the documented events. getValue() is the
     * ordinal.
     */
    enum VO_OSMP_CB_EVENT_ID {
        /** Playback failed; param1 is a VO_OSMP_RETURN_CODE value. */
        VO_OSMP_CB_ERROR,
        /** A VOD source played to its end. */
        VO_OSMP_CB_PLAY_COMPLETE,
        /** Video buffering began (before the first frame, after a seek). */
        VO_OSMP_CB_VIDEO_START_BUFFER,
        /** Video buffering ended. */
        VO_OSMP_CB_VIDEO_STOP_BUFFER,
        VO_OSMP_CB_AUDIO_START_BUFFER,
        VO_OSMP_CB_AUDIO_STOP_BUFFER,
        VO_OSMP_CB_RESERVED_06,
        VO_OSMP_CB_RESERVED_07,
        /** setPosition finished; param1 is the new position in ms. */
        VO_OSMP_CB_SEEK_COMPLETE,
        VO_OSMP_CB_RESERVED_09,
        VO_OSMP_CB_RESERVED_10,
        VO_OSMP_CB_CODEC_NOT_SUPPORTED,
        VO_OSMP_CB_RESERVED_12,
        VO_OSMP_CB_RESERVED_13,
        VO_OSMP_CB_RESERVED_14,
        VO_OSMP_CB_RESERVED_15,
        /** The first frame is shown after start(). */
        VO_OSMP_CB_VIDEO_RENDER_START,
        VO_OSMP_CB_RESERVED_17,
        VO_OSMP_CB_RESERVED_18,
        VO_OSMP_CB_RESERVED_19,
        VO_OSMP_CB_RESERVED_20,
        VO_OSMP_CB_RESERVED_21,
        VO_OSMP_CB_RESERVED_22,
        VO_OSMP_CB_RESERVED_23,
        VO_OSMP_CB_RESERVED_24,
        VO_OSMP_CB_RESERVED_25,
        VO_OSMP_CB_RESERVED_26,
        VO_OSMP_CB_RESERVED_27,
        VO_OSMP_CB_RESERVED_28,
        VO_OSMP_CB_RESERVED_29,
        VO_OSMP_CB_RESERVED_30,
        VO_OSMP_CB_RESERVED_31,
        VO_OSMP_CB_RESERVED_32,
        VO_OSMP_CB_RESERVED_33,
        VO_OSMP_CB_RESERVED_34,
        VO_OSMP_CB_RESERVED_35,
        VO_OSMP_CB_RESERVED_36,
        VO_OSMP_CB_RESERVED_37,
        VO_OSMP_CB_RESERVED_38,
        VO_OSMP_CB_RESERVED_39,
        VO_OSMP_CB_RESERVED_40,
        VO_OSMP_CB_RESERVED_41,
        VO_OSMP_CB_RESERVED_42,
        VO_OSMP_CB_RESERVED_43,
        VO_OSMP_CB_RESERVED_44,
        VO_OSMP_CB_RESERVED_45,
        VO_OSMP_CB_RESERVED_46,
        VO_OSMP_CB_RESERVED_47,
        VO_OSMP_CB_RESERVED_48,
        VO_OSMP_CB_RESERVED_49,
        VO_OSMP_CB_RESERVED_50,
        VO_OSMP_CB_RESERVED_51,
        VO_OSMP_CB_RESERVED_52,
        VO_OSMP_CB_RESERVED_53,
        VO_OSMP_CB_RESERVED_54,
        VO_OSMP_CB_RESERVED_55,
        VO_OSMP_CB_RESERVED_56,
        VO_OSMP_CB_RESERVED_57,
        VO_OSMP_CB_RESERVED_58,
        VO_OSMP_CB_RESERVED_59,
        VO_OSMP_SRC_CB_RESERVED_60,
        VO_OSMP_SRC_CB_RESERVED_61,
        VO_OSMP_SRC_CB_RESERVED_62,
        VO_OSMP_SRC_CB_RESERVED_63,
        VO_OSMP_SRC_CB_RESERVED_64,
        VO_OSMP_SRC_CB_BA_HAPPENED,
        VO_OSMP_SRC_CB_RESERVED_66,
        VO_OSMP_SRC_CB_RESERVED_67,
        VO_OSMP_SRC_CB_DOWNLOAD_FAIL_WAITING_RECOVER,
        VO_OSMP_SRC_CB_DOWNLOAD_FAIL_RECOVER_SUCCESS,
        /** open() finished; param1 is VO_OSMP_ERR_NONE's value. */
        VO_OSMP_SRC_CB_OPEN_FINISHED,
        /** param1 is a VO_OSMP_SRC_ADAPTIVE_STREAMING_WARNING_EVENT value. */
        VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_WARNING,
        /** param1 is a VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT value. */
        VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_INFO,
        /** param1 is a VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT value. */
        VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_ERROR,
        VO_OSMP_SRC_CB_RESERVED_74,
        VO_OSMP_SRC_CB_RESERVED_75,
        VO_OSMP_SRC_CB_RESERVED_76,
        VO_OSMP_SRC_CB_RESERVED_77,
        /** The source's audio and subtitle tracks are known (sent after the first frame). */
        VO_OSMP_SRC_CB_TRACK_INFO_READY;

        public int getValue() {
            return ordinal();
        }
    }

    /**
     * Sync events; none, as the stand-in has no DRM module.
     */
    enum VO_OSMP_CB_SYNC_EVENT_ID {
        ;

        public int getValue() {
            return ordinal();
        }
    }

    /**
     * param1 of VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_ERROR; the stand-in sends none.
     */
    enum VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT {
        ;

        public int getValue() {
            return ordinal();
        }

        /**
         * The constant with this value, or null.
         */
        public static VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT valueOf(int value) {
            for (VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT event : values()) {
                if (event.getValue() == value) {
                    return event;
                }
            }
            return null;
        }
    }

    /**
     * param1 of VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_WARNING; the stand-in sends none.
     */
    enum VO_OSMP_SRC_ADAPTIVE_STREAMING_WARNING_EVENT {
        ;

        public int getValue() {
            return ordinal();
        }

        /**
         * The constant with this value, or null.
         */
        public static VO_OSMP_SRC_ADAPTIVE_STREAMING_WARNING_EVENT valueOf(int value) {
            for (VO_OSMP_SRC_ADAPTIVE_STREAMING_WARNING_EVENT event : values()) {
                if (event.getValue() == value) {
                    return event;
                }
            }
            return null;
        }
    }

    /**
     * param1 of VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_INFO. For MEDIATYPE_CHANGE, param2 is a
     * VO_OSMP_AVAILABLE_TRACK_TYPE value.
     */
    enum VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT {
        VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_BITRATE_CHANGE(1),
        VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_MEDIATYPE_CHANGE(2);

        private final int value;

        VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * The constant with this value, or null.
         */
        public static VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT valueOf(int value) {
            for (VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT event : values()) {
                if (event.value == value) {
                    return event;
                }
            }
            return null;
        }
    }

    /**
     * Which media a stream carries.
     */
    enum VO_OSMP_AVAILABLE_TRACK_TYPE {
        VO_OSMP_AVAILABLE_PUREAUDIO(0),
        VO_OSMP_AVAILABLE_PUREVIDEO(1),
        VO_OSMP_AVAILABLE_AUDIOVIDEO(2);

        private final int value;

        VO_OSMP_AVAILABLE_TRACK_TYPE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * The constant with this value, or null.
         */
        public static VO_OSMP_AVAILABLE_TRACK_TYPE valueOf(int value) {
            for (VO_OSMP_AVAILABLE_TRACK_TYPE type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return null;
        }
    }
}
