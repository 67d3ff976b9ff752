package com.vallenex.android.constants;

/**
 * The outcome of a playback command between screens. The code is what travels between devices.
 */
public enum PlayStatus {
    OK(0),
    UNKNOWN_ERROR(-1),
    CANNOT_EXECUTE(1),
    NO_CONTENT(2),
    NOT_PURCHASED(3),
    PARENTAL(4),
    RESTRICTED(5),
    STANDBY(6),
    TECHNICALLY_UNPLAYABLE(7),
    REQUEST_REJECTED(8),
    DEVICE_TYPE_DENIED(9),
    PRM_BLOCKED(10);

    private final int code;

    PlayStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * The status of {@code code}; UNKNOWN_ERROR for a code no status has.
     */
    public static PlayStatus fromCode(int code) {
        for (PlayStatus status : values()) {
            if (status.code == code) {
                return status;
            }
        }
        return UNKNOWN_ERROR;
    }
}
